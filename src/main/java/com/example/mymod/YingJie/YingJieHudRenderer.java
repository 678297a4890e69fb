/*
 * Draws a ring of Dao icons around the crosshair while the local player holds the Ying Jie item in
 * either hand, plus a status display below it. registerOverlays places render above the vanilla
 * crosshair layer. render picks the held stack, reads the client-side ascended and Meng Zhao
 * flags, and hands the ring to drawDaoIcons. It then hands the status display to
 * renderAscensionStatus when a synced ascension state exists, otherwise to a plain qi HUD. The
 * texture tables are filled once in the static block.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only HUD renderer for the Ying Jie wheel.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YingJieHudRenderer {
    /**
     * Index i holds the textures for dao(i+1); each table has five entries, so ring slots past the
     * fifth reuse them through i % 5.
     */
    private static final ResourceLocation[] DAO_ACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_INACTIVE_TEXTURES = new ResourceLocation[5];
    private static final ResourceLocation[] DAO_ASCENDED_TEXTURES = new ResourceLocation[5];
    /**
     * Alpha for the normal white-tinted ring; Meng Zhao instead tints red with the stronger alpha
     * below.
     */
    private static final float DAO_ALPHA = 0.52F;
    private static final float DAO_MENG_ZHAO_ALPHA = 0.90F;

    static {
        for (int i = 0; i < 5; i++) {
            DAO_ACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons",
                    "textures/gui/dao" + (i + 1) + ".png");
            DAO_INACTIVE_TEXTURES[i] = new ResourceLocation("fantasyweapons",
                    "textures/gui/dao" + (i + 1) + "_end.png");
            DAO_ASCENDED_TEXTURES[i] = new ResourceLocation("fantasyweapons",
                    "textures/gui/dao" + (i + 1) + "_ascended.png");
        }
    }

    private YingJieHudRenderer() {
    }

    /**
     * @param event the Forge overlay registration event
     */
    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "ying_jie_dao", YingJieHudRenderer::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        Item yingJie = MyMod.YING_JIE.get();
        // The main hand is checked first and wins if both hands match; if neither matches, the
        // empty stack makes the next check return early.
        ItemStack stack = player.m_21205_().m_150930_(yingJie)
                ? player.m_21205_()
                : player.m_21206_().m_150930_(yingJie)
                ? player.m_21206_()
                : ItemStack.f_41583_;
        if (stack.m_41619_()) {
            return;
        }
        int centerX = width / 2;
        int centerY = height / 2;
        boolean ascended = ClientSideYingJieData.isAscended();
        // Ascension doubles the ring to 10 slots while the lit count still comes from the stack's
        // dao body layers. For example, 3 layers on 10 slots lights slots 0 to 2 and leaves 3 to 9
        // inactive.
        drawDaoIcons(graphics, centerX, centerY, YingJieHelper.getDaoBodyLayers(stack),
                ascended ? 10 : 5, ascended, ClientSideYingJieData.hasMengZhao());
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        Optional<SyncYingJieAscensionPacket> ascension = ClientYingJieAscensionState.get(player.m_20148_());
        // A synced ascension state for this player takes precedence. Without one, the qi HUD
        // appears only when ascended and the concept check for this item at level 2 passes, and it
        // is drawn with every mask and flag zeroed.
        if (ascension.isPresent()) {
            renderAscensionStatus(graphics, minecraft, centerX, centerY, ascension.get(), stack, time, partialTick);
        } else if (ascended && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 2)) {
            YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(stack)).qiHud(graphics,
                    new YingJieFrames.QiHud(centerX, centerY + 46, 0, false, false, 0, time));
        }
    }

    private static void renderAscensionStatus(GuiGraphics graphics, Minecraft minecraft, int centerX, int centerY,
                                              SyncYingJieAscensionPacket state, ItemStack held, float time, float partialTick) {
        // A sealed state shows only a red translated label and suppresses every other status
        // display.
        if (state.sealed()) {
            graphics.m_280653_(minecraft.f_91062_,
                    Component.m_237115_("hud.fantasyweapons.ying_jie.sealed"), centerX, centerY + 50, 0xFFFF6B6B);
            return;
        }
        // A positive daluo phase replaces the qi HUD; adding partialTick to the phase age gives a
        // smoothly interpolated animation clock.
        if (state.daluoPhase() > 0) {
            YingJieFamilies.of(YingJieAppearanceResolver.daluoStyle(state.appearanceProfile())).daluoHud(graphics,
                    new YingJieFrames.DaluoHud(centerX, centerY + 46, state.daluoPhase(), time,
                            ClientYingJieAscensionState.phaseAge(state.playerId()) + partialTick));
            return;
        }
        // When three flowers is set, the flower mask is forced to 0x07, setting all three low bits
        // regardless of the synced mask.
        YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(held)).qiHud(graphics,
                new YingJieFrames.QiHud(centerX, centerY + 46,
                        state.threeFlowers() ? 0x07 : state.flowerMask(),
                        state.threeFlowers(), state.fiveQiDomain(), state.collectedQiMask(), time));
    }

    private static void drawDaoIcons(GuiGraphics graphics, int centerX, int centerY,
                                     int activeCount, int totalCount,
                                     boolean ascended, boolean mengZhao) {
        float radius = 40.0F;
        int iconSize = 16;
        // Shader colour is global render state, so the end of this method restores opaque white
        // and disables blending; otherwise later HUD layers would inherit the tint.
        RenderSystem.enableBlend();
        if (mengZhao) {
            RenderSystem.setShaderColor(1.0F, 0.2F, 0.2F, DAO_MENG_ZHAO_ALPHA);
        } else {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, DAO_ALPHA);
        }

        for (int i = 0; i < totalCount; i++) {
            // Slot 0 sits at the top (pi/2) and later slots step clockwise. Screen y grows
            // downward, hence y subtracts the sine. For 5 slots and i = 1, the angle is about
            // 0.314 rad, giving x = centerX + 38 - 8 and y = centerY - 12 - 8.
            double angle = Math.PI / 2.0 - (2.0 * Math.PI * i / totalCount);
            int x = centerX + (int) (radius * Math.cos(angle)) - iconSize / 2;
            int y = centerY - (int) (radius * Math.sin(angle)) - iconSize / 2;
            int textureIndex = i % 5;
            ResourceLocation texture;
            // Under Meng Zhao every slot shows the lit texture, whatever the active count.
            if (mengZhao || i < activeCount) {
                texture = ascended ? DAO_ASCENDED_TEXTURES[textureIndex] : DAO_ACTIVE_TEXTURES[textureIndex];
            } else {
                texture = DAO_INACTIVE_TEXTURES[textureIndex];
            }
            graphics.m_280163_(texture, x, y, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
        }

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }
}
