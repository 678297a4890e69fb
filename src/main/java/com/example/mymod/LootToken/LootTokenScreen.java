/*
 * Client screen for loot tokens that passes all drawing and input to a WarpUi, and as that UI's
 * WarpHost turns its loot and warehouse actions into packets sent to the server. The static
 * receive methods are where incoming server data arrives; each forwards to the UI only when the
 * screen currently open is a LootTokenScreen, and drops the data otherwise. Each init asks the
 * server for a pool sync, and the reply comes back through receivePoolSync.
 */
package com.example.mymod.LootToken;

import com.example.mymod.LootToken.client.WarpHost;
import com.example.mymod.LootToken.client.WarpUi;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RequestLootPacket;
import com.example.mymod.networking.RequestLootPoolSyncPacket;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class LootTokenScreen extends AbstractContainerScreen<LootTokenMenu> implements WarpHost {
    /**
     * Created once per screen instance in the constructor; all pool, pity, budget and warehouse
     * state lives inside it.
     */
    private final WarpUi ui;

    public LootTokenScreen(LootTokenMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.ui = new WarpUi(this, Minecraft.m_91087_());
        this.f_97731_ = 10000;
        this.f_97729_ = 10000;
    }

    public static void receivePoolSync(
            List<LootTokenPoolInfo> poolInfos,
            int pity,
            int budget,
            List<LootWarehouseViewEntry> warehouseEntries,
            List<ItemStack> activeResults,
            ResourceLocation activePoolId
    ) {
        // If the player closed or switched screens before the reply arrived, the pattern match
        // fails and the sync is discarded.
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.applyPoolSync(poolInfos, pity, budget, warehouseEntries, activeResults, activePoolId);
        }
    }

    public static void receiveWarehouseFeedback(Component message, boolean success) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.receiveFeedback(message, success);
        }
    }

    public static void receiveLoot(List<ItemStack> items, ResourceLocation poolId, int pity, int budget) {
        if (Minecraft.m_91087_().f_91080_ instanceof LootTokenScreen screen) {
            screen.ui.receiveLoot(items, poolId, pity, budget);
        }
    }

    @Override
    protected void m_7856_() {
        // These assignments come before super.m_7856_() so that the superclass init reads the
        // updated values.
        this.f_97726_ = this.f_96543_;
        this.f_97727_ = this.f_96544_;
        super.m_7856_();
        // Sent on every init, including re-inits, so each one triggers a fresh receivePoolSync.
        ModMessages.sendToServer(new RequestLootPoolSyncPacket());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The UI does all of the drawing; the superclass render is not called.
        this.ui.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty, like the override below, because ui.render draws everything.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Super ticks first, then the UI advances its own animations or timers.
        this.ui.tick();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Always returns true, so clicks are never passed on to the superclass handling.
        this.ui.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // The superclass handles the scroll only when the UI does not consume it.
        return this.ui.mouseScrolled(mouseX, mouseY, scrollDelta) || super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only keyCode reaches the UI; scanCode and modifiers are used only by the superclass
        // fallback.
        return this.ui.keyPressed(keyCode) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void requestLoot(int count, ResourceLocation poolId) {
        // The server decides the result and answers through receiveLoot with the items, pity and
        // budget.
        ModMessages.sendToServer(new RequestLootPacket(count, poolId));
    }

    @Override
    public void warehouseAction(LootWarehouseActionPacket.Action action, long targetWarehouseId) {
        ModMessages.sendToServer(new LootWarehouseActionPacket(action, targetWarehouseId));
    }

    @Override
    public void close() {
        this.m_7379_();
    }

    @Override
    public @Nullable UUID playerId() {
        // Returns null when the client or its player field is not set, for example before the
        // player exists.
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_20148_()
                : null;
    }
}
