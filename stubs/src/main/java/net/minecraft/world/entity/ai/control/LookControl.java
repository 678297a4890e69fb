// Stand-in for Minecraft's LookControl: just what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head toward a wanted point, at most the given speeds per tick. */
public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_;
    protected double f_24942_;
    protected double f_24943_;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    /**
     * Fixed at 10 and 40 here; the game uses the mob's own head-turn speed and maximum pitch,
     * which default to these.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        double y = entity instanceof LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D;
        m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMax, xMax);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMax;
        this.f_24939_ = xMax;
        this.f_186068_ = 2;
    }

    public void m_8128_() {
        // With no look target left, this stub leaves the head as it is; the game turns the head
        // back toward the body.
        if (f_186068_ <= 0) return;
        --this.f_186068_;
        double dx = f_24941_ - f_24937_.m_20185_();
        double dy = f_24942_ - f_24937_.m_20188_();
        double dz = f_24943_ - f_24937_.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) > 1.0E-5D || horizontal > 1.0E-5D) {
            float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F;
            float pitch = (float) (-(Mth.m_14136_(dy, horizontal) * (180F / Math.PI)));
            f_24937_.m_5616_(Mth.m_14148_(f_24937_.m_6080_(), yaw, f_24938_));
            f_24937_.m_146926_(Mth.m_14148_(f_24937_.m_146909_(), pitch, f_24939_));
        }
    }

    public boolean m_186069_() { return f_186068_ > 0; }
    public double m_24969_() { return f_24941_; }
    public double m_24970_() { return f_24942_; }
    public double m_24971_() { return f_24943_; }
}
