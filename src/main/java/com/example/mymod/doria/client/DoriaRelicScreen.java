/*
 * Shows a panel where the player picks an inventory slot holding a relic and then either
 * consecrates it or clears or cancels. A left click on a slot only records its index in
 * selectedInventorySlot, and refreshButton then decides whether the confirm button is enabled.
 * Both buttons report through send, which packs the action together with the menu's f_38840_,
 * m_182424_() and menuSessionId() into a DoriaMenuActionPacket for the server. The background pass
 * redraws the selected item's name and classification, and colours each slot using the same
 * selection and source rules.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.DoriaRelicClassifier;
import com.example.mymod.doria.DoriaRelicType;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class DoriaRelicScreen extends AbstractContainerScreen<DoriaRelicMenu> {
    /**
     * -1 means nothing is chosen yet. inventoryStack is queried with this value before any click,
     * and the >= 0 test in refreshButton keeps confirm disabled while it holds.
     */
    private int selectedInventorySlot = -1;
    private Button consecrateButton;

    public DoriaRelicScreen(DoriaRelicMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 238;
        this.f_97727_ = 184;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the fixed 238x184 panel; for example, with f_96543_ = 400 this gives left = (400
        // - 238) / 2 = 81.
        int left = (f_96543_ - f_97726_) / 2;
        int top = (f_96544_ - f_97727_) / 2;
        // The lambda reads selectedInventorySlot when the button is pressed, not when it is built,
        // so it always sends the latest selection.
        consecrateButton = m_142416_(DoriaUiTheme.button(
                Component.m_237115_("gui.fantasyweapons.doria.relic.confirm"),
                button -> send(DoriaMenuActionPacket.Action.CONSECRATE_SLOT, selectedInventorySlot),
                left + 17, top + 154, 98, 20, DoriaUiTheme.ButtonStyle.PRIMARY, null));
        // Label and action both follow openedWithActiveRelic: clearing sends CLEAR_RELIC with an
        // unused value of 0, while cancelling closes locally through m_7379_ without sending any
        // packet.
        m_142416_(DoriaUiTheme.button(
                f_97732_.openedWithActiveRelic()
                        ? Component.m_237115_("gui.fantasyweapons.doria.relic.clear")
                        : Component.m_237115_("gui.cancel"),
                button -> {
                    if (f_97732_.openedWithActiveRelic()) {
                        send(DoriaMenuActionPacket.Action.CLEAR_RELIC, 0);
                    } else {
                        m_7379_();
                    }
                },
                left + 123, top + 154, 98, 20, DoriaUiTheme.ButtonStyle.SECONDARY, null));
        // The button is rebuilt on every call, but selectedInventorySlot keeps its value on this
        // screen object, so the enabled state has to be worked out again.
        refreshButton();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left press over any slot is consumed here and never reaches the superclass, so it
        // cannot move items; other buttons and clicks outside slots fall through.
        if (button == 0 && f_97734_ != null) {
            selectedInventorySlot = f_97734_.getSlotIndex();
            refreshButton();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void refreshButton() {
        // Returns early while the confirm button has not been created yet.
        if (consecrateButton == null) {
            return;
        }
        ItemStack selected = f_97732_.inventoryStack(selectedInventorySlot);
        // Choosing the relic's own source slot keeps confirm disabled even when that item is
        // eligible.
        consecrateButton.f_93623_ = selectedInventorySlot >= 0
                && selectedInventorySlot != f_97732_.sourceInventorySlot()
                && DoriaRelicClassifier.classify(selected).eligible();
    }

    private void send(DoriaMenuActionPacket.Action action, int value) {
        ModMessages.sendToServer(new DoriaMenuActionPacket(
                action,
                value,
                f_97732_.f_38840_,
                f_97732_.m_182424_(),
                f_97732_.menuSessionId()));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        m_280273_(graphics);
        // The background is drawn first and m_280072_ last, so the latter paints over everything
        // the superclass draws.
        super.m_88315_(graphics, mouseX, mouseY, delta);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        int left = (f_96543_ - f_97726_) / 2;
        int top = (f_96544_ - f_97727_) / 2;
        DoriaUiTheme.drawPanel(graphics, left, top, f_97726_, f_97727_);
        graphics.m_280653_(f_96547_,
                Component.m_237115_("gui.fantasyweapons.doria.relic.choose"),
                f_96543_ / 2, top + 27, 0xFF9CB5B3);
        DoriaUiTheme.drawSectionRule(graphics, f_96543_ / 2, top + 38, 74);

        ItemStack selected = f_97732_.inventoryStack(selectedInventorySlot);
        // Eligible items are shown in light text and ineligible ones in red; an empty stack shows
        // the "none" line instead.
        if (!selected.m_41619_()) {
            DoriaRelicType type = DoriaRelicClassifier.classify(selected);
            graphics.m_280653_(f_96547_, selected.m_41786_(), f_96543_ / 2, top + 44,
                    type.eligible() ? 0xFFEAFBF8 : 0xFFE58D8D);
            graphics.m_280653_(f_96547_,
                    Component.m_237115_(DoriaRelicClassifier.translationKey(type)),
                    f_96543_ / 2, top + 56,
                    type.eligible() ? 0xFF8FE3DE : 0xFFE58D8D);
        } else {
            graphics.m_280653_(f_96547_,
                    Component.m_237115_("gui.fantasyweapons.doria.relic.none"),
                    f_96543_ / 2, top + 49, 0xFF568E8B);
        }

        for (Slot slot : f_97732_.f_38839_) {
            DoriaUiTheme.SlotState state;
            // The selection takes priority over the source marker, and a selected ineligible item
            // shows DENIED rather than SELECTED.
            if (slot.getSlotIndex() == selectedInventorySlot) {
                state = DoriaRelicClassifier.classify(slot.m_7993_()).eligible()
                        ? DoriaUiTheme.SlotState.SELECTED : DoriaUiTheme.SlotState.DENIED;
            } else if (slot.getSlotIndex() == f_97732_.sourceInventorySlot()) {
                state = DoriaUiTheme.SlotState.SOURCE;
            } else {
                state = DoriaUiTheme.SlotState.NORMAL;
            }
            DoriaUiTheme.drawSlot(graphics, left + slot.f_40220_, top + slot.f_40221_, state);
        }

        // Draws a one-pixel vertical divider from y+66 to y+144.
        graphics.m_280509_(left + 178, top + 66, left + 179, top + 144, 0x663F6265);
        DoriaUiTheme.drawSectionRule(graphics, f_96543_ / 2, top + 147, 96);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title uses panel-local coordinates, centred at f_97726_ / 2, while the background
        // uses absolute left and top.
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 11, 0xFFF1DA9E);
    }
}
