// Stand-in for Minecraft's ArmorStand: just what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private Rotations headPose = new Rotations(0.0F, 0.0F, 0.0F);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    public void m_31597_(Rotations pose) { this.headPose = pose; }
    public Rotations m_31680_() { return headPose; }

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity other) { }
    @Override public double m_6049_() { return 0.1D; }

    @Override
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    @Override
    public boolean m_6087_() { return super.m_6087_(); }

    @Override
    public void m_6842_(boolean invisible) { super.m_6842_(invisible); }

    @Override public void m_5618_(float rot) { this.f_20884_ = this.f_19859_ = rot; this.f_20886_ = this.f_20885_ = rot; }
    @Override public void m_5616_(float rot) { this.f_20884_ = this.f_19859_ = rot; this.f_20886_ = this.f_20885_ = rot; }
    @Override protected float m_5632_(float bodyRot, float walked) { this.f_20884_ = this.f_19859_; this.f_20883_ = m_146908_(); return 0.0F; }
    @Override public void m_6210_() { super.m_6210_(); }
}
