/*
 * A simple ballistic leap for a mob. launch turns a horizontal offset into a starting velocity
 * with a fixed upward kick. The owner then calls advance once per tick with a rising tick count;
 * it moves the mob by its velocity, applies gravity and drag, and reports whether the mob is
 * airborne, has landed or has timed out. ExpeditionLegionEntity only starts leaps for inRange
 * distances and waits COOLDOWN game ticks between them.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

final class LegionLeapMotion {
    static final int COOLDOWN = 160;
    private LegionLeapMotion() {}

    enum Result {
        AIRBORNE,
        LANDED,
        TIMED_OUT
    }

    /**
     * Inclusive bounds: 4.0 and 15.0 both pass.
     */
    static boolean inRange(double distance) {
        return distance >= 4.0D
                && distance <= 15.0D;
    }

    static void launch(Mob actor, Vec3 horizontal, boolean arrival) {
        actor.m_21557_(true);
        actor.m_21573_().m_26573_();
        // The offset is spread over 20 ticks, or 21 for an arrival: an offset of 10 gives 0.5 per
        // tick across, with 0.78 upward (0.82 for an arrival).
        actor.m_20256_(horizontal.m_82490_(1.0D / (arrival ? 21 : 20)).m_82520_(0.0D, arrival ? 0.82D : 0.78D, 0.0D));
        actor.f_19812_ = true;
        actor.f_19864_ = true;
    }

    /**
     * The mob moves first and the outcome is checked afterwards. Landing needs m_20096_, a
     * velocity that is level or falling, and ticks over 2, so the launch from the ground is not
     * counted. The 80-tick timeout applies only when it has not landed. Otherwise y becomes
     * y*0.98-0.08 (for example 0.78 becomes 0.6844), and horizontal speed is kept undamped unless
     * f_19862_ zeroes it.
     */
    static Result advance(Mob actor, int ticks) {
        Vec3 velocity = actor.m_20184_();
        actor.m_6478_(MoverType.SELF, velocity);
        actor.f_19789_ = 0.0F;
        actor.f_19812_ = true;
        actor.f_19864_ = true;
        if (actor.m_20096_() && (velocity.f_82480_ <= 0.0D) && ticks > 2) {
            return Result.LANDED;
        }
        if (ticks >= 80) {
            return Result.TIMED_OUT;
        }
        actor.m_20334_(actor.f_19862_ ? 0.0D : velocity.f_82479_,
                (actor.f_19863_ ? 0.0D : velocity.f_82480_) * 0.98D - 0.08D,
                actor.f_19862_ ? 0.0D : velocity.f_82481_);
        return Result.AIRBORNE;
    }
}
