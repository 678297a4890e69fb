/*
 * Draws short-lived damage numbers, each with an optional reward icon, centered 65 pixels above
 * the bottom of the screen. triggerFeedback queues an instance, the client tick ages and prunes
 * the shared list, and the post-crosshair overlay draws every live instance with a rise, a size
 * pulse and a fade driven by its age.
 */
package com.example.mymod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GefaFeedbackRenderer {
    private static class FeedbackInstance {
        private final String damageText;
        private final ResourceLocation rewardIcon;
        private int age = 0;
        private final int maxAge = 40; // 2秒动画

        FeedbackInstance(float dmg, int rewardType) {
            // One decimal place, so 12.345 becomes 12.3, with the separator taken from the default
            // locale.
            this.damageText = String.format("%.1f", dmg);
            this.rewardIcon = getIconForReward(rewardType);
        }

        // 奖励类型对应的图标
        private static ResourceLocation getIconForReward(int type) {
            // Reward types outside 0 to 2 give a null icon, and only the number is drawn.
            return switch (type) {
                case 0 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_lunzhuan.png");
                case 1 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_wushuang.png");
                case 2 -> new ResourceLocation("fantasyweapons", "textures/gui/reward_liangjie.png");
                default -> null;
            };
        }

        void tick() { age++; }
        /**
         * Ages 0 through 40 are alive, so each instance lives for 41 ticks. At age 40, alpha
         * reaches 0 and the instance is no longer drawn.
         */
        boolean isDead() { return age > maxAge; }
    }

    private static final List<FeedbackInstance> activeFeedbacks = new ArrayList<>();

    public static void triggerFeedback(float dmg, int rewardType) {
        activeFeedbacks.add(new FeedbackInstance(dmg, rewardType));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // Pruning runs before ticking, so an instance that reaches age 41 stays listed until
            // the next tick; the render loop skips it because its alpha is below zero.
            activeFeedbacks.removeIf(FeedbackInstance::isDead);
            activeFeedbacks.forEach(FeedbackInstance::tick);
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (activeFeedbacks.isEmpty() || !event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics guiGraphics = event.getGuiGraphics();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        for (FeedbackInstance fb : activeFeedbacks) {
            float progress = (float)fb.age / fb.maxAge;
            // sin(π·progress) is 0 at both ends and 1 at age 20, so the text rises by up to 15
            // pixels and drops back.
            float yOffset = Mth.m_14031_(progress * 3.1415927f) * -15f; // 上弹位移
            float alpha = 1.0f - progress;
            if (alpha <= 0f) continue;
            // Alpha goes into the top byte over yellow RGB; at alpha 0.5, (int)127.5 = 127 gives
            // 0x7FFFFF00.
            int color = ((int)(alpha * 255) << 24) | 0xFFFF00;

            Component text = Component.m_237113_(fb.damageText).m_130940_(ChatFormatting.BOLD);
            int textWidth = mc.f_91062_.m_92852_(text);
            int x = (screenWidth - textWidth) / 2;
            int y = screenHeight - 65 + (int)yOffset;

            // Each instance's transform is pushed here and popped at the end, so its scale does
            // not carry into the next one.
            guiGraphics.m_280168_().m_85836_();
            float scale = 1.0f + Mth.m_14031_(progress * 3.1415927f) * 0.5f;
            // Moving to the text's center, scaling (up to 1.5 at mid-life) and moving back makes
            // the number grow around its center rather than its top-left corner.
            guiGraphics.m_280168_().m_252880_(x + textWidth / 2.0f, y + 4, 0);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1);
            guiGraphics.m_280168_().m_252880_(-(x + textWidth / 2.0f), -(y + 4), 0);

            // 渲染数字
            guiGraphics.m_280614_(mc.f_91062_, text, x, y, color, true);

            // 渲染觉醒图标
            if (fb.rewardIcon != null) {
                int iSize = 16;
                int iX = x + textWidth + 5;
                int iY = y - 4;
                // The icon is tinted with the same alpha, and the color is reset to opaque white
                // afterwards so later GUI drawing is not faded.
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
                guiGraphics.m_280163_(fb.rewardIcon, iX, iY, 0, 0, iSize, iSize, iSize, iSize);
                guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
            }
            guiGraphics.m_280168_().m_85849_();
        }
    }
}
