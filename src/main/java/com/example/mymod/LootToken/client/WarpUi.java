/*
 * Runs the loot-token summoning screen. It keeps the server's pool list, pity, token count and
 * warehouse, which are replaced on each sync, along with local view state such as the selected
 * pool, theme blend, scroll positions, overlays and toast. Each frame, render maps the cursor into
 * design space through WarpCanvas and opens a WarpButtons frame with begin. It then draws either
 * the active WarpReveal or the idle scene, registering a hit region for each control as it paints
 * it, and closes the frame with end. mouseClicked hands design-space coordinates to
 * WarpButtons.click, and the region callbacks call the action methods, which send requests through
 * the WarpHost and hold a lock until the server's reply or a 100-tick timeout in tick releases it.
 * Animations read a fractional time that render builds from tick's counter, and item lore is
 * loaded lazily from codex definitions and cached per item.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenOdds;
import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootWarehouseViewEntry;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.networking.LootWarehouseActionPacket;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * The summoning screen: layout, animation, hit regions and all local state.
 * The {@link WarpHost} supplies the player id, closing and the requests sent
 * to the server.
 *
 * <p>Gradients render as quads through {@link HudPainter}. Every control is a
 * {@link WarpButtons.Region} queried against the cursor each frame, and the
 * item under the cursor is inspected without leaving the screen.
 */
public final class WarpUi {

	// Palette.
	static final int INK         = 0x1C2127;
	static final int INK_MUTED   = 0x56606A;
	static final int ORANGE      = 0xEE8A2F;
	static final int GLASS       = 0x090D14;
	static final int PILL        = 0xF1F2F0;
	static final int RED         = 0xE5574C;

	/** Z layers for the overlays and the toast. */
	static final float OVERLAY_Z = 1000.0F;
	/**
	 * The toast depth is above OVERLAY_Z, so a toast stays visible over an open warehouse or
	 * modal; renderTooltip pushes higher still, to 3000.
	 */
	static final float TOAST_Z   = 2000.0F;

	// Rail layout, in design space.
	private static final float RAIL_X = 14.0F;
	private static final float RAIL_TOP = 46.0F;
	private static final float THUMB_W = 86.0F;
	private static final float THUMB_H = 46.0F;
	private static final float THUMB_GAP = 8.0F;
	/**
	 * The card starts 12 units right of the thumbs: 14 + 86 + 12 = 112. mouseScrolled also uses
	 * this value as the boundary, so a wheel turn left of x 112 scrolls the rail.
	 */
	private static final float CARD_X = RAIL_X + THUMB_W + 12.0F;
	private static final float CARD_Y = 50.0F;
	/**
	 * Lifetime of a toast in ticks. renderToast measures age as this value minus toastTicks, so
	 * both the fade-in and the fade-out depend on it.
	 */
	private static final int SUMMON_HINT_TICKS = 70;

	final Minecraft minecraft;
	final Font font;
	final WarpHost host;
	/**
	 * Maps GUI-scaled mouse coordinates into the design space that all layout constants here use.
	 * render rebuilds it with layout before anything reads it.
	 */
	final WarpCanvas canvas = new WarpCanvas();
	/**
	 * Holds the hit regions for the current frame. render brackets drawing with begin and end, and
	 * the draw methods register regions with add or block right after painting the matching
	 * control.
	 */
	final WarpButtons buttons = new WarpButtons();

	// ---- server-authoritative state, replaced wholesale by every sync ----

	final List<LootTokenPoolInfo> pools = new ArrayList<>();
	/**
	 * The stored rewards as last synced. The badge, the grid paging and clampWarehouseScroll all
	 * read its size.
	 */
	final List<LootWarehouseViewEntry> warehouse = new ArrayList<>();
	/**
	 * Starts from the pool picked in an earlier instance. lastSelectedPool is static and set when
	 * the class loads, before any instance initialiser runs, so this read sees NORMAL_POOL_ID or a
	 * later choice.
	 */
	ResourceLocation selectedPoolId = lastSelectedPool;
	/**
	 * Shared by all instances. selectPool and selectPoolQuietly both write it, so reopening the
	 * screen keeps the last pool.
	 */
	private static ResourceLocation lastSelectedPool = LootTokenPools.NORMAL_POOL_ID;
	/**
	 * Pity count from the server. The card shows it against 180 and fills its bar by pity / 180,
	 * clamped to 0..1.
	 */
	int pity;
	int tokenCount;

	// ---- transient ----

	WarpReveal reveal; // null outside the reveal phase
	/**
	 * Client ticks counted by tick(). Toast and lock timing step by these, not by frames.
	 */
	int ticks;
	/**
	 * ticks plus the partial tick, set at the top of render. The themeSwitchAt, bannerAt, modalAt
	 * and warehouseAt stamps are all in this unit, so easings are computed as (time − stamp) /
	 * span.
	 */
	float time;
	/**
	 * Reset to the empty stack at the start of each render and set by any drawn item whose region
	 * is hot. renderTooltip prefers it over a region's own tooltip.
	 */
	ItemStack hoveredStack = ItemStack.f_41583_;
	boolean muted;
	/**
	 * Set by requestLoot. It is cleared by any server reply, or by tick once awaitingTicks passes
	 * 100. While set, requestLoot returns early and the pull buttons lose their hover and dim
	 * their labels.
	 */
	boolean awaitingLoot;
	/**
	 * Set by warehouseAction and cleared the same way as awaitingLoot. While set, further
	 * warehouse actions are dropped and claim-all renders disabled.
	 */
	boolean pendingAction;

	// Two-theme blend so a pool switch fades the whole world over.
	private WarpTheme themeFrom = WarpTheme.STANDARD;
	private WarpTheme themeTo = WarpTheme.STANDARD;
	/**
	 * Placing both stamps 100 units before time zero puts the first frame far past the 10-unit
	 * theme span and the 9- and 12-unit intro spans, so nothing fades in on open.
	 */
	private float themeSwitchAt = -100.0F;
	private float bannerAt = -100.0F;
	/**
	 * Smoothed hero offsets. render moves each one 8% of the way toward a cursor-driven target per
	 * frame.
	 */
	private float parallaxX, parallaxY;

	/**
	 * The offset actually drawn. render eases it 25% of the way toward railTarget each frame, and
	 * thumbY subtracts it.
	 */
	private float railScroll;
	/**
	 * The wanted scroll, moved by the wheel and kept within 0..maxRailScroll by clampRail.
	 */
	private float railTarget;

	private Modal modal = Modal.NONE;
	private float modalAt;
	private boolean warehouseOpen;
	private float warehouseAt;
	/**
	 * Scroll offset in whole rows, kept within 0 to (total rows − visible rows) by
	 * clampWarehouseScroll.
	 */
	private int warehouseScroll;
	/**
	 * Ticks since the last requestLoot; it is reset there and counted only while awaitingLoot is
	 * set.
	 */
	private int awaitingTicks;
	/**
	 * Ticks since the last warehouseAction, counted the same way for pendingAction.
	 */
	private int pendingTicks;
	private Component toast = Component.m_237119_();
	private boolean toastSuccess;
	private int toastTicks;

	/**
	 * Loaded on the first lore lookup and reused after that.
	 */
	private Map<String, CodexEntryDefinition> codex;
	/**
	 * Keyed by Item, not by stack, so all stacks of one item share a blurb. Items without lore
	 * keep Optional.empty, so their codex search is not repeated.
	 */
	private final Map<Item, Optional<Component>> loreCache = new HashMap<>();

	/**
	 * Which overlay panel is open. RULES and RATES also name the two tabs inside it.
	 */
	enum Modal { NONE, RULES, RATES }

	public WarpUi(final WarpHost host, final Minecraft minecraft) {
		this.host = host;
		this.minecraft = minecraft;
		// The font is taken once, here, and used for every measurement and text draw.
		this.font = minecraft.f_91062_;
	}

	public void setMuted(final boolean muted) {
		this.muted = muted;
	}

	/**
	 * Replaces all synced state with a server snapshot and settles the view around it. A non-empty
	 * activeResults means the server still holds a pull result, and an empty one means it does
	 * not. Either way, both request locks clear, because a sync is treated as the server's answer.
	 */
	public void applyPoolSync(final List<LootTokenPoolInfo> poolInfos, final int newPity, final int newTokenCount,
							  final List<LootWarehouseViewEntry> warehouseEntries, final List<ItemStack> activeResults,
							  final ResourceLocation activePoolId) {
		// Measured before the lists are replaced: it is true only while no pools have been held
		// yet, so the remembered pool's theme is applied once.
		final boolean firstSync = pools.isEmpty();
		this.pools.clear();
		this.pools.addAll(poolInfos);
		this.warehouse.clear();
		this.warehouse.addAll(warehouseEntries);
		this.pity = newPity;
		this.tokenCount = newTokenCount;
		this.awaitingLoot = false;
		this.pendingAction = false;
		// The warehouse may have shrunk, so the row offset is pulled back into range. For example,
		// 20 entries in 6 columns make 4 rows; with 3 visible rows the largest offset becomes 1.
		clampWarehouseScroll();

		// A reveal that is still animating is left alone, so a sync during the animation does not
		// replace it with its settled form. Otherwise the held result is shown settled, its pool
		// is selected without a fade, and the overlays close.
		if (!activeResults.isEmpty() && (reveal == null || !reveal.animating())) {
			this.reveal = WarpReveal.settled(this, activeResults, activePoolId);
			selectPoolQuietly(activePoolId);
			this.warehouseOpen = false;
			this.modal = Modal.NONE;
		} else if (activeResults.isEmpty() && reveal != null && !reveal.animating()) {
			this.reveal = null;
			this.buttons.reset();
		}
		// If the selected pool is missing from the sync, fall back to the normal pool. On the
		// first sync, re-run the quiet selection so the theme matches the remembered pool, which
		// had no data when the screen opened.
		if (pools.stream().noneMatch(pool -> pool.id().equals(selectedPoolId))) {
			selectPoolQuietly(LootTokenPools.NORMAL_POOL_ID);
		} else if (firstSync) {
			selectPoolQuietly(selectedPoolId);
		}
		// The pool count may have changed, which changes maxRailScroll.
		clampRail();
	}

	/**
	 * Handles a fresh pull: stores the new counts, clears both locks, closes the overlays and
	 * snaps to the result's pool without a fade. It then starts an animating WarpReveal, which
	 * render draws instead of the idle scene until it is cleared.
	 */
	public void receiveLoot(final List<ItemStack> items, final ResourceLocation poolId,
							final int newPity, final int newTokenCount) {
		this.pity = newPity;
		this.tokenCount = newTokenCount;
		this.awaitingLoot = false;
		this.pendingAction = false;
		this.warehouseOpen = false;
		this.modal = Modal.NONE;
		selectPoolQuietly(poolId);
		this.buttons.reset();
		this.reveal = new WarpReveal(this, items, poolId);
	}

	/**
	 * Handles a server reply that carries no loot. It releases both locks so the buttons work
	 * again, shows the message as a toast, and plays one of two sounds with its own volume and
	 * pitch depending on the outcome.
	 */
	public void receiveFeedback(final Component message, final boolean success) {
		this.pendingAction = false;
		this.awaitingLoot = false;
		showToast(message, success);
		sound(success ? SoundEvents.f_11871_ : SoundEvents.f_12507_,
				success ? 0.5F : 0.6F, success ? 1.25F : 1.0F);
	}

	/**
	 * Must run once per client tick, since the toast lifetime and the 100-tick lock timeouts count
	 * these calls.
	 */
	public void tick() {
		this.ticks++;
		if (toastTicks > 0) {
			toastTicks--;
		}
		// requestLoot reset awaitingTicks to 0, so the lock clears on the 101st tick without a
		// reply.
		if (awaitingLoot && ++awaitingTicks > 100) {
			awaitingLoot = false; // the server dropped it — do not lock the buttons forever
		}
		// Same timeout for warehouse actions; warehouseAction resets pendingTicks to 0.
		if (pendingAction && ++pendingTicks > 100) {
			pendingAction = false;
		}
		if (reveal != null) {
			reveal.tick();
		}
	}

	/**
	 * Only button 0 is handled, and other buttons return false to the caller. The click goes to
	 * the regions in design-space coordinates.
	 */
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		if (button != 0) {
			return false;
		}
		return buttons.click(canvas.x(mouseX), canvas.y(mouseY));
	}

	/**
	 * Checked in order: a reveal takes no scroll and returns false, an open warehouse takes the
	 * wheel next, and only with no modal open and the cursor left of the card does the wheel move
	 * the rail.
	 */
	public boolean mouseScrolled(final double mouseX, final double mouseY, final double delta) {
		final float x = canvas.x(mouseX);
		if (reveal != null) {
			return false;
		}
		if (warehouseOpen) {
			// Inventory convention: one notch is one row. delta is +1 away
			// from the user, which on a page means scrolling UP.
			this.warehouseScroll -= (int) Math.signum(delta);
			clampWarehouseScroll();
			return true;
		}
		if (modal == Modal.NONE && x < CARD_X) {
			// One notch up (delta 1) lowers the target by 30 units. clampRail bounds it, and
			// render eases railScroll after it.
			this.railTarget -= (float) delta * 30.0F;
			clampRail();
			return true;
		}
		return false;
	}

	public boolean keyPressed(final int keyCode) {
		// During a reveal, space and enter advance it and are consumed. Any other key falls
		// through to the checks below.
		if (reveal != null && (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER)) {
			reveal.advance();
			return true;
		}
		// Escape closes the modal before the warehouse, so with both open the first press closes
		// only the modal. Unhandled keys return false for the host to process.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && modal != Modal.NONE) {
			this.modal = Modal.NONE;
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && warehouseOpen) {
			closeWarehouse();
			return true;
		}
		return false;
	}

	// ---- actions the regions call -----------------------------------------

	void requestLoot(final int count) {
		// Refuses without sending when there is no pool, a request is outstanding, a reveal is
		// showing or the warehouse is open. The token check then turns a short balance into a
		// toast; for example, 7 tokens refuse the ten-pull.
		final LootTokenPoolInfo pool = selectedPool();
		if (pool == null || awaitingLoot || reveal != null || warehouseOpen) {
			return;
		}
		if (tokenCount < count) {
			showToast(Component.m_237115_("gui.fantasyweapons.loot_token.feedback.not_enough_tokens"), false);
			sound(SoundEvents.f_12507_, 0.6F, 1.0F);
			return;
		}
		// The lock is set before the request goes out, so a second click before the reply is
		// stopped by the guard above. The counter restart gives the lock a full 100 ticks.
		this.awaitingLoot = true;
		this.awaitingTicks = 0;
		sound(SoundEvents.f_12490_.m_203334_(), 0.5F, 1.1F);
		host.requestLoot(count, pool.id());
	}

	/**
	 * Allows one warehouse request at a time. Claim-all passes 0 as the entry id, and a withdrawal
	 * passes the cell's entry id.
	 */
	void warehouseAction(final LootWarehouseActionPacket.Action action, final long entryId) {
		if (pendingAction) {
			return; // lock every withdrawal and claim button while the server answers
		}
		this.pendingAction = true;
		this.pendingTicks = 0;
		sound(SoundEvents.f_12490_.m_203334_(), 0.45F, 1.2F);
		host.warehouseAction(action, entryId);
	}

	/**
	 * A user pick. Picking the current pool does nothing. Otherwise the theme fades from the
	 * current blend to the new pool's theme, the banner intro restarts, the choice is remembered
	 * in the static field and any modal closes.
	 */
	void selectPool(final LootTokenPoolInfo pool) {
		if (pool.id().equals(selectedPoolId)) {
			return;
		}
		// theme() is read before themeSwitchAt moves, so a switch made mid-fade starts from the
		// colours on screen, not from the old target.
		this.themeFrom = theme();
		this.themeTo = themeFor(pool);
		this.themeSwitchAt = time;
		this.bannerAt = time;
		this.selectedPoolId = pool.id();
		lastSelectedPool = selectedPoolId;
		this.modal = Modal.NONE;
		sound(SoundEvents.f_12490_.m_203334_(), 0.4F, 1.25F);
	}

	/**
	 * Selection decided by the server. Setting both ends of the blend to one theme means there is
	 * no fade, but the banner intro still replays. selectedPool falls back to the first pool for
	 * an unknown id and gives null only when there are no pools, in which case STANDARD is used.
	 */
	private void selectPoolQuietly(final ResourceLocation poolId) {
		this.selectedPoolId = poolId;
		lastSelectedPool = poolId;
		final LootTokenPoolInfo pool = selectedPool();
		this.themeFrom = this.themeTo = pool == null ? WarpTheme.STANDARD : themeFor(pool);
		this.bannerAt = time;
	}

	/**
	 * Refused during a reveal. warehouseAt is stamped for the slide-in, and any modal closes
	 * because both overlays share one depth layer.
	 */
	void openWarehouse() {
		if (reveal != null) {
			return;
		}
		this.warehouseOpen = true;
		this.warehouseAt = time;
		this.modal = Modal.NONE;
		sound(SoundEvents.f_11889_, 0.4F, 1.15F);
	}

	private void closeWarehouse() {
		this.warehouseOpen = false;
		sound(SoundEvents.f_11888_, 0.35F, 1.2F);
	}

	/**
	 * modalAt is stamped only when opening from NONE, so switching between RULES and RATES while
	 * the panel is open does not replay the slide-in.
	 */
	void openModal(final Modal next) {
		if (modal == Modal.NONE) {
			modalAt = time;
		}
		this.modal = next;
		sound(SoundEvents.f_12490_.m_203334_(), 0.4F, 1.3F);
	}

	/**
	 * Returns to a bare idle view by clearing the reveal, overlays, toast and both locks. The
	 * synced pools, counts and warehouse are kept.
	 */
	void resetForPreview() {
		this.reveal = null;
		this.modal = Modal.NONE;
		this.warehouseOpen = false;
		this.toastTicks = 0;
		this.awaitingLoot = false;
		this.pendingAction = false;
		this.buttons.reset();
	}

	/**
	 * A new toast replaces any current one and restarts the full 70-tick lifetime.
	 */
	void showToast(final Component message, final boolean success) {
		this.toast = message;
		this.toastSuccess = success;
		this.toastTicks = SUMMON_HINT_TICKS;
	}

	/**
	 * All screen sounds go through here, so the flag from setMuted silences every one of them.
	 */
	void sound(final SoundEvent event, final float volume, final float pitch) {
		if (!muted) {
			minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
		}
	}

	// ---- rendering ---------------------------------------------------------

	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		// Set first, because every draw below reads time.
		this.time = ticks + partialTick;
		// The mapping is recomputed from the window each frame, so a resize applies at once. mx
		// and my below depend on it.
		canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(),
				minecraft.m_91268_().m_85446_());

		final float mx = canvas.x(mouseX);
		final float my = canvas.y(mouseY);
		// Opens the frame in which draw methods register regions and read hover, with the cursor
		// at mx, my.
		buttons.begin(mx, my);
		hoveredStack = ItemStack.f_41583_;

		// Cursor offset from the centre as a fraction of the canvas, clamped to ±0.6, then scaled
		// and negated. A cursor halfway between centre and right edge gives 0.25 × −10 = −2.5, so
		// the hero drifts away from the cursor.
		final float parallaxTargetX = Mth.m_14036_((mx - canvas.width * 0.5F) / canvas.width, -0.6F, 0.6F) * -10.0F;
		final float parallaxTargetY = Mth.m_14036_((my - canvas.height * 0.5F) / canvas.height, -0.6F, 0.6F) * -6.0F;
		this.parallaxX += (parallaxTargetX - parallaxX) * 0.08F;
		this.parallaxY += (parallaxTargetY - parallaxY) * 0.08F;
		this.railScroll += (railTarget - railScroll) * 0.25F;

		// Everything between push and pop is drawn in design space. The tooltip comes after pop
		// and uses the raw mouse coordinates.
		canvas.push(graphics);
		if (reveal != null) {
			reveal.render(graphics);
		} else {
			renderIdle(graphics);
		}
		renderToast(graphics);
		canvas.pop(graphics);

		// Closes the region frame before the tooltip is chosen, since renderTooltip asks buttons
		// which region is hovered.
		buttons.end();
		renderTooltip(graphics, mouseX, mouseY);
	}

	/** Where a design-space x/y lands on the actual GUI-scaled screen. */
	public double guiX(final float x) {
		return canvas.originX + x * canvas.scale;
	}

	public double guiY(final float y) {
		return canvas.originY + y * canvas.scale;
	}

	// ---- the warp itself ----------------------------------------------------

	void renderIdle(final GuiGraphics graphics) {
		// The scene is drawn back to front: backdrop, hero, rail, card, top bar and buttons, then
		// whichever overlays are open.
		final WarpTheme theme = theme();
		renderBackdrop(graphics, theme);

		final LootTokenPoolInfo pool = selectedPool();
		if (pool == null) {
			// Before the first sync there is no pool to show. Only the backdrop, the top bar with
			// a loading title, and the centred loading line are drawn.
			renderTopBar(graphics, Component.m_237115_("gui.fantasyweapons.loot_token.header"),
					Component.m_237115_("gui.fantasyweapons.loot_token.loading"));
			// No pools until the first sync arrives; show a loading line.
			WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.loading"),
					canvas.width * 0.5F, canvas.height * 0.5F, 1.0F, WarpDraw.argb(0xFFFFFF, 0.7F), true, 0.0F);
			return;
		}
		renderHero(graphics, pool, theme);
		renderRail(graphics);
		renderCard(graphics, pool, theme);
		renderTopBar(graphics, Component.m_237115_("gui.fantasyweapons.loot_token.header"), pool.title());
		renderWarehouseButton(graphics);
		renderPullButtons(graphics, theme);

		if (warehouseOpen) {
			renderWarehouse(graphics);
		}
		if (modal != Modal.NONE) {
			renderModal(graphics, pool);
		}
	}

	// ---- backdrop: the night stage -----------------------------------------

	void renderBackdrop(final GuiGraphics graphics, final WarpTheme theme) {
		// The screen* edges cover the whole window, which can reach past the design width and
		// height. The gradients fill those edges, while the glows are placed by design width and
		// height.
		final float l = canvas.screenLeft, t = canvas.screenTop;
		final float r = canvas.screenRight, b = canvas.screenBottom;
		final float w = canvas.width, h = canvas.height;
		// A slow phase shared by the three drifting glows, each of which scales it by its own
		// rate.
		final float drift = time * 0.01F;

		// Corner gradient: dark top, mid-tinted top right, deep floor.
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		p.quad(l, t, theme.dark(), 1.0F,
				r, t, WarpDraw.mix(theme.dark(), theme.mid(), 0.30F), 1.0F,
				r, b, theme.deep(), 1.0F,
				l, b, theme.deep(), 1.0F);

		// Light sources, some drifting on sine waves.
		p.glow(w * 0.20F + Mth.m_14031_(drift) * 18.0F, h * 0.16F, 250.0F, theme.mid(), 0.55F);
		p.glow(w * 0.74F, h * 0.40F + Mth.m_14089_(drift * 0.8F) * 14.0F, 290.0F, theme.accent(), 0.20F);
		p.glow(w * 0.40F + Mth.m_14089_(drift * 0.6F) * 22.0F, h * 1.04F, 250.0F,
				WarpDraw.mix(theme.mid(), 0xE7893A, 0.55F), 0.22F);
		p.glow(w * 0.97F, h * 0.02F, 210.0F, theme.light(), 0.12F);
		p.glow(w * 0.04F, h * 0.82F, 190.0F, theme.deep(), 0.65F);

		// Vignette as translucent black bands.
		p.rectH(l, t, 190.0F, b, 0x000000, 0.36F, 0x000000, 0.0F);
		p.quad(l, b - 100.0F, 0x000000, 0.0F, r, b - 100.0F, 0x000000, 0.0F,
				r, b, 0x000000, 0.55F, l, b, 0x000000, 0.55F);
		p.quad(l, t, 0x000000, 0.40F, r, t, 0x000000, 0.40F,
				r, t + 60.0F, 0x000000, 0.0F, l, t + 60.0F, 0x000000, 0.0F);
		WarpDraw.end(p);

		// Stars spread over the full screen.
		p = WarpDraw.paint(graphics, canvas, true);
		// 48 stars placed by WarpDraw.hash of fixed seeds, so their positions stay the same from
		// frame to frame. y stops at 85% of the screen height, and each star twinkles at its own
		// rate between 0.03 and 0.09, with its phase offset by its index.
		for (int i = 0; i < 48; i++) {
			final float x = l + WarpDraw.hash(i * 3 + 1) * (r - l);
			final float y = t + WarpDraw.hash(i * 3 + 2) * (b - t) * 0.85F;
			final float twinkle = 0.5F + 0.5F * Mth.m_14031_(time * (0.03F + WarpDraw.hash(i * 3 + 3) * 0.06F) + i);
			final float size = 0.45F + WarpDraw.hash(i + 97) * 0.7F;
			p.disc(x, y, size, theme.light(), 0.08F + 0.26F * twinkle);
		}
		WarpDraw.end(p);
	}

	// ---- top bar ---------------------------------------------------------

	void renderTopBar(final GuiGraphics graphics, final Component label, final Component title) {
		final float w = canvas.width;

		HudPainter p = WarpDraw.paint(graphics, canvas, false);

		// Small icon mark: ivory diamond etched with a 4-point star.
		p.diamondOutline(21.0F, 19.0F, 8.5F, 0.0, 1.3F, 0xF2D48A, 0.95F);
		WarpDraw.sparkle(p, 21.0F, 19.0F, 6.0F, 0.0, 0xFFF1C9, 0.95F);

		// Token pill.
		final String amount = Integer.toString(Math.max(0, tokenCount));
		// The pill widens with the digits; 50 units cover the token icon and the plus button
		// around the number.
		final float pillW = 50.0F + font.m_92895_(amount);
		// The pill is right-aligned 40 units from the edge, leaving room for the close button at w
		// − 21.
		final float px0 = w - 40.0F - pillW;
		final float pillH = 17.0F;
		final float py0 = 10.0F;
		WarpDraw.roundedRect(p, px0, py0, px0 + pillW, py0 + pillH, pillH * 0.5F, GLASS, 0.5F);
		WarpDraw.roundedOutline(p, px0, py0, px0 + pillW, py0 + pillH, pillH * 0.5F, 1.0F, 0xFFFFFF, 0.2F);

		// Plus button: top-ups are refused here.
		final float hover = buttons.hover("topup");
		p.disc(px0 + pillW - 9.5F, py0 + pillH * 0.5F, 6.2F, 0xFFFFFF, 0.08F + 0.20F * hover);
		p.circle(px0 + pillW - 9.5F, py0 + pillH * 0.5F, 6.2F, 1.0F, 0xFFFFFF, 0.75F);
		WarpDraw.plus(p, px0 + pillW - 9.5F, py0 + pillH * 0.5F, 3.0F, 1.2F, 0xFFFFFF, 0.95F);

		// Close button.
		final float closeHover = buttons.hover("close");
		p.disc(w - 21.0F, 18.5F, 9.0F, 0xFFFFFF, 0.06F + 0.16F * closeHover);
		p.circle(w - 21.0F, 18.5F, 9.0F, 1.1F, 0xFFFFFF, 0.55F + 0.40F * closeHover);
		WarpDraw.cross(p, w - 21.0F, 18.5F, 3.8F, 1.3F, 0xFFFFFF, 0.95F);
		WarpDraw.end(p);

		WarpDraw.item(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), px0 + 10.0F, py0 + pillH * 0.5F, 14.0F, 0.0F);
		WarpDraw.text(graphics, font, Component.m_237113_(amount), px0 + 21.0F, py0 + 4.5F, 1.0F, 0xFFFFFFFF, false, 0.0F);

		WarpDraw.text(graphics, font, label, 36.0F, 8.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.62F), false, 0.0F);
		// The title is trimmed to end 60 units before the pill, so long pool names cannot run
		// under it.
		WarpDraw.bold(graphics, font,
				WarpDraw.fit(font, WarpDraw.plain(title), px0 - 60.0F, 1.0F), 36.0F, 17.5F, 1.0F, 0xFFFFFFFF, true, 0.0F);

		// The plus hit box covers only the right end of the pill. Clicking it shows a refusal
		// toast and plays a sound, and nothing is sent.
		buttons.add("topup", px0 + pillW - 17.5F, py0 - 2.0F, px0 + pillW - 1.5F, py0 + pillH + 2.0F, () -> {
			showToast(Component.m_237115_("gui.fantasyweapons.loot_token.top_up_refused"), false);
			sound(SoundEvents.f_12507_, 0.6F, 1.15F);
		}, List.of(Component.m_237115_("gui.fantasyweapons.loot_token.top_up")));
		buttons.add("close", w - 31.0F, 8.5F, w - 11.0F, 28.5F, host::close);
	}

	// ---- vertical pool rail ----------------------------------------------

	private void renderRail(final GuiGraphics graphics) {
		// The thumbs are clipped to the rail's window, from y 40 to railBottom, with a few units
		// of margin. The scroll bar is drawn after the thumb loop.
		final float viewTop = 40.0F;
		final float viewBottom = railBottom();
		canvas.scissor(graphics, RAIL_X - 8.0F, viewTop, RAIL_X + THUMB_W + 10.0F, viewBottom + 4.0F);

		for (int i = 0; i < pools.size(); i++) {
			final float y = thumbY(i);
			// Thumbs wholly outside the window and its margin are skipped, so they neither draw
			// nor register a region.
			if (y + THUMB_H < viewTop - 2.0F || y > viewBottom + 8.0F) {
				continue; // cull off-rail thumbs before they eat buttons and draw calls
			}
			renderThumb(graphics, pools.get(i), y);
			// Under the first thumb when more pools follow. The count excludes that first pool, so
			// 4 pools show 3. The 14-unit extra gap in thumbY leaves room for this label.
			if (i == 0 && pools.size() > 1) {
				// Section label and a thin fade line between the permanent
				// pool and the directionals.
				final float dy = y + THUMB_H + 9.0F;
				final HudPainter p = WarpDraw.paint(graphics, canvas, false);
				p.rectH(RAIL_X, dy, RAIL_X + THUMB_W, dy + 0.8F, 0xFFFFFF, 0.30F, 0xFFFFFF, 0.0F);
				WarpDraw.end(p);
				WarpDraw.text(graphics, font,
						Component.m_237110_("gui.fantasyweapons.loot_token.directional_count", pools.size() - 1),
						RAIL_X + 1.0F, dy + 3.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.55F), false, 0.0F);
			}
		}
		graphics.m_280618_();

		// Scroll thumb.
		final float max = maxRailScroll();
		// The bar appears only when there is at least half a unit to scroll.
		if (max > 0.5F) {
			final HudPainter p = WarpDraw.paint(graphics, canvas, false);
			final float trackTop = RAIL_TOP;
			final float trackH = viewBottom - RAIL_TOP;
			// The thumb height is track × track / (track + max), with a floor of 18. A track of
			// 200 and max of 100 give 133.3, and railScroll / max places it along the remaining
			// track.
			final float thumbH = Math.max(18.0F, trackH * trackH / (trackH + max));
			final float thumbY = trackTop + (trackH - thumbH) * Mth.m_14036_(railScroll / max, 0.0F, 1.0F);
			p.rect(RAIL_X + THUMB_W + 6.0F, trackTop, RAIL_X + THUMB_W + 7.2F, trackTop + trackH, 0xFFFFFF, 0.1F);
			p.rect(RAIL_X + THUMB_W + 5.7F, thumbY, RAIL_X + THUMB_W + 7.5F, thumbY + thumbH, 0xFFFFFF, 0.6F);
			WarpDraw.end(p);
		}
	}

	/**
	 * Draws one pool thumbnail at rail-space y and registers its click region under the key
	 * "pool:" plus the pool id. The region's callback is selectPool.
	 */
	private void renderThumb(final GuiGraphics graphics, final LootTokenPoolInfo pool, final float y) {
		final String id = "pool:" + pool.id();
		final boolean selected = pool.id().equals(selectedPoolId);
		final float hover = buttons.hover(id);
		final WarpTheme theme = themeFor(pool);
		// Inactive thumbs recede toward the edge; the active one slides out.
		final float x0 = RAIL_X + (selected ? 0.0F : 5.0F);
		final float x1 = RAIL_X + THUMB_W;
		final float y1 = y + THUMB_H;

		// The art the thumb previews: the first featured item, or the pool icon.
		final ItemStack art = pool.featuredItems().isEmpty()
				? pool.icon() : pool.featuredItems().get(0);

		// Card body in the pool's two tones; the selected thumb gets a shadow.
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		if (selected) {
			WarpDraw.shadow(p, x0, y, x1, y1, 4.0F, 5.0F, 0.4F);
		}
		WarpDraw.roundedRect(p, x0, y, x1, y1, 3.0F, 3.0F, 3.0F, 3.0F,
				theme.mid(), 1.0F, theme.dark(), 1.0F);
		// A sheen sweep across the top.
		p.tri(x0 + 20.0F, y, theme.light(), 0.12F, x0 + 44.0F, y, theme.light(), 0.0F, x0 + 6.0F, y1, theme.light(), 0.0F);
		WarpDraw.end(p);

		// Accent glow behind the art.
		p = WarpDraw.paint(graphics, canvas, true);
		p.glow(x1 - 22.0F, y + THUMB_H * 0.5F, 34.0F, theme.accent(), 0.5F);
		WarpDraw.end(p);

		// The art is clipped to the thumb.
		canvas.scissor(graphics, x0, y, x1, y1);
		// The normal pool shows an emblem with up to two of its featured items. Other pools show
		// their art at size 52.
		if (pool.isNormalPool()) {
			final float sx = x1 - 26.0F;
			final float sy = y + THUMB_H * 0.5F;
			p = WarpDraw.paint(graphics, canvas, true);
			p.circle(sx, sy, 17.0F, 0.9F, theme.light(), 0.6F);
			p.star(sx, sy, 4, 22.0F, 3.2F, 0.0, theme.light(), 0.85F);
			p.star(sx, sy, 8, 12.0F, 4.0F, time * 0.004, theme.accent(), 0.4F);
			p.glow(sx, sy, 7.0F, 0xFFFFFF, 0.9F);
			WarpDraw.end(p);
			// The permanent pool shows two of its featured items.
			final List<ItemStack> showcase = pool.featuredItems();
			for (int i = 0; i < Math.min(2, showcase.size()); i++) {
				WarpDraw.item(graphics, showcase.get(i),
						sx - 22.0F + i * 44.0F, sy + 6.0F - i * 12.0F, 22.0F, i * 20.0F);
			}
		} else {
			WarpDraw.item(graphics, art, x1 - 22.0F, y + THUMB_H * 0.58F, 52.0F, 0.0F);
		}
		graphics.m_280618_();

		p = WarpDraw.paint(graphics, canvas, false);
		p.rectH(x0, y, x0 + 60.0F, y1, 0x000000, 0.45F, 0x000000, 0.0F);
		// Unselected thumbs get a black veil at 0.42 alpha, which thins to 0.18 at full hover.
		final float veil = selected ? 0.0F : 0.42F - 0.24F * hover;
		WarpDraw.roundedRect(p, x0, y, x1, y1, 3.0F, 0x000000, veil);

		if (selected) {
			// A frame drawn just outside the thumb, and a chevron pointing
			// at the card.
			WarpDraw.roundedOutline(p, x0 - 1.2F, y - 1.2F, x1 + 1.2F, y1 + 1.2F, 4.0F, 1.4F, 0xFFFFFF, 0.95F);
			p.tri(x1 + 3.0F, y + THUMB_H * 0.5F - 4.0F, 0xFFFFFF, 0.9F,
					x1 + 7.0F, y + THUMB_H * 0.5F, 0xFFFFFF, 0.9F,
					x1 + 3.0F, y + THUMB_H * 0.5F + 4.0F, 0xFFFFFF, 0.9F);
		} else {
			WarpDraw.roundedOutline(p, x0, y, x1, y1, 3.0F, 1.0F, 0xFFFFFF, 0.14F + 0.30F * hover);
		}
		WarpDraw.end(p);

		// Two-line caption: the pool's kind, then its name.
		final Component tag = Component.m_237115_(pool.isNormalPool()
				? "gui.fantasyweapons.loot_token.permanent"
				: "gui.fantasyweapons.loot_token.focus_short");
		WarpDraw.text(graphics, font, tag, x0 + 5.0F, y + 5.0F, 0.75F,
				WarpDraw.argb(theme.light(), selected ? 0.95F : 0.7F), true, 100.0F);
		WarpDraw.text(graphics, font,
				WarpDraw.fit(font, WarpDraw.plain(pool.title()), x1 - x0 - 10.0F, 0.75F),
				x0 + 5.0F, y1 - 11.0F, 0.75F, WarpDraw.argb(0xFFFFFF, selected ? 1.0F : 0.78F), true, 100.0F);

		// Register only the part of the thumb inside the rail.
		final float viewBottom = railBottom();
		// The region is clipped to the rail window, so a half-scrolled thumb is clickable only
		// where it shows. A thumb spanning 30..76 registers from 40, which is RAIL_TOP − 6.
		if (y1 > RAIL_TOP - 6.0F && y < viewBottom + 4.0F) {
			buttons.add(id, x0, Math.max(y, RAIL_TOP - 6.0F), x1, Math.min(y1, viewBottom + 4.0F),
					() -> selectPool(pool));
		}
	}

	private float thumbY(final int index) {
		// An extra gap separates the permanent warp from the directionals.
		return RAIL_TOP + index * (THUMB_H + THUMB_GAP) + (index >= 1 ? 14.0F : 0.0F) - railScroll;
	}

	private float railBottom() {
		// The rail stops 72 units above the canvas bottom, which leaves room for the warehouse
		// button.
		return canvas.height - 72.0F;
	}

	private float maxRailScroll() {
		if (pools.isEmpty()) {
			return 0.0F;
		}
		// Content height is n thumbs with gaps, plus the 14-unit section gap when n > 1, minus the
		// trailing gap. For example, 5 pools give 5 × 54 + 14 − 8 = 276.
		final float content = pools.size() * (THUMB_H + THUMB_GAP)
				+ (pools.size() > 1 ? 14.0F : 0.0F) - THUMB_GAP;
		// The scroll range is whatever the content exceeds the window (railBottom − RAIL_TOP) by,
		// and 0 when it fits.
		return Math.max(0.0F, content - (railBottom() - RAIL_TOP));
	}

	private void clampRail() {
		this.railTarget = Mth.m_14036_(railTarget, 0.0F, maxRailScroll());
	}

	// ---- pool card (left) -------------------------------------------------

	/** Grows with the canvas width. */
	private float cardWidth() {
		// 182 at a 640-wide canvas, plus 15% of any extra width, so 800 gives 206. A canvas
		// narrower than 640 shrinks it.
		return 182.0F + (canvas.width - 640.0F) * 0.15F;
	}

	private float cardRight() {
		return CARD_X + cardWidth();
	}

	private void renderCard(final GuiGraphics graphics, final LootTokenPoolInfo pool, final WarpTheme theme) {
		final float x0 = CARD_X;
		final float y0 = CARD_Y;
		final float x1 = cardRight();
		final float y1 = canvas.height - 42.0F;
		final float pad = 13.0F;
		final float innerW = x1 - x0 - pad * 2.0F;
		// intro eases over 9 units from bannerAt. drop slides the text in from 8 units left, and
		// tint raises its alpha from 0.25 to 1.
		final float intro = WarpDraw.easeOut((time - bannerAt) / 9.0F);
		final float drop = (1.0F - intro) * -8.0F;
		final float tint = 0.25F + 0.75F * intro;
		// The whole card area is registered as a block, so clicks on its blank parts do not count
		// as hits elsewhere.
		buttons.block("card", x0, y0, x1, y1);

		// One ivory panel with a print-tinted left rule.
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.shadow(p, x0, y0, x1, y1, 6.0F, 9.0F, 0.42F);
		WarpDraw.roundedRect(p, x0, y0, x1, y1, 2.0F, 20.0F, 2.0F, 2.0F,
				0xFBFBFA, 0.94F, WarpDraw.mix(0xF1F3F4, theme.light(), 0.4F), 0.94F);
		// Faint typographer shapes only — guides, not motifs.
		p.star(x1 - 30.0F, y1 - 62.0F, 4, 46.0F, 9.0F, 0.0, theme.mid(), 0.06F);
		p.circle(x1 - 30.0F, y1 - 62.0F, 30.0F, 1.2F, theme.mid(), 0.07F);
		p.rect(x0, y0 + 30.0F, x0 + 3.2F, y0 + 52.0F, WarpDraw.mix(theme.dark(), INK, 0.4F), 1.0F);

		// Kind tag.
		final Component tag = Component.m_237115_(pool.isNormalPool()
				? "gui.fantasyweapons.loot_token.pool.normal_type"
				: "gui.fantasyweapons.loot_token.pool.directional_type");
		final float tagLeft = x0 - 6.0F;
		WarpDraw.roundedRect(p, tagLeft, y0 + 10.0F, tagLeft + WarpDraw.width(font, tag, 0.75F) + 14.0F, y0 + 22.0F,
				6.0F, WarpDraw.mix(theme.dark(), 0x34494F, 0.5F), 1.0F);
		WarpDraw.end(p);
		WarpDraw.text(graphics, font, tag, x0 + 1.0F, y0 + 12.5F, 0.75F, 0xFFF4F6F6, false, 0.0F);

		// Title — oversized type carries the panel.
		final Component title = WarpDraw.plain(pool.title());
		// Scale 2 if the title fits the inner width at 2, otherwise 1.5, with fit trimming any
		// rest. The y shift of (2 − scale) × 4 moves the smaller title down 2 units.
		final float titleScale = WarpDraw.width(font, title, 2.0F) <= innerW ? 2.0F : 1.5F;
		WarpDraw.bold(graphics, font, WarpDraw.fit(font, title, innerW, titleScale),
				x0 + pad + drop, y0 + 32.0F + (2.0F - titleScale) * 4.0F, titleScale, WarpDraw.argb(INK, tint), false, 0.0F);

		// Countdown to the next Monday reset.
		float y = y0 + 58.0F;
		// The normal pool shows an always-open label instead of a weekly countdown.
		final Component countdown = pool.isNormalPool()
				? Component.m_237115_("gui.fantasyweapons.loot_token.always_open")
				: countdown();
		p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.clock(p, x0 + pad + 4.5F + drop, y + 3.5F, 4.4F, ORANGE, tint);
		WarpDraw.end(p);
		WarpDraw.text(graphics, font, countdown, x0 + pad + 12.0F + drop, y, 1.0F, WarpDraw.argb(ORANGE, tint), false, 0.0F);

		// Hovering the countdown explains it.
		if (!pool.isNormalPool()) {
			// The region's action is empty; it exists only to carry the two-line explanatory
			// tooltip.
			buttons.add("timer", x0 + pad - 3.0F, y - 2.0F,
					x0 + pad + 15.0F + WarpDraw.width(font, countdown, 1.0F), y + 10.0F, () -> { },
					List.of(Component.m_237115_("gui.fantasyweapons.loot_token.countdown_tooltip_1"),
							Component.m_237115_("gui.fantasyweapons.loot_token.countdown_tooltip_2")
									.m_130938_(style -> style.m_178520_(0x9AA3AD))));
		}
		y += 16.0F;

		// A short rule list.
		final int lede = WarpDraw.argb(0x4B535C, tint);
		// paragraph's result is added to y, so each block stacks under the one before, with 3 and
		// then 6 units of spacing.
		y += WarpDraw.paragraph(graphics, font,
				Component.m_237110_("gui.fantasyweapons.loot_token.rule_pity", highlight("180")),
				x0 + pad + drop, y, innerW, 1.0F, 11.0F, lede, 3, false, 0.0F) + 3.0F;
		y += WarpDraw.paragraph(graphics, font, pool.isNormalPool()
						? Component.m_237115_("gui.fantasyweapons.loot_token.rule_shared")
						: Component.m_237110_("gui.fantasyweapons.loot_token.rule_focus", highlight("50%")),
				x0 + pad + drop, y, innerW, 1.0F, 11.0F, lede, 3, false, 0.0F) + 6.0F;

		// Pity: label · count · bar.
		final float barY = y + 10.0F;
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.pity_progress"),
				x0 + pad, y, 0.75F, WarpDraw.argb(INK_MUTED, 1.0F), false, 0.0F);
		WarpDraw.right(graphics, font, Component.m_237113_(pity + " / 180"), x1 - pad, y, 0.75F, WarpDraw.argb(ORANGE, 1.0F), false, 0.0F);
		p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x0 + pad, barY, x1 - pad, barY + 3.0F, 1.5F, 0xD5DADF, 1.0F);
		// Nothing is drawn for zero pity, which avoids a zero-width rounded rect.
		final float fill = Mth.m_14036_(pity / 180.0F, 0.0F, 1.0F);
		if (fill > 0.0F) {
			WarpDraw.roundedRect(p, x0 + pad, barY, x0 + pad + innerW * fill, barY + 3.0F, 1.5F, ORANGE, 1.0F);
		}
		WarpDraw.end(p);

		// Self-cycling capsules under the shelf.
		final float capY = Math.max(barY + 24.0F, y1 - 120.0F);
		renderCapsules(graphics, pool, x0 + pad, capY, innerW, Math.min(78.0F, y1 - 34.0F - capY));

		// Two light buttons anchor the card.
		final float by = y1 - 26.0F;
		// The two buttons split the inner width with an 8-unit gap, so 156 inner gives 74 each.
		final float half = (innerW - 8.0F) * 0.5F;
		lightButton(graphics, "details", x0 + pad, by, x0 + pad + half, by + 18.0F,
				Component.m_237115_("gui.fantasyweapons.loot_token.view_details"), theme, () -> openModal(Modal.RULES));
		lightButton(graphics, "rates", x1 - pad - half, by, x1 - pad, by + 18.0F,
				Component.m_237115_("gui.fantasyweapons.loot_token.view_rates"), theme, () -> openModal(Modal.RATES));
	}

	/**
	 * Draws a row of item capsules, each with a hover region. A directional pool with two or more
	 * featured items shows up to four of them fixed. Otherwise the normal pool's showcase is
	 * shown, minus this pool's first featured item, three at a time and rotating.
	 */
	private void renderCapsules(final GuiGraphics graphics, final LootTokenPoolInfo pool,
								final float x, final float y, final float width, final float height) {
		final List<ItemStack> items;
		final Component label;
		boolean rolling = false;
		if (!pool.isNormalPool() && pool.featuredItems().size() > 1) {
			items = pool.featuredItems().subList(0, Math.min(4, pool.featuredItems().size()));
			label = Component.m_237115_("gui.fantasyweapons.loot_token.capsules_featured");
		} else {
			// Cycle the permanent pool's showcase, minus the featured item.
			List<ItemStack> shelf = new ArrayList<>(showcase());
			if (!pool.isNormalPool() && !pool.featuredItems().isEmpty()) {
				final Item featured = pool.featuredItems().get(0).m_41720_();
				shelf.removeIf(stack -> stack.m_41720_() == featured);
			}
			// If filtering leaves no items, nothing is drawn, not even the label.
			if (shelf.isEmpty()) {
				return;
			}
			// Moves one step every 70 time units. At time 150 the cycle is 2, so a shelf of 5
			// shows indices 2, 3 and 4, and at time 210 it shows 3, 4 and 0.
			final int cycle = (int) (time / 70.0F);
			items = new ArrayList<>();
			for (int i = 0; i < Math.min(3, shelf.size()); i++) {
				items.add(shelf.get(Math.floorMod(cycle + i, shelf.size())));
			}
			// A shelf of three or fewer never changes, so it skips the pop-in.
			rolling = shelf.size() > 3;
			label = Component.m_237115_(pool.isNormalPool()
					? "gui.fantasyweapons.loot_token.capsules_all"
					: "gui.fantasyweapons.loot_token.capsules_others");
		}

		WarpDraw.text(graphics, font, label, x, y - 12.0F, 0.75F, WarpDraw.argb(INK_MUTED, 1.0F), false, 0.0F);

		final int n = items.size();
		final float gap = 7.0F;
		// Each capsule is at most 46 wide. Four capsules in 160 units give (160 − 21) / 4 = 34.75.
		final float size = Math.min(46.0F, (width - gap * (n - 1)) / n);
		// Each cycled capsule rises to full size when it enters the shelf.
		final float popIn = rolling ? 0.65F + 0.35F * WarpDraw.easeOutBack((time % 70.0F) / 9.0F) : 1.0F;
		for (int i = 0; i < n; i++) {
			final ItemStack stack = items.get(i);
			final String id = "capsule:" + i;
			final float hover = buttons.hover(id);
			final float cx0 = x + i * (size + gap);
			final float cx1 = cx0 + size;
			final float cy0 = y - hover * 2.0F;
			final float cy1 = cy0 + height;
			final WarpTheme theme = WarpTheme.of(stack);

			HudPainter p = WarpDraw.paint(graphics, canvas, false);
			// Stadium body in the item's theme.
			WarpDraw.shadow(p, cx0, cy0, cx1, cy1, size * 0.5F, 3.0F, 0.25F);
			WarpDraw.roundedRect(p, cx0, cy0, cx1, cy1, size * 0.5F, size * 0.5F, size * 0.5F, size * 0.5F,
					theme.mid(), 1.0F, theme.deep(), 1.0F);
			WarpDraw.end(p);

			// The weapon's light, inside; the weapon stands in the lit half.
			p = WarpDraw.paint(graphics, canvas, true);
			p.glow((cx0 + cx1) * 0.5F, cy0 + height * 0.42F, size * 0.7F, theme.accent(), 0.5F);
			WarpDraw.end(p);
			WarpDraw.item(graphics, stack, (cx0 + cx1) * 0.5F, cy0 + height * 0.42F, size * 0.78F * popIn, 0.0F);

			p = WarpDraw.paint(graphics, canvas, false);
			WarpDraw.starRow(p, 5, (cx0 + cx1) * 0.5F, cy1 - 9.0F, 2.1F, 0.5F,
					WarpTier.of(stack).color, 0.95F);
			// The frame turns orange on hover.
			WarpDraw.roundedOutline(p, cx0, cy0, cx1, cy1, size * 0.5F, 1.1F,
					hover > 0.01F ? WarpDraw.mix(0xFFFFFF, ORANGE, hover) : 0xFFFFFF, 0.75F + 0.25F * hover);
			WarpDraw.end(p);
			// The action is empty; the region exists so the hovered item can be shown as a
			// tooltip.
			buttons.add(id, cx0, cy0, cx1, cy1, () -> { });
			if (buttons.hot(id)) {
				hoveredStack = stack;
			}
		}
	}

	/**
	 * The first normal pool's featured list, or an empty list when no pool is normal.
	 */
	private List<ItemStack> showcase() {
		for (LootTokenPoolInfo pool : pools) {
			if (pool.isNormalPool()) {
				return pool.featuredItems();
			}
		}
		return List.of();
	}

	private Component countdown() {
		// Next Monday 04:00 local time, strictly after now.
		final LocalDateTime now = LocalDateTime.now();
		// nextOrSame keeps today if it is Monday. The check below then pushes a Monday already
		// past 04:00 to the following week.
		LocalDateTime kickoff = now.toLocalDate().atTime(4, 0).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
		if (!kickoff.isAfter(now)) {
			kickoff = kickoff.plusWeeks(1);
		}
		final Duration left = Duration.between(now, kickoff);
		// With under a day left only hours are shown, with a minimum of 1 so the last hour does
		// not read 0. Two days, 5 hours and 40 minutes shows days 2 and hours 5.
		if (left.toDays() == 0L) {
			return Component.m_237110_("gui.fantasyweapons.loot_token.countdown_hours", Math.max(1, left.toHoursPart()));
		}
		return Component.m_237110_("gui.fantasyweapons.loot_token.countdown", left.toDays(), left.toHoursPart());
	}

	static MutableComponent highlight(final String value) {
		// Wraps a literal value in the ORANGE palette colour for use as an argument inside card
		// text.
		return Component.m_237113_(value).m_130938_(style -> style.m_131148_(TextColor.m_131266_(ORANGE)));
	}

	/** The card's light secondary button. */
	void lightButton(final GuiGraphics graphics, final String id, final float x0, final float y0, final float x1, final float y1,
					 final Component label, final WarpTheme theme, final Runnable action) {
		// Hover blends the fill toward white and the outline toward the theme's mid tone. The pill
		// radius is half the height.
		final float hover = buttons.hover(id);
		final float radius = (y1 - y0) * 0.5F;
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x0, y0, x1, y1, radius, radius, radius, radius,
				WarpDraw.mix(0xEDEFF0, 0xFFFFFF, hover), 1.0F, WarpDraw.mix(0xE1E4E7, 0xF7F8F8, hover), 1.0F);
		WarpDraw.roundedOutline(p, x0, y0, x1, y1, radius, 1.0F, WarpDraw.mix(0xB9C0C7, theme.mid(), hover), 0.9F);
		WarpDraw.end(p);
		WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, x1 - x0 - 8.0F, 1.0F),
				(x0 + x1) * 0.5F, (y0 + y1) * 0.5F - 3.5F, 1.0F, WarpDraw.argb(INK, 1.0F), false, 0.0F);
		buttons.add(id, x0, y0, x1, y1, action);
	}

	// ---- hero subject -----------------------------------------------------

	private void renderHero(final GuiGraphics graphics, final LootTokenPoolInfo pool, final WarpTheme theme) {
		final float w = canvas.width;
		final float h = canvas.height;
		// Centered on the right the card does not occupy.
		final float heroLeft = CARD_X + cardWidth();
		// The hero centre is halfway across the space right of the card, plus 6, plus parallax. At
		// width 640 the card ends at 294, so ax is 473 before parallax.
		final float ax = heroLeft + (w - heroLeft) * 0.5F + 6.0F + parallaxX;
		final float ay = h * 0.45F + parallaxY;
		final float intro = WarpDraw.easeOut((time - bannerAt) / 12.0F);
		// lift starts at 34 and falls to 0 as intro completes, sliding the items in from the
		// right.
		final float lift = (1.0F - intro) * 34.0F;

		// Light: a bloom behind the subject, then rotating rays in the
		// theme's accent; everything fades in with a fresh banner.
		HudPainter p = WarpDraw.paint(graphics, canvas, true);
		p.glow(ax, ay, 200.0F, theme.accent(), 0.08F + 0.24F * intro);
		p.glow(ax, ay, 96.0F, theme.light(), 0.20F * intro);
		final double spin = time * 0.0025;
		// Twelve rays turn with time, and every third one is wider, with a half-angle of 0.085
		// against 0.05 radians.
		for (int i = 0; i < 12; i++) {
			final double rayAngle = spin + i * Math.PI * 2.0 / 12.0;
			final double half = i % 3 == 0 ? 0.085 : 0.05;
			final float reach = 310.0F;
			p.tri(ax, ay, theme.light(), 0.075F * intro,
					ax + (float) Math.cos(rayAngle - half) * reach, ay + (float) Math.sin(rayAngle - half) * reach, theme.accent(), 0.0F,
					ax + (float) Math.cos(rayAngle + half) * reach, ay + (float) Math.sin(rayAngle + half) * reach, theme.accent(), 0.0F);
		}
		// Outer ring with a broken dashed band.
		final float ring = 124.0F;
		p.circle(ax, ay, ring, 1.0F, theme.light(), 0.24F * intro);
		p.circle(ax, ay, ring + 9.0F, 0.6F, theme.light(), 0.1F * intro);
		// Only even slots are drawn, so 18 dashes fill half of 36 positions and leave gaps between
		// them.
		for (int i = 0; i < 36; i += 2) {
			final double dash = -time * 0.004 + i * Math.PI * 2.0 / 36.0;
			p.ring(ax, ay, ring - 13.0F, 1.5F, dash, dash + 0.12217304763960306, theme.accent(), 0.22F * intro);
		}
		// Four sparkles orbit the ring.
		for (int i = 0; i < 4; i++) {
			final double mote = time * 0.006 + i * Math.PI / 2.0;
			WarpDraw.sparkle(p, ax + (float) Math.cos(mote) * ring, ay + (float) Math.sin(mote) * ring,
					6.0F, 0.0, theme.light(), 0.8F * intro);
		}
		// Rising motes across a 320-wide band.
		for (int i = 0; i < 30; i++) {
			final float speed = 0.22F + WarpDraw.hash(i * 5 + 1) * 0.45F;
			final float span = 260.0F;
			final float travel = (time * speed + WarpDraw.hash(i * 5 + 2) * span) % span;
			final float mx = ax + (WarpDraw.hash(i * 5 + 3) - 0.5F) * 320.0F + Mth.m_14031_(time * 0.02F + i) * 8.0F;
			final float my = ay + 130.0F - travel;
			final float alpha = Mth.m_14031_(travel / span * 3.1415927F) * (0.30F + WarpDraw.hash(i * 5 + 4) * 0.45F) * intro;
			if (i % 3 == 0) {
				WarpDraw.sparkle(p, mx, my, 2.5F + WarpDraw.hash(i) * 2.5F, time * 0.02 + i, theme.light(), alpha);
			} else {
				p.diamond(mx, my, 1.3F, 2.6F, time * 0.03 + i, theme.accent(), alpha);
			}
		}
		WarpDraw.end(p);

		final List<ItemStack> featured = pool.featuredItems();
		// The normal pool shows the carousel and a subtitle, and returns before the nameplate.
		if (pool.isNormalPool()) {
			renderCarousel(graphics, pool, ax + lift, ay, intro);
			WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.system_subtitle"),
					ax, h - 96.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.72F * intro), true, 0.0F);
			return;
		}
		if (featured.size() > 1) {
			// Focus pools show a cluster: the featured weapon at the apex,
			// the partners below.
			final float[][] layout = {{0.0F, -66.0F, 62.0F}, {-50.0F, -6.0F, 74.0F}, {50.0F, -6.0F, 74.0F}, {0.0F, 50.0F, 54.0F}};
			for (int i = 0; i < Math.min(4, featured.size()); i++) {
				final float bob = Mth.m_14031_(time * 0.05F + i * 1.3F) * 2.5F;
				final float ox = ax + lift + layout[i][0];
				final float oy = ay + layout[i][1] + bob;
				WarpDraw.item(graphics, featured.get(i), ox, oy, layout[i][2] * (0.9F + 0.1F * intro), i * 20.0F);
				final String id = "hero:" + i;
				// The hit box is 80% of the item's size, centred on it.
				buttons.add(id, ox - layout[i][2] * 0.4F, oy - layout[i][2] * 0.4F, ox + layout[i][2] * 0.4F, oy + layout[i][2] * 0.4F, () -> { });
				if (buttons.hot(id)) {
					hoveredStack = featured.get(i);
				}
			}
		} else if (!featured.isEmpty()) {
			final float bob = Mth.m_14031_(time * 0.055F) * 3.0F;
			WarpDraw.item(graphics, featured.get(0), ax + lift, ay + bob, 152.0F * (0.92F + 0.08F * intro), 0.0F);
		}

		// The nameplate centre has the parallax removed, so it stays still while the items drift.
		renderNameplate(graphics, pool, theme, ax - parallaxX, h - 110.0F, intro);
	}

	/**
	 * Places the normal pool's featured items on a tilted ellipse (radii 134 and 42) that turns
	 * with time, then draws them by depth. The sigil is drawn between the back and front items, so
	 * nearer ones cross it.
	 */
	private void renderCarousel(final GuiGraphics graphics, final LootTokenPoolInfo pool,
								final float ax, final float ay, final float intro) {
		record Orb(int index, float x, float y, float depth, float size) {
		}

		final List<ItemStack> showcase = pool.featuredItems();
		final int n = showcase.size();
		// Painter's sort: far weapons behind, near weapons crossing the sigil.
		final List<Orb> orbs = new ArrayList<>();
		final double carouselSpin = time * 0.011;
		final double tilt = Math.toRadians(-9.0); // the ring leans toward the camera
		for (int i = 0; i < n; i++) {
			final double angle = carouselSpin + i * Math.PI * 2.0 / n;
			final float rx = (float) Math.cos(angle) * 134.0F;
			final float ry = (float) Math.sin(angle) * 42.0F;
			final float x = ax + rx * (float) Math.cos(tilt) - ry * (float) Math.sin(tilt);
			final float y = ay + rx * (float) Math.sin(tilt) + ry * (float) Math.cos(tilt);
			// depth is sin(angle), from −1 at the back to 1 at the front. The size grows from 40
			// at the back to 76 at the front.
			final float depth = (float) Math.sin(angle);
			orbs.add(new Orb(i, x, y, depth, 40.0F + 36.0F * (depth + 1.0F) * 0.5F));
		}
		// Sorted ascending, so the back items are drawn first and the front items on top.
		orbs.sort(Comparator.comparingDouble(Orb::depth));

		boolean orbDrawn = false;
		int layer = 0;
		for (Orb orb : orbs) {
			// The sigil goes in just before the first item with depth of 0 or more.
			if (!orbDrawn && orb.depth() >= 0.0F) {
				renderSigil(graphics, ax, ay, intro);
				orbDrawn = true;
			}
			final float bob = Mth.m_14031_(time * 0.05F + orb.index() * 1.1F) * 2.0F;
			WarpDraw.item(graphics, showcase.get(orb.index()), orb.x(), orb.y() + bob, orb.size() * intro, layer++ * 22.0F);
			// Items with depth −0.2 or less sit behind the sigil and get no hover region.
			if (orb.depth() > -0.2F) {
				final String id = "orb:" + orb.index();
				final float hit = orb.size() * 0.4F;
				buttons.add(id, orb.x() - hit, orb.y() - hit, orb.x() + hit, orb.y() + hit, () -> { });
				if (buttons.hot(id)) {
					hoveredStack = showcase.get(orb.index());
				}
			}
		}
		// When no item is in front, including when there are no items, the sigil is still drawn
		// after them.
		if (!orbDrawn) {
			renderSigil(graphics, ax, ay, intro);
		}
	}

	/** The sigil at the center of the permanent pool's carousel. */
	private void renderSigil(final GuiGraphics graphics, final float ax, final float ay, final float intro) {
		// Uses STANDARD whatever the current blend, so the sigil looks the same on every switch.
		final WarpTheme theme = WarpTheme.STANDARD;
		// Oscillates between 0.7 and 1.0.
		final float pulse = 0.85F + 0.15F * Mth.m_14031_(time * 0.06F);
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		p.disc(ax, ay, 50.0F, theme.deep(), 0.55F * intro);
		WarpDraw.end(p);
		p = WarpDraw.paint(graphics, canvas, true);
		p.glow(ax, ay, 90.0F, theme.accent(), 0.35F * intro * pulse);
		p.circle(ax, ay, 50.0F, 1.3F, theme.light(), 0.7F * intro);
		p.circle(ax, ay, 58.0F, 0.6F, theme.light(), 0.35F * intro);
		// 48 tick marks turning slowly, with every fourth one longer (to 67 instead of 64).
		for (int i = 0; i < 48; i++) {
			final double a = -time * 0.003 + i * Math.PI * 2.0 / 48.0;
			p.radial(ax, ay, a, 61.0F, i % 4 == 0 ? 67.0F : 64.0F, 0.8F, theme.light(), 0.45F * intro);
		}
		p.star(ax, ay, 8, 40.0F, 12.0F, time * 0.004, theme.accent(), 0.35F * intro);
		p.star(ax, ay, 4, 56.0F, 6.5F, 0.0, theme.light(), 0.8F * intro * pulse);
		p.star(ax, ay, 4, 30.0F, 4.5F, Math.PI / 4.0, theme.light(), 0.55F * intro);
		p.glow(ax, ay, 16.0F, 0xFFFFFF, 0.9F * intro);
		p.disc(ax, ay, 3.2F, 0xFFFFFF, intro);
		WarpDraw.end(p);
	}

	/**
	 * Draws nothing for a pool without featured items. The first featured item sets the tier,
	 * stars and lore, and the name shown is the pool title when several items are featured,
	 * otherwise the item's own name.
	 */
	private void renderNameplate(final GuiGraphics graphics, final LootTokenPoolInfo pool, final WarpTheme theme,
								 final float centerX, final float y, final float intro) {
		final List<ItemStack> featured = pool.featuredItems();
		if (featured.isEmpty()) {
			return;
		}
		final ItemStack hero = featured.get(0);
		final WarpTier tier = WarpTier.of(hero);
		final Component name = WarpDraw.plain(featured.size() > 1 ? pool.title() : hero.m_41786_());
		final float nameScale = 1.25F;
		final float nameW = WarpDraw.width(font, name, nameScale);
		// The plate starts 16 units to the right and slides to centerX − 118 as intro completes.
		final float left = centerX - 118.0F + (1.0F - intro) * 16.0F;
		final float tagX = left + 24.0F;
		final float tagX1 = tagX + 30.0F + nameW;

		// Inspect lens.
		final float lensHover = buttons.hover("inspect");
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		p.disc(left + 9.5F, y + 10.0F, 9.5F, GLASS, 0.55F + 0.2F * lensHover);
		p.circle(left + 9.5F, y + 10.0F, 9.5F, 1.0F, 0xFFFFFF, 0.55F + 0.4F * lensHover);
		WarpDraw.magnifier(p, left + 9.5F, y + 10.0F, 5.6F, 0xFFFFFF, 0.95F);

		// Label tag (slanted right edge).
		float[][] slant = WarpDraw.slantPath(tagX, y, tagX1, y + 20.0F, 4.0F);
		WarpDraw.fillPath(p, slant[0], slant[1], 4, y, y + 20.0F, GLASS, 0.62F, GLASS, 0.5F);
		// Accent diamond with a white core.
		p.diamond(tagX + 11.5F, y + 10.0F, 4.4F, 5.6F, 0.0, theme.accent(), 1.0F);
		p.diamond(tagX + 11.5F, y + 10.0F, 1.6F, 2.1F, 0.0, 0xFFFFFF, 0.95F);

		// Star strip + class label plate.
		final float plateL = tagX + 2.0F;
		// The plate width is 9 per star plus 10, so 5 stars give 55.
		final float plateR = plateL + tier.stars * 9.0F + 10.0F;
		slant = WarpDraw.slantPath(plateL, y + 23.0F, plateR, y + 34.0F, 2.5F);
		WarpDraw.fillPath(p, slant[0], slant[1], 4, y + 23.0F, y + 34.0F, GLASS, 0.5F, GLASS, 0.4F);
		WarpDraw.starRow(p, tier.stars, (plateL + plateR) * 0.5F + 1.0F, y + 28.5F, 3.5F, 2.0F, tier.color, 1.0F);
		WarpDraw.end(p);

		WarpDraw.text(graphics, font, name, tagX + 21.0F, y + 5.5F, nameScale, 0xFFFFFFFF, true, 0.0F);
		// The tier's text label is shown only for MYTHIC; other tiers show stars alone.
		if (tier == WarpTier.MYTHIC) {
			WarpDraw.text(graphics, font, Component.m_237115_(tier.labelKey),
					plateR + 5.0F, y + 25.5F, 0.75F, WarpDraw.argb(tier.color, 1.0F), true, 0.0F);
		}

		// A short blurb pulled from the codex lore.
		final Optional<Component> lore = lore(hero);
		lore.ifPresent(text -> WarpDraw.paragraph(graphics, font, text, plateL, y + 41.0F,
				Math.min(250.0F, canvas.width - plateL - 24.0F), 0.75F, 9.0F,
				WarpDraw.argb(0xFFFFFF, 0.7F * intro), 2, true, 0.0F));

		// The lens region's action is empty; hovering it shows the hero item's tooltip.
		buttons.add("inspect", left, y, left + 19.0F, y + 20.0F, () -> { });
		if (buttons.hot("inspect")) {
			hoveredStack = hero;
		}
	}

	// ---- warehouse entrance + pull buttons --------------------------------

	private void renderWarehouseButton(final GuiGraphics graphics) {
		final float wx = 18.0F + 13.0F;
		final float wy = canvas.height - 38.0F;
		final float hover = buttons.hover("warehouse");

		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		p.disc(wx, wy, 15.0F, GLASS, 0.5F + 0.15F * hover);
		p.circle(wx, wy, 15.0F, 1.2F, 0xFFFFFF, 0.5F + 0.45F * hover);
		// A faint outer ring.
		p.circle(wx, wy, 18.5F, 0.6F, 0xFFFFFF, 0.12F + 0.2F * hover);
		// Counts above 99 are shown as "99+", which keeps the badge small.
		final String badge = warehouse.size() > 99 ? "99+" : Integer.toString(warehouse.size());
		// The badge radius fits the text at 0.75 scale, with a minimum of 5.5.
		final float badgeR = Math.max(5.5F, font.m_92895_(badge) * 0.75F * 0.5F + 3.0F);
		if (warehouse.size() > 0) {
			p.disc(wx + 11.5F, wy - 11.5F, badgeR, RED, 1.0F);
		}
		WarpDraw.end(p);

		WarpDraw.item(graphics, new ItemStack(Items.f_42108_), wx, wy, 17.0F, 0.0F);
		if (warehouse.size() > 0) {
			WarpDraw.centered(graphics, font, Component.m_237113_(badge), wx + 11.5F, wy - 14.0F, 0.75F, 0xFFFFFFFF, false, 50.0F);
		}
		WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse"),
				wx, wy + 19.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.88F), true, 0.0F);
		// A short numeric id derived from the player UUID by uid().
		WarpDraw.text(graphics, font, Component.m_237113_("UID:" + uid()), 12.0F, canvas.height - 8.0F,
				0.75F, WarpDraw.argb(0xFFFFFF, 0.42F), false, 0.0F);

		// The hit box reaches 26 units below the centre, so clicking the caption also opens the
		// warehouse.
		buttons.add("warehouse", wx - 17.0F, wy - 17.0F, wx + 17.0F, wy + 26.0F, this::openWarehouse,
				List.of(Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_tooltip")));
	}

	private void renderPullButtons(final GuiGraphics graphics, final WarpTheme theme) {
		final float w = 124.0F;
		final float gap = 10.0F;
		final float right = canvas.width - 18.0F;
		final float y = canvas.height - 42.0F;
		// The ten-pull sits flush right, and the single pull sits to its left with a 10-unit gap.
		pullButton(graphics, "pull10", right - w, y, w, 10, theme);
		pullButton(graphics, "pull1", right - w * 2.0F - gap, y, w, 1, theme);
	}

	/** Summon button: token count on the left, label on the right. */
	private void pullButton(final GuiGraphics graphics, final String id, final float x, final float y,
							final float width, final int count, final WarpTheme theme) {
		// affordable only changes colours. Clicks still reach requestLoot, which answers with the
		// not-enough-tokens toast. gated zeroes hover and halves the label alpha while a pull is
		// outstanding.
		final boolean affordable = tokenCount >= count;
		final boolean gated = awaitingLoot;
		final float hover = buttons.hover(id) * (gated ? 0.0F : 1.0F);
		final float height = 24.0F;
		final float rise = hover * 1.2F;
		final float top = y - rise;
		final float bottom = top + height;
		final float radius = height * 0.5F;

		final int topColor = affordable ? WarpDraw.mix(0xF3F3F1, 0xFFFFFF, hover) : 0xC4C9CE;
		final int bottomColor = affordable ? WarpDraw.mix(0xE3E5E6, 0xF6F7F7, hover) : 0xAEB4BA;

		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.shadow(p, x, top, x + width, bottom, radius, 5.0F, 0.35F);
		WarpDraw.roundedRect(p, x, top, x + width, bottom, radius, radius, radius, radius, topColor, 0.97F, bottomColor, 0.97F);
		WarpDraw.roundedOutline(p, x, top, x + width, bottom, radius, 1.1F,
				hover > 0.01F ? theme.accent() : 0xFFFFFF, 0.55F + 0.45F * hover);
		// Divider between the count and the label.
		p.line(x + 47.0F, top + 6.0F, x + 47.0F, bottom - 6.0F, 1.0F, 0x8C959F, 0.55F);
		WarpDraw.end(p);

		// Accent glow on hover.
		if (hover > 0.01F) {
			p = WarpDraw.paint(graphics, canvas, true);
			p.glow(x + width * 0.5F, top + height * 0.5F, width * 0.62F, 12.0F, theme.accent(), 0.25F * hover, 0.0F);
			WarpDraw.end(p);
		}

		WarpDraw.item(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), x + 15.0F, top + radius, 15.0F, 0.0F);
		WarpDraw.text(graphics, font, Component.m_237113_("× " + count), x + 24.0F, top + 8.0F, 1.0F,
				WarpDraw.argb(affordable ? INK : RED, 1.0F), false, 0.0F);
		final Component summon = Component.m_237115_(count == 1
				? "gui.fantasyweapons.loot_token.summon_once_label"
				: "gui.fantasyweapons.loot_token.summon_ten_label");
		final float labelCenter = x + 47.0F + (width - 47.0F) * 0.5F;
		WarpDraw.centered(graphics, font, summon, labelCenter, top + 8.0F, 1.0F,
				WarpDraw.argb(affordable ? INK : 0x5E666F, gated ? 0.5F : 1.0F), false, 0.0F);

		buttons.add(id, x, top, x + width, bottom, () -> requestLoot(count));
	}

	// ---- warehouse feature ------------------------------------------------

	private float[] warehouseGrid() {
		final float px0 = 30.0F;
		final float py0 = 30.0F;
		final float px1 = canvas.width - 30.0F;
		final float py1 = canvas.height - 26.0F;
		final float gx0 = px0 + 18.0F;
		final float gx1 = px1 - 18.0F;
		final float gy0 = py0 + 52.0F;
		final float gy1 = py1 - 40.0F;
		final float cell = 50.0F;
		final float cellHeight = 60.0F;
		final float gap = 7.0F;
		// Counts how many cells plus gaps fit, with at least 1. An inner width of 544 gives (544 +
		// 7) / 57 = 9.66, floored to 9.
		final int columns = Math.max(1, (int) ((gx1 - gx0 + gap) / (cell + gap)));
		final int rows = Math.max(1, (int) ((gy1 - gy0 + gap) / (cellHeight + gap)));
		final float gridWidth = columns * cell + (columns - 1) * gap;
		final float startX = gx0 + (gx1 - gx0 - gridWidth) * 0.5F;
		return new float[]{px0, py0, px1, py1, startX, gy0, cell, cellHeight, gap, columns, rows, gy1};
	}

	private void clampWarehouseScroll() {
		final float[] grid = warehouseGrid();
		final int columns = (int) grid[9];
		final int rows = (int) grid[10];
		// Ceiling division, so 19 entries in 9 columns make 3 rows.
		final int totalRows = (warehouse.size() + columns - 1) / columns;
		this.warehouseScroll = Mth.m_14045_(warehouseScroll, 0, Math.max(0, totalRows - rows));
	}

	private void renderWarehouse(final GuiGraphics graphics) {
		final float[] g = warehouseGrid();
		final float px0 = g[0];
		final float py0 = g[1];
		final float px1 = g[2];
		final float py1 = g[3];
		final float startX = g[4];
		final float startY = g[5];
		final float cell = g[6];
		final float cellHeight = g[7];
		final float gap = g[8];
		final int columns = (int) g[9];
		final int rows = (int) g[10];
		final float intro = WarpDraw.easeOut((time - warehouseAt) / 7.0F);

		// Lift the overlay above the screen's own layers and slide it in.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0.0F, (1.0F - intro) * 10.0F, OVERLAY_Z);

		// Scrim, shadow and panel.
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		// The scrim reaches 20 units past the screen top and bottom, so the slide-in offset leaves
		// no uncovered strip.
		p.rect(canvas.screenLeft, canvas.screenTop - 20.0F, canvas.screenRight, canvas.screenBottom + 20.0F, 0x000000, 0.62F * intro);

		WarpDraw.shadow(p, px0, py0, px1, py1, 8.0F, 10.0F, 0.5F);
		WarpDraw.roundedRect(p, px0, py0, px1, py1, 6.0F, 18.0F, 6.0F, 6.0F, 0x131926, 0.97F, 0x0A0D14, 0.97F);
		WarpDraw.roundedOutline(p, px0, py0, px1, py1, 6.0F, 18.0F, 6.0F, 6.0F, 1.0F, 0xFFFFFF, 0.12F);
		p.rect(px0 + 18.0F, py0 + 44.0F, px1 - 18.0F, py0 + 44.8F, 0xFFFFFF, 0.1F);

		// Close button.
		final float closeHover = buttons.hover("wh_close");
		p.circle(px1 - 20.0F, py0 + 20.0F, 8.5F, 1.1F, 0xFFFFFF, 0.5F + 0.45F * closeHover);
		WarpDraw.cross(p, px1 - 20.0F, py0 + 20.0F, 3.5F, 1.3F, 0xFFFFFF, 0.95F);
		WarpDraw.end(p);

		// The stats line shows both the number of entries and the summed count across them.
		final long total = warehouse.stream().mapToLong(LootWarehouseViewEntry::count).sum();
		WarpDraw.bold(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_title"),
				px0 + 18.0F, py0 + 12.0F, 1.5F, 0xFFFFFFFF, true, 0.0F);
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_hint"),
				px0 + 18.0F, py0 + 31.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.58F), false, 0.0F);
		WarpDraw.right(graphics, font,
				Component.m_237110_("gui.fantasyweapons.loot_token.warehouse_stats", warehouse.size(), total),
				px1 - 38.0F, py0 + 17.0F, 0.75F, WarpDraw.argb(0xFFFFFF, 0.7F), false, 0.0F);

		// Clicking outside the panel closes it; the panel itself blocks clicks.
		buttons.add("wh_outside", canvas.screenLeft, canvas.screenTop,
				canvas.screenRight, canvas.screenBottom, this::closeWarehouse);
		buttons.block("wh_panel", px0, py0, px1, py1);
		buttons.add("wh_close", px1 - 30.0F, py0 + 10.0F, px1 - 10.0F, py0 + 30.0F, this::closeWarehouse);

		if (!warehouse.isEmpty()) {
			// The first visible entry is the scroll in rows times the column count, so scroll 2
			// with 9 columns starts at index 18.
			final int first = warehouseScroll * columns;
			// Fills at most rows × columns slots and stops at the end of the list.
			for (int slot = 0; slot < rows * columns; slot++) {
				final int index = first + slot;
				if (index >= warehouse.size()) {
					break;
				}
				final LootWarehouseViewEntry entry = warehouse.get(index);
				final float cx0 = startX + (slot % columns) * (cell + gap);
				final float cy0 = startY + (slot / columns) * (cellHeight + gap);
				warehouseCell(graphics, entry, cx0, cy0, cell, cellHeight);
			}
			final int totalRows = (warehouse.size() + columns - 1) / columns;
			if (totalRows > rows) {
				p = WarpDraw.paint(graphics, canvas, false);
				final float trackTop = startY;
				final float trackH = rows * (cellHeight + gap) - gap;
				// The thumb is proportional to the visible rows over the total rows, with a
				// minimum of 16. Its position divides by at least 1 to cover a single extra row.
				final float thumbH = Math.max(16.0F, trackH * rows / totalRows);
				final float thumbY = trackTop + (trackH - thumbH) * warehouseScroll / Math.max(1, totalRows - rows);
				p.rect(px1 - 12.0F, trackTop, px1 - 10.8F, trackTop + trackH, 0xFFFFFF, 0.1F);
				p.rect(px1 - 12.3F, thumbY, px1 - 10.5F, thumbY + thumbH, 0xFFFFFF, 0.6F);
				WarpDraw.end(p);
			}
		} else {
			WarpDraw.item(graphics, new ItemStack(Items.f_42009_), (px0 + px1) * 0.5F, (py0 + py1) * 0.5F - 12.0F, 46.0F, 0.0F);
			WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_empty"),
					(px0 + px1) * 0.5F, (py0 + py1) * 0.5F + 20.0F, 1.0F, WarpDraw.argb(0xFFFFFF, 0.6F), false, 0.0F);
		}

		// Footer: back on one side, claim-all on the other.
		final float fy = py1 - 30.0F;
		darkButton(graphics, "wh_back", px0 + 18.0F, fy, px0 + 120.0F, fy + 20.0F,
				Component.m_237115_("gui.fantasyweapons.loot_token.back_to_summon"), this::closeWarehouse, true, List.of());
		primaryButton(graphics, "wh_claim", px1 - 160.0F, fy, px1 - 18.0F, fy + 20.0F,
				Component.m_237115_("gui.fantasyweapons.loot_token.claim_warehouse"), WarpTier.LEGENDARY.color,
				!warehouse.isEmpty() && !pendingAction, () -> warehouseAction(LootWarehouseActionPacket.Action.CLAIM_WAREHOUSE, 0L), List.of());
		graphics.m_280168_().m_85849_();
	}

	private void warehouseCell(final GuiGraphics graphics, final LootWarehouseViewEntry entry,
							   final float x, final float y, final float width, final float height) {
		// Regions are keyed by entry id, not by slot, so hover stays with an entry when the list
		// scrolls.
		final String id = "wh:" + entry.id();
		final float hover = buttons.hover(id);
		final WarpTier tier = WarpTier.of(entry.stack());
		// A charcoal plate shading toward the tier color, a darker footer
		// band for the count and a thin tier-colored line on top.
		final int background = 0x1B2331;
		final float lift = hover * 1.5F;
		final float top = y - lift;
		final float bottom = top + height;

		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x, top, x + width, bottom, 4.0F, 4.0F, 4.0F, 4.0F,
				background, 1.0F, WarpDraw.mix(0x1B2331, tier.color, 0.42F), 1.0F);
		WarpDraw.roundedRect(p, x, bottom - 13.0F, x + width, bottom, 0.0F, 0.0F, 4.0F, 4.0F,
				0x000000, 0.42F, 0x000000, 0.42F);
		p.rect(x + 4.0F, top, x + width - 4.0F, top + 1.4F, tier.color, 0.9F);
		WarpDraw.roundedOutline(p, x, top, x + width, bottom, 4.0F, 1.0F,
				hover > 0.01F ? tier.color : 0xFFFFFF, 0.14F + 0.75F * hover);
		WarpDraw.end(p);

		if (tier.fiveStar()) {
			p = WarpDraw.paint(graphics, canvas, true);
			p.glow(x + width * 0.5F, top + 22.0F, width * 0.55F, tier.color, 0.4F);
			WarpDraw.end(p);
		}

		WarpDraw.item(graphics, entry.stack(), x + width * 0.5F, top + 22.0F, 30.0F, 0.0F);
		WarpDraw.centered(graphics, font, Component.m_237113_("×" + entry.count()),
				x + width * 0.5F, bottom - 10.0F, 0.75F, 0xFFFFFFFF, false, 0.0F);
		// Clicking a cell withdraws that entry by its id through warehouseAction, which drops the
		// click while another request is pending.
		buttons.add(id, x, top, x + width, bottom, () -> warehouseAction(LootWarehouseActionPacket.Action.WITHDRAW_ENTRY, entry.id()));
		if (buttons.hot(id)) {
			hoveredStack = entry.stack();
		}
	}

	void darkButton(final GuiGraphics graphics, final String id, final float x0, final float y0, final float x1, final float y1,
					final Component label, final Runnable action, final boolean enabled, final List<Component> tooltip) {
		// A disabled button keeps a region with a no-op action, so it still stops the hit and
		// shows its tooltip.
		final float hover = enabled ? buttons.hover(id) : 0.0F;
		final float radius = (y1 - y0) * 0.5F;
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x0, y0, x1, y1, radius, 0xFFFFFF, 0.08F + 0.1F * hover);
		WarpDraw.roundedOutline(p, x0, y0, x1, y1, radius, 1.0F, 0xFFFFFF, (enabled ? 0.45F : 0.15F) + 0.45F * hover);
		WarpDraw.end(p);
		WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, x1 - x0 - 10.0F, 1.0F),
				(x0 + x1) * 0.5F, (y0 + y1) * 0.5F - 3.5F, 1.0F, WarpDraw.argb(0xFFFFFF, enabled ? 0.95F : 0.4F), false, 0.0F);
		buttons.add(id, x0, y0, x1, y1, enabled ? action : () -> { }, tooltip);
	}

	void primaryButton(final GuiGraphics graphics, final String id, final float x0, final float y0, final float x1, final float y1,
					   final Component label, final int accent, final boolean enabled, final Runnable action, final List<Component> tooltip) {
		// When enabled, the fill is the accent lightened 35% toward white and brightens further on
		// hover. When disabled, it is a flat grey with no shadow.
		final float hover = enabled ? buttons.hover(id) : 0.0F;
		final float radius = (y1 - y0) * 0.5F;
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		if (enabled) {
			WarpDraw.shadow(p, x0, y0, x1, y1, radius, 4.0F, 0.3F);
			final int high = 0xFFFFFF;
			final int low = accent;
			WarpDraw.roundedRect(p, x0, y0, x1, y1, radius, radius, radius, radius,
					WarpDraw.mix(WarpDraw.mix(low, high, 0.35F), 0xFFFFFF, hover * 0.3F), 1.0F,
					WarpDraw.mix(low, high, hover * 0.2F), 1.0F);
			WarpDraw.roundedOutline(p, x0, y0, x1, y1, radius, 1.0F, 0xFFFFFF, 0.5F + 0.4F * hover);
		} else {
			WarpDraw.roundedRect(p, x0, y0, x1, y1, radius, 0x6B727A, 0.55F);
		}
		WarpDraw.end(p);
		WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, x1 - x0 - 10.0F, 1.0F),
				(x0 + x1) * 0.5F, (y0 + y1) * 0.5F - 3.5F, 1.0F, WarpDraw.argb(enabled ? 0x241A06 : 0xD0D4D8, 1.0F), false, 0.0F);
		buttons.add(id, x0, y0, x1, y1, enabled ? action : () -> { }, tooltip);
	}

	// ---- rules / rates modal ---------------------------------------------

	private void renderModal(final GuiGraphics graphics, final LootTokenPoolInfo pool) {
		final float intro = WarpDraw.easeOut((time - modalAt) / 7.0F);
		final float panelW = Math.min(430.0F, canvas.width - 40.0F);
		// The body height is measured for the active tab before layout, so the panel can size
		// itself to fit.
		final float bodyHeight = modal == Modal.RULES ? rulesHeight(panelW - 40.0F) : ratesHeight(panelW - 40.0F);
		// Grow to fit the content, within the screen.
		final float panelH = Mth.m_14036_(52.0F + bodyHeight + 22.0F, 150.0F, canvas.height - 40.0F);
		final float px0 = (canvas.width - panelW) * 0.5F;
		final float py0 = (canvas.height - panelH) * 0.5F;
		final float px1 = px0 + panelW;
		final float py1 = py0 + panelH;

		// Lift the overlay above the screen's own layers and slide it in.
		graphics.m_280168_().m_85836_();
		// As in the warehouse, the panel sits at OVERLAY_Z and slides up 10 units; the pop at the
		// end balances this push.
		graphics.m_280168_().m_252880_(0.0F, (1.0F - intro) * 10.0F, OVERLAY_Z);

		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		p.rect(canvas.screenLeft, canvas.screenTop - 20.0F, canvas.screenRight, canvas.screenBottom + 20.0F, 0x000000, 0.58F * intro);

		WarpDraw.shadow(p, px0, py0, px1, py1, 8.0F, 10.0F, 0.45F);
		WarpDraw.roundedRect(p, px0, py0, px1, py1, 4.0F, 18.0F, 4.0F, 4.0F, 0xFBFBFA, 0.99F, 0xEEF0F1, 0.99F);
		p.rect(px0 + 18.0F, py0 + 42.0F, px1 - 18.0F, py0 + 42.8F, 0xC9CED3, 1.0F);
		final float closeHover = buttons.hover("modal_close");
		p.circle(px1 - 22.0F, py0 + 21.0F, 8.5F, 1.1F, INK, 0.45F + 0.45F * closeHover);
		WarpDraw.cross(p, px1 - 22.0F, py0 + 21.0F, 3.4F, 1.3F, INK, 0.9F);
		WarpDraw.end(p);

		// Clicking outside closes; the panel blocks clicks behind it.
		buttons.add("modal_outside", canvas.screenLeft, canvas.screenTop,
				canvas.screenRight, canvas.screenBottom, () -> modal = Modal.NONE);
		buttons.block("modal_panel", px0, py0, px1, py1);
		buttons.add("modal_close", px1 - 32.0F, py0 + 11.0F, px1 - 12.0F, py0 + 31.0F, () -> modal = Modal.NONE);

		// Segmented tabs: selected is an ink pill, unselected is quiet text.
		final float tabX = px0 + 18.0F;
		final float tabY = py0 + 12.0F;
		final float tabW = 78.0F;
		// The tab order matches tabKeys, and each tab's region switches modal directly without
		// replaying the slide-in.
		final Modal[] tabs = {Modal.RULES, Modal.RATES};
		final String[] tabKeys = {"gui.fantasyweapons.loot_token.view_details", "gui.fantasyweapons.loot_token.view_rates"};
		p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, tabX, tabY, tabX + tabW * 2.0F, tabY + 19.0F, 9.5F, 0xE2E5E8, 1.0F);
		for (int i = 0; i < tabs.length; i++) {
			if (modal == tabs[i]) {
				final float lx = tabX + i * tabW;
				WarpDraw.roundedRect(p, lx + 1.5F, tabY + 1.5F, lx + tabW - 1.5F, tabY + 17.5F, 8.0F, INK, 1.0F);
			}
		}
		WarpDraw.end(p);
		for (int i = 0; i < tabs.length; i++) {
			final float lx = tabX + i * tabW;
			final Modal target = tabs[i];
			WarpDraw.centered(graphics, font, Component.m_237115_(tabKeys[i]), lx + tabW * 0.5F, tabY + 5.5F,
					1.0F, WarpDraw.argb(modal == target ? 0xFFFFFF : INK_MUTED, 1.0F), false, 0.0F);
			buttons.add("tab:" + i, lx, tabY, lx + tabW, tabY + 19.0F, () -> modal = target);
		}

		final float bodyX = px0 + 20.0F;
		final float bodyY = py0 + 52.0F;
		final float bodyW = panelW - 40.0F;
		if (modal == Modal.RULES) {
			// The rules are cut off at 14 units above the panel bottom, which the clamped panel
			// height can fall short of.
			renderRules(graphics, bodyX, bodyY, bodyW, py1 - 14.0F);
		} else {
			renderRates(graphics, pool, bodyX, bodyY, bodyW);
		}
		graphics.m_280168_().m_85849_();
	}

	/**
	 * rulesHeight and renderRules both walk this list, so the measured height matches what is
	 * drawn.
	 */
	private static final String[] RULE_KEYS = {
			"gui.fantasyweapons.loot_token.details_pity",
			"gui.fantasyweapons.loot_token.details_directional",
			"gui.fantasyweapons.loot_token.details_unlock",
			"gui.fantasyweapons.loot_token.details_dissolve",
			"gui.fantasyweapons.loot_token.warehouse_safe"};
	/**
	 * Must equal the number of rows renderRates builds, or ratesHeight misjudges the panel.
	 */
	private static final int RATE_ROWS = 5;

	/**
	 * Each rule takes 11 units per line plus 8 of spacing, and the trailing 8 is removed. Rules of
	 * 2 and 3 lines give 22 + 8 + 33 + 8 − 8 = 63.
	 */
	private float rulesHeight(final float width) {
		float height = 0.0F;
		for (String key : RULE_KEYS) {
			height += WarpDraw.lineCount(font, Component.m_237115_(key), width - 12.0F, 1.0F) * 11.0F + 8.0F;
		}
		return height - 8.0F;
	}

	/**
	 * 16 for the header, 21 per row and 8 of spacing, then up to 3 note lines and 2 feel lines at
	 * 9 each, with 2 between them. One line each gives 16 + 105 + 8 + 9 + 2 + 9 = 149.
	 */
	private float ratesHeight(final float width) {
		// Table shell + footer note + feel line.
		return 16.0F + RATE_ROWS * 21.0F + 8.0F
				+ Math.min(3, WarpDraw.lineCount(font, Component.m_237115_("gui.fantasyweapons.loot_token.rates.note"), width, 0.75F)) * 9.0F + 2.0F
				+ Math.min(2, WarpDraw.lineCount(font, Component.m_237115_("gui.fantasyweapons.loot_token.rates.feel"), width, 0.75F)) * 9.0F;
	}

	private void renderRules(final GuiGraphics graphics, final float x, final float y, final float width, final float limit) {
		float rowY = y;
		for (String key : RULE_KEYS) {
			final Component text = Component.m_237115_(key);
			final int lines = WarpDraw.lineCount(font, text, width - 12.0F, 1.0F);
			// The line count is measured before drawing, so the check can skip a rule that would
			// cross the limit.
			if (rowY + lines * 11.0F > limit) {
				break; // never spill a half-row past the panel
			}
			final HudPainter p = WarpDraw.paint(graphics, canvas, false);
			p.diamond(x + 3.0F, rowY + 3.5F, 2.4F, 2.4F, 0.0, ORANGE, 1.0F);
			WarpDraw.end(p);
			rowY += WarpDraw.paragraph(graphics, font, text, x + 12.0F, rowY, width - 12.0F, 1.0F, 11.0F,
					WarpDraw.argb(0x3E464F, 1.0F), 6, false, 0.0F) + 8.0F;
		}
	}

	private void renderRates(final GuiGraphics graphics, final LootTokenPoolInfo pool, final float x, final float y, final float width) {
		// The base chance comes from LootTokenHandler. The consolidated figure folds in the
		// 180-pull pity through LootTokenOdds, and the others row is 1 − perPull.
		final double perPull = LootTokenHandler.legendaryChancePerPull();
		final double consolidated = LootTokenOdds.consolidated(perPull, 180);
		final Component[][] rows = {
				{Component.m_237115_("gui.fantasyweapons.loot_token.rates.base"), percent(perPull)},
				{Component.m_237115_("gui.fantasyweapons.loot_token.rates.consolidated"), percent(consolidated)},
				{Component.m_237115_("gui.fantasyweapons.loot_token.rates.pity"), Component.m_237110_("gui.fantasyweapons.loot_token.rates.pity_value", 180)},
				{Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus"), pool.isNormalPool()
						? Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus_none")
						: Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus_value")},
				{Component.m_237115_("gui.fantasyweapons.loot_token.rates.others"), percent(1.0 - perPull)}};

		final float rowHeight = 21.0F;
		HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x, y, x + width, y + 16.0F, 3.0F, 3.0F, 0.0F, 0.0F, 0x2E353D, 1.0F, 0x2E353D, 1.0F);
		for (int i = 0; i < rows.length; i++) {
			final float rowY = y + 16.0F + i * rowHeight;
			p.rect(x, rowY, x + width, rowY + rowHeight, i % 2 == 0 ? 0xFFFFFF : 0xE9ECEE, 1.0F);
			p.rect(x, rowY + rowHeight - 0.6F, x + width, rowY + rowHeight, 0xD3D8DC, 1.0F);
		}
		// A vertical rule at 62% of the width splits the item and chance columns through the
		// header and all rows.
		p.rect(x + width * 0.62F, y, x + width * 0.62F + 0.6F, y + 16.0F + rows.length * rowHeight, 0xC9CED3, 1.0F);
		WarpDraw.end(p);

		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.rates.item"), x + 8.0F, y + 5.0F, 0.75F, 0xFFFFFFFF, false, 0.0F);
		WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.rates.chance"), x + width * 0.62F + 8.0F, y + 5.0F, 0.75F, 0xFFFFFFFF, false, 0.0F);
		for (int i = 0; i < rows.length; i++) {
			final float rowY = y + 16.0F + i * rowHeight + 6.5F;
			WarpDraw.text(graphics, font, WarpDraw.fit(font, rows[i][0], width * 0.62F - 14.0F, 1.0F), x + 8.0F, rowY, 1.0F, WarpDraw.argb(INK, 1.0F), false, 0.0F);
			// Only the first two rows, the base and consolidated chances, are shown in orange.
			WarpDraw.text(graphics, font, WarpDraw.fit(font, rows[i][1], width * 0.38F - 14.0F, 1.0F), x + width * 0.62F + 8.0F, rowY, 1.0F,
					WarpDraw.argb(i < 2 ? ORANGE : INK, 1.0F), false, 0.0F);
		}

		// Notes under the table.
		final float noteY = y + 16.0F + rows.length * rowHeight + 8.0F;
		float below = noteY + WarpDraw.paragraph(graphics, font,
				Component.m_237115_("gui.fantasyweapons.loot_token.rates.note"),
				x, noteY, width, 0.75F, 9.0F, WarpDraw.argb(INK_MUTED, 1.0F), 3, false, 0.0F) + 2.0F;
		WarpDraw.paragraph(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.rates.feel"),
				x, below, width, 0.75F, 9.0F, WarpDraw.argb(0x9AA2AA, 1.0F), 2, false, 0.0F);
	}

	private static Component percent(final double chance) {
		// Locale.ROOT keeps a dot as the decimal separator, so 0.006 becomes "0.60%".
		return Component.m_237113_(String.format(Locale.ROOT, "%.2f%%", chance * 100.0));
	}

	// ---- feedback ----------------------------------------------------------

	private void renderToast(final GuiGraphics graphics) {
		// Skipped when the lifetime has run out or the message text is empty.
		if (toastTicks <= 0 || toast.getString().isEmpty()) {
			return;
		}
		final float age = SUMMON_HINT_TICKS - toastTicks;
		final float remaining = toastTicks;
		// Fades in over 4 ticks and out over the last 8, stepping per tick because partialTick is
		// not used. At age 2 the alpha is 0.5, and with 4 ticks left it is also 0.5.
		final float alpha = Math.min(1.0F, Math.min(age / 4.0F, remaining / 8.0F));
		final float width = Math.min(canvas.width - 60.0F, WarpDraw.width(font, toast, 1.0F) + 34.0F);
		final float x0 = (canvas.width - width) * 0.5F;
		// The toast drops in from 6 units above y 40 during the same 4-tick fade-in.
		final float y0 = 40.0F - (1.0F - Math.min(1.0F, age / 4.0F)) * 6.0F;

		// The toast sits above both overlays.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(0.0F, 0.0F, TOAST_Z);
		final HudPainter p = WarpDraw.paint(graphics, canvas, false);
		WarpDraw.roundedRect(p, x0, y0, x0 + width, y0 + 20.0F, 10.0F, GLASS, 0.86F * alpha);
		WarpDraw.roundedOutline(p, x0, y0, x0 + width, y0 + 20.0F, 10.0F, 1.0F, toastSuccess ? WarpTheme.STANDARD.accent() : RED, 0.8F * alpha);
		p.disc(x0 + 11.0F, y0 + 10.0F, 2.6F, toastSuccess ? WarpTheme.STANDARD.accent() : RED, alpha);
		WarpDraw.end(p);
		WarpDraw.text(graphics, font, WarpDraw.fit(font, toast, width - 30.0F, 1.0F), x0 + 19.0F, y0 + 6.0F, 1.0F, WarpDraw.argb(0xFFFFFF, alpha), false, 0.0F);
		graphics.m_280168_().m_85849_();
	}

	private void renderTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Z 3000 puts tooltips above the toast layer.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 3000.0F);
        
		// An item under the cursor wins; otherwise show the hovered region's tooltip.
		if (!hoveredStack.m_41619_()) {
			graphics.m_280153_(font, hoveredStack, mouseX, mouseY);
		} else {
			// hovered() is read after end(), so it reflects the regions registered in this frame.
			final WarpButtons.Region region = buttons.hovered();
			if (region != null && !region.tooltip().isEmpty()) {
				graphics.m_280666_(font, region.tooltip(), mouseX, mouseY);
			}
		}
        
        graphics.m_280168_().m_85849_();
    }

	// ---- small helpers -----------------------------------------------------

	LootTokenPoolInfo selectedPool() {
		for (LootTokenPoolInfo pool : pools) {
			if (pool.id().equals(selectedPoolId)) {
				return pool;
			}
		}
		return pools.isEmpty() ? null : pools.get(0);
	}

	/**
	 * Unlike selectedPool, this returns null for an unknown id, with no fallback.
	 */
	LootTokenPoolInfo pool(final ResourceLocation id) {
		for (LootTokenPoolInfo pool : pools) {
			if (pool.id().equals(id)) {
				return pool;
			}
		}
		return null;
	}

	WarpTheme theme() {
		// Blends from themeFrom to themeTo over 10 time units after themeSwitchAt.
		return WarpTheme.lerp(themeFrom, themeTo, WarpDraw.ease((time - themeSwitchAt) / 10.0F));
	}

	static WarpTheme themeFor(final LootTokenPoolInfo pool) {
		// The normal pool, and any pool without featured items, uses STANDARD. Other pools take
		// their theme from their first featured item.
		return pool.isNormalPool() || pool.featuredItems().isEmpty()
				? WarpTheme.STANDARD : WarpTheme.of(pool.featuredItems().get(0));
	}

	// ---- codex lore --------------------------------------------------------

	/**
	 * A blurb for an item: the first substantive sentence of a {@code .lore}
	 * key in its codex entry, cached per item.
	 */
	Optional<Component> lore(final ItemStack stack) {
		return loreCache.computeIfAbsent(stack.m_41720_(), item -> {
			if (codex == null) {
				codex = CodexDefinitionLoader.load(minecraft.m_91098_());
			}
			// String.valueOf turns a null key into the text "null", so the comparisons below still
			// run.
			final String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
			for (CodexEntryDefinition definition : codex.values()) {
				if (!itemId.equals(definition.iconItemId()) && !itemId.equals(definition.entryId())) {
					continue;
				}
				for (CodexEntryDefinition.SpreadDefinition spread : definition.spreads()) {
					final List<String> sources = new ArrayList<>(spread.rightBodyKeys());
					sources.addAll(spread.leftBodyKeys());
					for (String key : sources) {
						if (!key.endsWith(".lore") || !I18n.m_118936_(key)) {
							continue;
						}
						final String sentence = firstSentence(I18n.m_118938_(key));
						if (!sentence.isEmpty()) {
							return Optional.of(Component.m_237113_("「" + sentence + "」"));
						}
					}
				}
			}
			return Optional.empty();
		});
	}

	/** First real sentence of a lore body (cut at the first 。or .). */
	static String firstSentence(final String body) {
		for (String line : body.split("\n")) {
			String clean = line.replaceAll("§.", "").trim();
			if (clean.length() < 8) {
				continue; // short lines, headers
			}
			int end = clean.indexOf('。');
			if (end < 0) {
				end = clean.indexOf(". ");
			}
			return end < 0 ? clean : clean.substring(0, end + 1);
		}
		return "";
	}

	private String uid() {
		final UUID id = host.playerId();
		// XOR folds the two halves of the UUID into one long. A null id gives 0.
		final long bits = id == null ? 0L : id.getMostSignificantBits() ^ id.getLeastSignificantBits();
		// floorMod is never negative, so the result falls in 100000000 to 999999999 and always has
		// nine digits; a null id shows 100000000.
		return Long.toString(100_000_000L + Math.floorMod(bits, 900_000_000L));
	}
}
