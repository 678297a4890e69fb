// Stand-in for Minecraft's ArmorStand: just what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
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

    private boolean small;
    private boolean marker;

    public boolean m_31666_() { return small; }
    public boolean m_31677_() { return marker; }

    /**
     * Only Invisible, Small and Marker are saved here; Minecraft's stand also saves its pose,
     * equipment and arm and base-plate flags, while this stub keeps the head pose in memory only.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Invisible", m_20145_());
        tag.m_128379_("Small", small);
        tag.m_128379_("Marker", marker);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_6842_(tag.m_128471_("Invisible"));
        this.small = tag.m_128471_("Small");
        this.marker = tag.m_128471_("Marker");
        this.f_19794_ = marker;
        m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return marker ? EntityDimensions.m_20398_(0.0F, 0.0F) : super.m_6972_(pose).m_20388_(small ? 0.5F : 1.0F);
    }

    @Override public boolean m_6087_() { return super.m_6087_() && !marker; }

    public void m_31597_(Rotations pose) { this.headPose = pose; }
    public Rotations m_31680_() { return headPose; }

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity other) { }
    @Override public double m_6049_() { return 0.1D; }

    @Override
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    @Override
    public void m_6842_(boolean invisible) { super.m_6842_(invisible); }

    @Override public void m_5618_(float rot) { this.f_20884_ = this.f_19859_ = rot; this.f_20886_ = this.f_20885_ = rot; }
    @Override public void m_5616_(float rot) { this.f_20884_ = this.f_19859_ = rot; this.f_20886_ = this.f_20885_ = rot; }
    @Override protected float m_5632_(float bodyRot, float walked) { this.f_20884_ = this.f_19859_; this.f_20883_ = m_146908_(); return 0.0F; }
    @Override public void m_6210_() { super.m_6210_(); }
}
