/*
 * Client-side speech bubbles above entities. receive() stores at most one bubble per entity id,
 * stamped with the world's game time. The client tick drops bubbles that have expired or whose
 * entity is gone, and clears all of them when there is no world. After each living entity renders,
 * render() draws its bubble facing the viewer: a backed card with a coloured top edge, a pointer
 * and wrapped text, all faded by age and camera distance.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.court.CourtBubblePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 角色头顶的对话气泡——自带衬板。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CourtBubbles {

    /** 固定宽度折行。 */
    private static final int WRAP = 118;
    /**
     * World units per font pixel; negated on x and y when applied so font coordinates, which grow
     * downward, map upward in the world.
     */
    private static final float SCALE = 0.036f;

    /**
     * born is the game time at receipt and ticks is the lifetime; act selects a restyled text
     * copy, a darker backing and a dimmer text colour.
     */
    private record Bubble(Component text, int color, int ticks, boolean act, long born) {
    }

    /**
     * Keyed by entity id, so a new packet for the same entity replaces its bubble.
     */
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();

    private CourtBubbles() {
    }

    public static void receive(CourtBubblePacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // With no world there is no clock to stamp born with, so the packet is dropped.
        if (mc.f_91073_ == null) return;
        BUBBLES.put(p.entityId(),
                new Bubble(p.text(), p.color(), p.ticks(), p.act(), mc.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            BUBBLES.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Example: born 1000 with ticks 60 is removed once now reaches 1061; it is also removed as
        // soon as the id no longer resolves to an entity.
        BUBBLES.entrySet().removeIf(en -> now - en.getValue().born > en.getValue().ticks
                || mc.f_91073_.m_6815_(en.getKey()) == null);
    }

    @SubscribeEvent
    public static void render(RenderLivingEvent.Post<?, ?> e) {
        LivingEntity living = e.getEntity();
        Bubble bubble = BUBBLES.get(living.m_19879_());
        Minecraft mc = Minecraft.m_91087_();
        if (bubble == null || mc.f_91073_ == null || CourtPoses.portrait)
            return;
        // F1 隐藏界面时静默，对白界面打开时除外。
        if (mc.f_91066_.f_92062_ && !(mc.f_91080_ instanceof CourtDialogueScreen)) return;

        // Negative life (world time behind born) or life past the lifetime draws nothing.
        float life = (mc.f_91073_.m_46467_() - bubble.born) + e.getPartialTick();
        if (life < 0f || life > bubble.ticks) return;
        // 淡入、淡出，并随距离渐隐。
        float fade = Mth.m_14036_(life / 5f, 0f, 1f)
                * Mth.m_14036_((bubble.ticks - life) / 12f, 0f, 1f);
        double dist = Math.sqrt(living.m_20238_(mc.f_91063_.m_109153_().m_90583_()));
        // Example: with ticks 60, life 2.5 gives a fade-in factor of 0.5 and life 54 a fade-out
        // factor of 0.5. Distance is full up to 18 blocks from the camera, 0.5 at 24 and zero at
        // 30.
        fade *= (float) Mth.m_14008_((30.0 - dist) / 12.0, 0.0, 1.0);
        // Nearly invisible bubbles are skipped rather than drawn.
        if (fade <= 0.02f) return;

        Font font = mc.f_91062_;
        List<FormattedCharSequence> lines = font.m_92923_(
                bubble.act ? bubble.text.m_6881_().m_130938_(s -> s.m_131155_(true)) : bubble.text, WRAP);
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.m_92724_(line));
        // Each wrapped line takes 10 font pixels.
        int textH = lines.size() * 10;

        PoseStack pose = e.getPoseStack();
        // Paired with the pop at the end of this method; an early return between them would leave
        // the stack unbalanced.
        pose.m_85836_();
        // 落点：头顶上方；新气泡自下方升起归位。
        float inAnim = 1f - Mth.m_14036_(life / 6f, 0f, 1f);
        // Over the first 6 ticks inAnim goes from 1 to 0, so the bubble starts 0.12 lower and
        // rises into place.
        float y = living.m_20206_() + 0.58f + CourtPoses.headroom(living)
                + inAnim * -0.12f + (living.m_6052_() ? 0.28f : 0f);
        pose.m_252880_(0f, y, 0f);
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-SCALE, -SCALE, SCALE);
        Matrix4f mat = pose.m_85850_().m_252922_();
        MultiBufferSource buf = e.getMultiBufferSource();
        // Packed full brightness, so the bubble is not darkened by the surrounding light.
        int light = 0xF000F0;

        float pad = 5f;
        float x0 = -w / 2f - pad, x1 = w / 2f + pad;
        // In the flipped space the card extends upward from the anchor; two lines give textH 20
        // and y0 -26.
        float y0 = -textH - 6, y1 = 0f;
        // 衬板：深色底板 + 彩色顶边 + 指向说话人的小三角。
        VertexConsumer bg = buf.m_6299_(RenderType.m_269058_());
        int base = bubble.act ? 0x0B090C : 0x120F15;
        card(bg, mat, x0, y0, x1, y1, base, 0.78f * fade, light);
        // A 1.2-pixel strip in the bubble's colour along the top, inset 2 pixels from each side.
        quad(bg, mat, x0 + 2, y0, x1 - 2, y0 + 1.2f, bubble.color, 0.85f * fade, light);
        // A 6-pixel-wide triangle below the bottom edge, pointing 4 pixels down toward the
        // speaker.
        tri(bg, mat, -3f, y1, 3f, y1, 0f, y1 + 4f, base, 0.78f * fade, light);

        // The fade becomes the alpha byte; fade 0.5 gives 127.
        int color = (((int) (fade * 255)) << 24) | (bubble.act ? 0xB0A8B6 : 0xF1EADF);
        // The 6 pixels added to textH split as 4 above the text and 2 below it.
        float ty = y0 + 4f;
        for (FormattedCharSequence line : lines) {
            font.m_272191_(line, -font.m_92724_(line) / 2f, ty, color, false,
                    mat, buf, Font.DisplayMode.NORMAL, 0, light);
            ty += 10f;
        }
        pose.m_85849_();
    }

    private static void card(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                             int rgb, float a, int light) {
        // 三块矩形叠出的圆角近似。
        float r = 2f;
        // The full-height centre strip and two side strips shortened by r at each end leave
        // 2-pixel notches at the corners.
        quad(c, m, x0 + r, y0, x1 - r, y1, rgb, a, light);
        quad(c, m, x0, y0 + r, x0 + r, y1 - r, rgb, a, light);
        quad(c, m, x1 - r, y0 + r, x1, y1 - r, rgb, a, light);
    }

    private static void quad(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                             int rgb, float a, int light) {
        // Unpacks 0xRRGGBB into 0 to 1 floats; alpha comes in separately.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        c.m_252986_(m, x0, y0, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, x0, y1, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, x1, y1, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, x1, y0, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
    }

    private static void tri(VertexConsumer c, Matrix4f m, float ax, float ay, float bx, float by,
                            float cx, float cy, int rgb, float a, int light) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // The last vertex repeats, so the triangle goes through the same four-vertex path as quad
        // and collapses into a triangle.
        c.m_252986_(m, ax, ay, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, cx, cy, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, bx, by, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        c.m_252986_(m, bx, by, 0.01f).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
    }
}
