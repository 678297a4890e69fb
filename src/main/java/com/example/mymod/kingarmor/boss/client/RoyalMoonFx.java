/*
 * Draws the moon-charge rings and the twin crescent slashes in whatever frame the caller's pose
 * stack holds. charge() builds three rising, tilted rings plus RoyalDuelEffects.currents, all
 * multiplied by scale. slash() draws one crescent as a glow, core, rim and three inner accents.
 * Every push is matched by a pop in the same method.
 */
package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

/** Shared moon-charge and crescent-slash geometry. */
public final class RoyalMoonFx {
    private RoyalMoonFx() {}

    public static void charge(PoseStack pose, VertexConsumer vertex,
                              float age, float scale) {
        // The ring radius grows over 30 ticks, and rings 0, 1 and 2 each grow in over 5 ticks
        // starting at ages 0, 10 and 20.
        float gather = ease(age / 30f);
        for (int i = 0; i < 3; i++) {
            float grow = ease((age - i * 10) / 5f);
            pose.m_85836_();
            pose.m_85837_(0, (.45 + i * .45) * scale,
                    .3 * scale);
            pose.m_252781_(Axis.f_252403_.m_252977_(25 - i * 25));
            NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), vertex,
                    (1.2f + gather * .7f) * scale, -.95f, 1.15f,
                    .035f * scale, grow * .45f, .70f, .85f, 1f,
                    i == 1);
            pose.m_85849_();
        }
        // Currents are drawn after the ring pops, in the caller's untilted frame.
        RoyalDuelEffects.currents(pose.m_85850_().m_252922_(), vertex, age,
                1.9f * scale, 2.2f * scale, .60f, .78f, 1f, .50f);
    }

    public static void slash(PoseStack pose, VertexConsumer vertex,
                             int i, float age, float radius, float y) {
        // The arc sweeps in over ages -4 to 0, so callers can start drawing before age 0. It then
        // fades over the 13 ticks after age 0.
        float appear = ease((age + 4) / 4f);
        float fade = 1f - ease(Math.max(0, age) / 13f);
        pose.m_85836_();
        pose.m_252880_(0f, y, 0f);
        // Index 0 tilts -18 degrees and the other index tilts +18. The colours shift with i, so
        // slash 1 is less red and green.
        pose.m_252781_(Axis.f_252403_.m_252977_(i == 0 ? -18 : 18));
        float red = 1f - i * .23f, green = .94f - i * .09f, blue = 1f;
        // The arc grows from -1.75 to +1.75 rad. For example, appear 0.5 gives a stop of 0.
        float start = -1.75f, stop = start + appear * (-2f * start);
        // Glow and rim widths scale with radius/9, so radius 9 gives a glow width of 0.38.
        NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), vertex, radius,
                start, stop, .38f * radius / 9f, fade * .55f,
                red, green, blue, i == 1);
        NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), vertex, radius - .10f,
                start, stop, .055f, fade, 1f, .98f, .90f, i == 1);
        NewKingDuelVfx.rim(pose.m_85850_().m_252922_(), vertex, radius - .06f,
                start, stop, .18f * radius / 9f, fade * .75f,
                red, green, blue, i == 1);
        for (int j = 0; j < 3; j++)
            NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), vertex,
                    radius - (.30f + j * .13f) * radius / 9f,
                    -.80f + j * .60f, -.47f + j * .60f, .016f,
                    fade * .30f, red, green, blue, i == 1);
        pose.m_85849_();
    }

    /**
     * Clamps to 0–1, then applies smoothstep. For example, 0.25 gives 0.15625.
     */
    private static float ease(float value) {
        value = Mth.m_14036_(value, 0, 1);
        return value * value * (3 - 2 * value);
    }
}
