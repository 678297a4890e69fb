// Stand-in for Minecraft's AbstractHurtingProjectile: just what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies without gravity, pushed by its power each tick (drag 0.95). */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        standInImpact(ProjectileUtil.m_278158_(this, this::m_5603_));
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_37283_();
        // Drag stays 0.95 even in water, where the game's class uses 0.8.
        m_20256_(motion.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(0.95D));
    }

    @Override
    protected boolean m_5603_(net.minecraft.world.entity.Entity target) { return super.m_5603_(target) && !target.f_19794_; }
}
