package com.example.mymod.HUD;

import com.example.mymod.MyMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client HUD pop for Mama's dry food bag: when the bag feeds the local player, its icon and a line
 * of text rise above the hotbar and fade out over three seconds.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MamasDryFoodBagHUD {
    private static final int DURATION_TICKS = 60;
    private static int remainingTicks;

    private MamasDryFoodBagHUD() {
    }

    /**
     * Restarts the pop; a second feed while one shows simply shows it again from the start.
     */
    public static void trigger(Player player) {
        // Resetting to the full 60 ticks restarts both the rise and the fade.
        remainingTicks = DURATION_TICKS;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The countdown runs on client ticks: 60 ticks is three seconds at 20 per second.
        if (event.phase == TickEvent.Phase.END && remainingTicks > 0) {
            remainingTicks--;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Drawn after the hotbar overlay only, on every frame while ticks remain.
        if (remainingTicks <= 0 || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        // Progress runs from 0 to 1: 60 ticks left gives 0 and 30 left gives 0.5. At 0.75 the
        // alpha works out to 127.
        float progress = 1.0F - remainingTicks / (float) DURATION_TICKS;
        // Fully opaque for the first half, then fading; the alpha byte never drops below 4 so the
        // font does not treat it as opaque.
        int alpha = Math.max(4, (int) (255 * Math.min(1.0F, 2.0F * (1.0F - progress))));
        Component text = Component.m_237115_("hud.fantasyweapons.mamas_dry_food_bag.fed");
        // 20 pixels for the 16-pixel icon plus a gap, then the text width. The whole block is
        // centred.
        int width = 20 + minecraft.f_91062_.m_92852_(text);
        int x = (minecraft.m_91268_().m_85445_() - width) / 2;
        // Rises 10 pixels over its lifetime, starting just above the hotbar and the food bar.
        int y = minecraft.m_91268_().m_85446_() - 72 - (int) (10 * progress);
        graphics.m_280480_(new ItemStack(MyMod.MAMAS_DRY_FOOD_BAG.get()), x, y);
        // The alpha goes in the top byte over a fixed colour. The text sits 20 pixels right of the
        // icon and 4 pixels down.
        graphics.m_280614_(minecraft.f_91062_, text, x + 20, y + 4, (alpha << 24) | 0xF5DEB3, true);
    }
}
