/*
 * Keeps a trial statue fixed in place with its virtue synced to clients as a byte ordinal and
 * saved under the "Virtue" tag. After hangAt sets the anchor, each server tick pulls the statue
 * back if it has drifted, and the empty push and knockback overrides leave it unmoved. Three
 * damage types are refused outright, and when m_6667_ runs on the server
 * GentlemanManager.statueBroken is called before the superclass.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanTrial;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A trial statue; its virtue is synced to clients. */
public class GentlemanStatueEntity extends Mob {
    /**
     * Holds the virtue's ordinal as a byte; the default 0 reads as the first virtue.
     */
    private static final EntityDataAccessor<Byte> VIRTUE = SynchedEntityData.m_135353_(GentlemanStatueEntity.class, EntityDataSerializers.f_135027_);

    /** Point the statue is held at on the server; null until hung. */
    private Vec3 anchor;

    public GentlemanStatueEntity(EntityType<? extends GentlemanStatueEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true); this.m_21530_(); this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, GentlemanTrial.STATUE_HEALTH).m_22268_(Attributes.f_22284_, GentlemanTrial.STATUE_ARMOR).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(VIRTUE, (byte) 0); }

    /**
     * floorMod keeps any stored byte inside the enum: with four virtues, a stored 5 maps to index
     * 1 and -1 maps to index 3.
     */
    public GentlemanTrial.Virtue virtue() { GentlemanTrial.Virtue[] all = GentlemanTrial.Virtue.values(); return all[Math.floorMod(this.f_19804_.m_135370_(VIRTUE), all.length)]; }
    public void setVirtue(GentlemanTrial.Virtue virtue) { this.f_19804_.m_135381_(VIRTUE, (byte) virtue.ordinal()); }

    /** Places the statue and pins it to this point. */
    public void hangAt(Vec3 at) { this.anchor = at; this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server corrects position, and only after drift beyond a squared distance of
        // 0.0001 (0.01 blocks); zeroing motion keeps the drift from carrying on. The anchor is not
        // written to save data, so after a reload nothing is pinned until hangAt runs again.
        if (!m_9236_().f_46443_ && anchor != null && this.m_20182_().m_82557_(anchor) > 0.0001) {
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            this.m_20256_(Vec3.f_82478_);
        }
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // These three damage types are refused before the superclass sees them, so they never
        // reduce health.
        if (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268722_)) return false;
        return super.m_6469_(source, amount);
    }

    @Override public void m_6667_(DamageSource source) {
        if (!m_9236_().f_46443_) GentlemanManager.statueBroken(this, source);
        super.m_6667_(source);
    }

    protected boolean m_6125_() { return false; }
    public boolean m_6149_() { return false; }
    public boolean m_6785_(double distance) { return false; }
    public boolean m_6094_() { return false; }

    /** Pushes and knockback have no effect on the statue. */
    protected void m_7324_(Entity entity) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public void m_147240_(double strength, double x, double z) {}

    public boolean m_7301_(MobEffectInstance effect) { return false; }
    public boolean m_6573_(Player player) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128344_("Virtue", this.f_19804_.m_135370_(VIRTUE)); }

    @Override
    public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.f_19804_.m_135381_(VIRTUE, tag.m_128445_("Virtue")); }
}
