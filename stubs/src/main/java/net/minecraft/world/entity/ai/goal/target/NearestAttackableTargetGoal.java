// Stand-in for Minecraft's NearestAttackableTargetGoal: just what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    @Nullable protected LivingEntity f_26050_;
    @Nullable private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach,
                                       @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.f_26048_ = targetType;
        this.f_26049_ = m_186073_(interval);
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }

    protected void m_26073_() {
        double range = m_7623_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (T e : f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82377_(range, 4.0D, range), e -> true)) {
            // Only attackability, the selector and sight are checked here; the game's targeting
            // test also skips targets allied with the mob.
            if (e == f_26135_ || !f_26135_.m_6779_(e) || selector != null && !selector.test(e)) continue;
            if (f_26136_ && !f_26135_.m_21574_().m_148306_(e)) continue;
            double d = e.m_20280_(f_26135_);
            double seen = range * Math.max(e.m_20968_(f_26135_), 2.0D / range);
            if (d < bestDist && d <= seen * seen) {
                bestDist = d;
                best = e;
            }
        }
        this.f_26050_ = best;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        this.f_26137_ = f_26050_;
    }

    public void m_26070_(@Nullable LivingEntity target) { this.f_26050_ = target; }
}
