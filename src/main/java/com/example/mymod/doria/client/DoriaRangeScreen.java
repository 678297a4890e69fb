/*
 * Builds and draws one container screen whose layout depends on the menu's context: SANCTUARY
 * shows sanctuary details, plus profile, resize, boundary and recall controls for the owner;
 * RESONANCE adds a tracking toggle and remote recall; RECALL shows an integrity bar with confirm
 * and cancel; every other context gets the three-size range picker. Every button reports to the
 * server through send or sendProfile, and each packet carries the menu's f_38840_, m_182424_ and
 * menuSessionId. The fields selected and boundaryPreview mirror the menu, and in SANCTUARY context
 * only they are re-read from it on each m_181908_ call. The submitted flag decides whether closing
 * from PLACEMENT sends CANCEL_RANGE.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaRules;
import com.example.mymod.doria.DoriaSanctuarySize;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DoriaRangeScreen extends AbstractContainerScreen<DoriaRangeMenu> {
	/**
	 * Holds only the size buttons actually built, so refreshSizeLabels does nothing in RESONANCE,
	 * RECALL or a non-owner SANCTUARY view; put replaces any earlier button for the same size.
	 */
	private final Map<DoriaSanctuarySize, Button> sizeButtons = new EnumMap<>(DoriaSanctuarySize.class);
	private DoriaSanctuarySize selected = DoriaSanctuarySize.MEDIUM;
	/**
	 * Reassigned by every send rather than latched, so it is true only while the latest action
	 * sent was CONFIRM_RANGE, RECALL_CORE or START_REMOTE_RECALL.
	 */
	private boolean submitted;
	private EditBox nameInput;
	private EditBox inscriptionInput;
	private boolean boundaryPreview;
	private Button boundaryButton;
	private Button trackingButton;

	public DoriaRangeScreen(DoriaRangeMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.f_97726_ = 258;
		// 246 for SANCTUARY, 218 for RESONANCE and 158 for any other context; m_7856_ and m_7286_
		// both derive the panel's top edge from this value, so every vertical widget offset
		// depends on it.
		this.f_97727_ = menu.context() == DoriaRangeMenu.Context.SANCTUARY ? 246
			: menu.context() == DoriaRangeMenu.Context.RESONANCE ? 218 : 158;
		// Seeded from the menu so the first frame already highlights the menu's size and shows the
		// matching boundary label.
		this.selected = menu.selectedSize();
		this.boundaryPreview = menu.boundaryPreview();
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// x is the horizontal screen centre and y equals the top edge computed in m_7286_, so
		// widget offsets line up with the drawn panel.
		int x = this.f_96543_ / 2;
		int y = (this.f_96544_ - this.f_97727_) / 2;
		if (this.f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY) {
			initSanctuary(x, y);
			// Each context returns after building its own widgets, so the size picker below is
			// built only for contexts other than SANCTUARY, RESONANCE and RECALL.
			return;
		}
		if (this.f_97732_.context() == DoriaRangeMenu.Context.RESONANCE) {
			initResonance(x, y);
			return;
		}
		if (this.f_97732_.context() == DoriaRangeMenu.Context.RECALL) {
			m_142416_(DoriaUiTheme.button(Component.m_237115_(
					"gui.fantasyweapons.doria.recall.confirm"),
					button -> send(DoriaMenuActionPacket.Action.RECALL_CORE, 0),
					x - 111, y + 122, 104, 20, DoriaUiTheme.ButtonStyle.PRIMARY, null));
			m_142416_(DoriaUiTheme.button(Component.m_237115_("gui.cancel"),
					button -> m_7379_(),
					x + 7, y + 122, 104, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
			return;
		}
		// Each size sends its own SELECT_* action plus its ordinal, whereas the sanctuary layout
		// shares RESIZE_SANCTUARY and tells sizes apart by ordinal alone.
		addSizeButton(DoriaSanctuarySize.SMALL, x - 113, y + 50, DoriaMenuActionPacket.Action.SELECT_SMALL);
		addSizeButton(DoriaSanctuarySize.MEDIUM, x - 36, y + 50, DoriaMenuActionPacket.Action.SELECT_MEDIUM);
		addSizeButton(DoriaSanctuarySize.LARGE, x + 41, y + 50, DoriaMenuActionPacket.Action.SELECT_LARGE);
		// Sends the ordinal of whatever is selected when clicked, which is the menu's selectedSize
		// if the user never picked one.
		m_142416_(DoriaUiTheme.button(Component.m_237115_(
				"gui.fantasyweapons.doria.range.confirm"),
				button -> send(DoriaMenuActionPacket.Action.CONFIRM_RANGE, selected.ordinal()),
				x - 111, y + 122, 104, 20, DoriaUiTheme.ButtonStyle.PRIMARY, null));
		m_142416_(DoriaUiTheme.button(Component.m_237115_("gui.cancel"),
				button -> m_7379_(),
				x + 7, y + 122, 104, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
		// Highlighting comes from each button's selected == size supplier, not from this label
		// refresh.
		refreshSizeLabels();
	}

	private void initResonance(int x, int y) {
		// Kept in a field so toggleTracking can relabel it without rebuilding the screen.
		trackingButton = m_142416_(DoriaUiTheme.button(trackingLabel(),
			button -> toggleTracking(), x - 104, y + 166, 98, 20,
			DoriaUiTheme.ButtonStyle.PRIMARY, null));
		Component recallLabel = Component.m_237115_(
			this.f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
				? "gui.fantasyweapons.doria.resonance.recover"
				: "gui.fantasyweapons.doria.resonance.remote_recall");
		Button recall = m_142416_(DoriaUiTheme.button(recallLabel,
			button -> send(DoriaMenuActionPacket.Action.START_REMOTE_RECALL, 0),
			x + 6, y + 166, 98, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
		// f_93623_ is set true when the core is MISSING, whatever the block counter, or when
		// remoteRecallBlockedTicks has reached zero; nothing else here reassigns it, so the value
		// holds until m_7856_ runs again.
		recall.f_93623_ = this.f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING
			|| this.f_97732_.remoteRecallBlockedTicks() <= 0;
		m_142416_(DoriaUiTheme.button(Component.m_237115_("gui.done"),
			button -> m_7379_(), x - 45, y + 193, 90, 18,
			DoriaUiTheme.ButtonStyle.SECONDARY, null));
	}

	private void toggleTracking() {
		// Flips the menu's flag before sending so trackingLabel reads the new state at once; the
		// packet carries index 0 instead of the target state, unlike toggleBoundary.
		this.f_97732_.setTrackingActive(!this.f_97732_.trackingActive());
		if (trackingButton != null) trackingButton.m_93666_(trackingLabel());
		send(DoriaMenuActionPacket.Action.TOGGLE_SANCTUARY_TRACKING, 0);
	}

	private Component trackingLabel() {
		return Component.m_237115_(this.f_97732_.trackingActive()
			? "gui.fantasyweapons.doria.resonance.stop_tracking"
			: "gui.fantasyweapons.doria.resonance.track");
	}

	private void initSanctuary(int x, int y) {
		// Only the owner view gets edit boxes, resize buttons, the boundary toggle and recall;
		// others get just the Done button and the read-only details from renderSanctuaryInfo.
		if (this.f_97732_.ownerView()) {
			nameInput = new EditBox(this.f_96547_, x - 104, y + 74, 208, 18,
					Component.m_237115_("gui.fantasyweapons.doria.sanctuary.name"));
			nameInput.m_94199_(24);
			// Prefilled from the menu, so saving without edits resends the current profile.
			nameInput.m_94144_(this.f_97732_.sanctuaryName());
			m_142416_(nameInput);
			inscriptionInput = new EditBox(this.f_96547_, x - 104, y + 105, 208, 18,
					Component.m_237115_("gui.fantasyweapons.doria.sanctuary.inscription"));
			inscriptionInput.m_94199_(50);
			inscriptionInput.m_94144_(this.f_97732_.inscription());
			m_142416_(inscriptionInput);
			m_142416_(DoriaUiTheme.button(Component.m_237115_(
					"gui.fantasyweapons.doria.sanctuary.save"), button -> sendProfile(),
					x + 43, y + 128, 61, 18, DoriaUiTheme.ButtonStyle.PRIMARY, null));
			// All three resize buttons send RESIZE_SANCTUARY; the size ordinal in the index
			// distinguishes them.
			addSizeButton(DoriaSanctuarySize.SMALL, x - 104, y + 166, 66, 22,
					DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
			addSizeButton(DoriaSanctuarySize.MEDIUM, x - 33, y + 166, 66, 22,
					DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
			addSizeButton(DoriaSanctuarySize.LARGE, x + 38, y + 166, 66, 22,
					DoriaMenuActionPacket.Action.RESIZE_SANCTUARY);
			boundaryButton = m_142416_(DoriaUiTheme.button(boundaryLabel(), button -> toggleBoundary(),
					x - 104, y + 196, 102, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
			m_142416_(DoriaUiTheme.button(Component.m_237115_(
					"gui.fantasyweapons.doria.recall.confirm"),
					button -> send(DoriaMenuActionPacket.Action.RECALL_CORE, 0),
					x + 2, y + 196, 102, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
		}
		m_142416_(DoriaUiTheme.button(Component.m_237115_("gui.done"),
				button -> m_7379_(), x - 45, y + 220, 90, 18,
				DoriaUiTheme.ButtonStyle.SECONDARY, null));
	}

	private void sendProfile() {
		// Null checks cover screens where no edit boxes were built; the save button exists only in
		// owner view, where both are set.
		String name = nameInput == null ? "" : nameInput.m_94155_();
		String inscription = inscriptionInput == null ? "" : inscriptionInput.m_94155_();
		// Name and inscription travel as one string joined by a newline, e.g. Haven and Rest here
		// become Haven, a line break, Rest here; this path bypasses send, so submitted is left
		// unchanged.
		ModMessages.sendToServer(new DoriaMenuActionPacket(
				DoriaMenuActionPacket.Action.SAVE_SANCTUARY_PROFILE, 0,
				this.f_97732_.f_38840_, this.f_97732_.m_182424_(),
				this.f_97732_.menuSessionId(), name + "\n" + inscription));
	}

	private void toggleBoundary() {
		// The new state is kept locally and sent explicitly as 1 or 0, so the server receives the
		// target value.
		boundaryPreview = !boundaryPreview;
		this.f_97732_.setBoundaryPreview(boundaryPreview);
		send(DoriaMenuActionPacket.Action.TOGGLE_BOUNDARY, boundaryPreview ? 1 : 0);
		if (boundaryButton != null) boundaryButton.m_93666_(boundaryLabel());
	}

	private Component boundaryLabel() {
		return Component.m_237115_(boundaryPreview
				? "gui.fantasyweapons.doria.sanctuary.boundary_on"
				: "gui.fantasyweapons.doria.sanctuary.boundary_off");
	}

	@Override
	protected void m_181908_() {
		super.m_181908_();
		// Only SANCTUARY screens re-read the menu each tick; in other contexts later menu changes
		// to size or boundary are not reflected.
		if (this.f_97732_.context() != DoriaRangeMenu.Context.SANCTUARY) return;
		// Relabels only when the menu's size differs from the local copy, avoiding work on every
		// tick.
		if (selected != this.f_97732_.selectedSize()) {
			selected = this.f_97732_.selectedSize();
			refreshSizeLabels();
		}
		if (boundaryPreview != this.f_97732_.boundaryPreview()) {
			boundaryPreview = this.f_97732_.boundaryPreview();
			if (boundaryButton != null) boundaryButton.m_93666_(boundaryLabel());
		}
	}

	private void addSizeButton(DoriaSanctuarySize size, int x, int y, DoriaMenuActionPacket.Action action) {
		// Default 72 by 34 button used by the placement picker; the sanctuary layout passes 66 by
		// 22.
		addSizeButton(size, x, y, 72, 34, action);
	}

	private void addSizeButton(DoriaSanctuarySize size, int x, int y, int width, int height,
			DoriaMenuActionPacket.Action action) {
		Button button = DoriaUiTheme.button(sizeLabel(size), b -> {
			// Updating both the local copy and the menu before sending keeps m_181908_ from seeing
			// a difference; the send also sets submitted back to false.
			selected = size;
			this.f_97732_.setSelectedSize(size);
			send(action, size.ordinal());
			refreshSizeLabels();
		}, x, y, width, height, DoriaUiTheme.ButtonStyle.CHOICE, () -> selected == size);
		sizeButtons.put(size, m_142416_(button));
	}

	private void refreshSizeLabels() {
		sizeButtons.forEach((size, button) -> button.m_93666_(sizeLabel(size)));
	}

	private Component sizeLabel(DoriaSanctuarySize size) {
		// The key comes from the enum name, e.g. LARGE gives gui.fantasyweapons.doria.range.large,
		// and sideLength fills both arguments.
		String key = "gui.fantasyweapons.doria.range." + size.name().toLowerCase();
		return Component.m_237110_(key, size.sideLength(), size.sideLength());
	}

	private void send(DoriaMenuActionPacket.Action action, int index) {
		// CANCEL_RANGE from m_7379_ also passes through here and leaves submitted false.
		submitted = action == DoriaMenuActionPacket.Action.CONFIRM_RANGE
			|| action == DoriaMenuActionPacket.Action.RECALL_CORE
			|| action == DoriaMenuActionPacket.Action.START_REMOTE_RECALL;
		ModMessages.sendToServer(new DoriaMenuActionPacket(action, index,
				this.f_97732_.f_38840_, this.f_97732_.m_182424_(), this.f_97732_.menuSessionId()));
	}

	@Override
	public void m_7379_() {
		// CANCEL_RANGE is sent only in PLACEMENT and only if the last action sent was not a
		// confirm or recall; the cancel and done buttons also close through this method.
		if (!submitted && this.f_97732_.context() == DoriaRangeMenu.Context.PLACEMENT) {
			send(DoriaMenuActionPacket.Action.CANCEL_RANGE, 0);
		}
		super.m_7379_();
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// m_280273_ runs before super so super's drawing lands over it, and m_280072_ runs last so
		// its output sits on top.
		m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
		m_280072_(graphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		// Same centring as m_7856_, but x here is the panel's left edge, so centred text below
		// uses f_96543_ / 2 instead.
		int x = (this.f_96543_ - this.f_97726_) / 2;
		int y = (this.f_96544_ - this.f_97727_) / 2;
		DoriaUiTheme.drawPanel(graphics, x, y, this.f_97726_, this.f_97727_);
		DoriaUiTheme.drawSectionRule(graphics, this.f_96543_ / 2, y + 40, 82);
		if (this.f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY) {
			renderSanctuaryInfo(graphics, y);
		} else if (this.f_97732_.context() == DoriaRangeMenu.Context.RESONANCE) {
			renderResonanceInfo(graphics, y);
		} else if (this.f_97732_.context() == DoriaRangeMenu.Context.RECALL) {
			int integrity = this.f_97732_.displayedIntegrity();
			graphics.m_280653_(this.f_96547_, Component.m_237110_(
					"gui.fantasyweapons.doria.recall.integrity", integrity, DoriaRules.CORE_MAX_INTEGRITY),
					this.f_96543_ / 2, y + 49, 0xFFEAFBF8);
			drawIntegrity(graphics, this.f_96543_ / 2 - 80, y + 67, integrity);
			graphics.m_280653_(this.f_96547_, Component.m_237115_(
					"gui.fantasyweapons.doria.recall.warning"), this.f_96543_ / 2, y + 96, 0xFF9CB5B3);
		} else {
			graphics.m_280653_(this.f_96547_,
				Component.m_237115_("gui.fantasyweapons.doria.range.choose"),
				this.f_96543_ / 2, y + 28, 0xFF9CB5B3);
			graphics.m_280653_(this.f_96547_,
				Component.m_237115_("gui.fantasyweapons.doria.range.vertical"),
				this.f_96543_ / 2, y + 94, 0xFF568E8B);
		}
		// The lower rule sits at 216, 188 or 114 by context, just above each layout's Done,
		// confirm or cancel row.
		DoriaUiTheme.drawSectionRule(graphics, this.f_96543_ / 2, y + (this.f_97732_.context() == DoriaRangeMenu.Context.SANCTUARY
					? 216 : this.f_97732_.context() == DoriaRangeMenu.Context.RESONANCE ? 188 : 114), 104);
	}

	private void renderResonanceInfo(GuiGraphics graphics, int y) {
		int x = this.f_96543_ / 2;
		graphics.m_280653_(this.f_96547_,
				Component.m_237113_(this.f_97732_.sanctuaryName()), x, y + 27, 0xFFF1DA9E);
		// Blank means empty or whitespace only, which shows the translated placeholder; otherwise
		// the text is wrapped in corner brackets, the same rule as in renderSanctuaryInfo.
		String inscription = this.f_97732_.inscription().isBlank()
				? Component.m_237115_("gui.fantasyweapons.doria.sanctuary.no_inscription").getString()
				: "「" + this.f_97732_.inscription() + "」";
		graphics.m_280137_(this.f_96547_, inscription, x, y + 42, 0xFF9CB5B3);
		graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.fantasyweapons.doria.owner",
				this.f_97732_.ownerName()), x - 104, y + 59, 0xFFEAFBF8, false);
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
			"gui.fantasyweapons.doria.sanctuary.range", this.f_97732_.selectedSize().sideLength(),
			this.f_97732_.selectedSize().sideLength()), x + 12, y + 59, 0xFFEAFBF8, false);
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
			"gui.fantasyweapons.doria.resonance.coordinates", this.f_97732_.corePos().m_123341_(),
			this.f_97732_.corePos().m_123342_(), this.f_97732_.corePos().m_123343_()), x - 104, y + 77, 0xFF568E8B, false);
		// The key comes from the enum name, e.g. MISSING gives core_status.missing, which is also
		// drawn in 0xFFD8BA76 instead of 0xFF9CB5B3.
		String statusKey = "gui.fantasyweapons.doria.resonance.core_status."
				+ this.f_97732_.coreStatus().name().toLowerCase();
		graphics.m_280614_(this.f_96547_, Component.m_237115_(statusKey), x - 104, y + 93,
				this.f_97732_.coreStatus() == DoriaRangeMenu.CoreStatus.MISSING ? 0xFFD8BA76 : 0xFF9CB5B3, false);
		// createdAt is divided by 24,000 ticks per day and made 1-based, e.g. 50,000 shows day 3.
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
			"gui.fantasyweapons.doria.sanctuary.created_day", this.f_97732_.createdAt() / 24_000L + 1L),
			x + 22, y + 93, 0xFF9CB5B3, false);
		graphics.m_280653_(this.f_96547_, Component.m_237110_(
			"gui.fantasyweapons.doria.recall.integrity", this.f_97732_.displayedIntegrity(), DoriaRules.CORE_MAX_INTEGRITY),
			x, y + 111, 0xFF8FE3DE);
		drawIntegrity(graphics, x - 80, y + 127, this.f_97732_.displayedIntegrity());
		// Shows the lock only when the core is not MISSING, matching the recall button's enable
		// rule in initResonance.
		if (this.f_97732_.remoteRecallBlockedTicks() > 0
				&& this.f_97732_.coreStatus() != DoriaRangeMenu.CoreStatus.MISSING) {
			// (ticks + 19) / 20 rounds up to whole seconds at 20 ticks each, e.g. 21 ticks shows 2
			// and 20 shows 1.
			graphics.m_280653_(this.f_96547_, Component.m_237110_(
				"gui.fantasyweapons.doria.resonance.attack_lock",
				(this.f_97732_.remoteRecallBlockedTicks() + 19) / 20), x, y + 146, 0xFFD8BA76);
		} else {
			graphics.m_280653_(this.f_96547_, Component.m_237115_(
				"gui.fantasyweapons.doria.resonance.hint"), x, y + 146, 0xFF9CB5B3);
		}
	}

	private void renderSanctuaryInfo(GuiGraphics graphics, int y) {
		int x = this.f_96543_ / 2;
		graphics.m_280653_(this.f_96547_,
				Component.m_237113_(this.f_97732_.sanctuaryName()), x, y + 27, 0xFFF1DA9E);
		String inscription = this.f_97732_.inscription().isBlank()
				? Component.m_237115_("gui.fantasyweapons.doria.sanctuary.no_inscription").getString()
				: "「" + this.f_97732_.inscription() + "」";
		graphics.m_280137_(this.f_96547_, inscription, x, y + 43, 0xFF9CB5B3);
		graphics.m_280614_(this.f_96547_, Component.m_237110_("hud.fantasyweapons.doria.owner",
				this.f_97732_.ownerName()), x - 104, y + 56, 0xFFEAFBF8, false);
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
			"gui.fantasyweapons.doria.sanctuary.range", this.f_97732_.selectedSize().sideLength(),
			this.f_97732_.selectedSize().sideLength()),
			x + 12, y + 56, 0xFFEAFBF8, false);
		// Non-owners get the integrity bar and centred creation day in the space owners use for
		// edit boxes.
		if (!this.f_97732_.ownerView()) {
			graphics.m_280653_(this.f_96547_, Component.m_237110_(
					"gui.fantasyweapons.doria.recall.integrity",
					this.f_97732_.displayedIntegrity(), DoriaRules.CORE_MAX_INTEGRITY), x, y + 83, 0xFF8FE3DE);
			drawIntegrity(graphics, x - 80, y + 101, this.f_97732_.displayedIntegrity());
			graphics.m_280653_(this.f_96547_, Component.m_237110_(
					"gui.fantasyweapons.doria.sanctuary.created_day",
					this.f_97732_.createdAt() / 24_000L + 1L), x, y + 127, 0xFF9CB5B3);
			return;
		}
		// Owner labels sit just above the widgets from initSanctuary: name at y + 64 over the box
		// at y + 74, inscription at y + 95 over y + 105, range_setting at y + 154 over the size
		// buttons at y + 166.
		graphics.m_280614_(this.f_96547_, Component.m_237115_(
				"gui.fantasyweapons.doria.sanctuary.name"), x - 104, y + 64, 0xFF568E8B, false);
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
				"gui.fantasyweapons.doria.sanctuary.created_day",
				this.f_97732_.createdAt() / 24_000L + 1L), x + 10, y + 64, 0xFF9CB5B3, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_(
				"gui.fantasyweapons.doria.sanctuary.inscription"), x - 104, y + 95, 0xFF568E8B, false);
		graphics.m_280614_(this.f_96547_, Component.m_237115_(
				"gui.fantasyweapons.doria.sanctuary.range_setting"), x - 104, y + 154, 0xFF568E8B, false);
		graphics.m_280614_(this.f_96547_, Component.m_237110_(
				"gui.fantasyweapons.doria.recall.integrity",
				this.f_97732_.displayedIntegrity(), DoriaRules.CORE_MAX_INTEGRITY), x - 104, y + 132, 0xFF9CB5B3, false);
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 12, 0xFFF1DA9E);
	}

	private static void drawIntegrity(GuiGraphics graphics, int x, int y, int value) {
		// Always draws 20 pips 8 pixels apart, each 6 by 7: a dark fill, then an outline coloured
		// by fill state.
		for (int index = 0; index < 20; index++) {
			int drawX = x + index * 8;
			// value counts filled pips from the left; 0 or less fills none and 20 or more fills
			// all.
			boolean filled = index < value;
			graphics.m_280509_(drawX, y, drawX + 6, y + 7, 0xFF18272A);
			graphics.m_280637_(drawX, y, 6, 7, filled ? 0xFF8FE3DE : 0xFF34474A);
			if (filled) {
				graphics.m_280509_(drawX + 2, y + 2, drawX + 4, y + 5,
						index >= 16 ? 0xFFD8BA76 : 0xFF8FE3DE);
			}
		}
	}
}
