package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.entity.GentlemanSteedEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The steed summoned by the lance's ride skill. Its motion is driven by the skill each tick;
 * it removes itself once its rider is gone or it grows too old, and never survives a reload.
 */
public class ChosenSteedEntity extends GentlemanSteedEntity {

    private static final EntityDataAccessor<Float> RATE =
            SynchedEntityData.m_135353_(ChosenSteedEntity.class, EntityDataSerializers.f_135029_);
    // game time the fade-out started, 0 while whole
    private static final EntityDataAccessor<Long> FADE =
            SynchedEntityData.m_135353_(ChosenSteedEntity.class, EntityDataSerializers.f_244073_);

    private UUID rider;

    public ChosenSteedEntity(EntityType<? extends ChosenSteedEntity> type, Level level) {
        super(type, level);
        this.setLook(Look.BLESSED);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Playback rate defaults to 1 and fade start to 0; a value of 0 means not fading.
        this.f_19804_.m_135372_(RATE, 1f);
        this.f_19804_.m_135372_(FADE, 0L);
    }

    /** Binds the steed to the player it carries. */
    public void bindTo(Player player) {
        this.rider = player.m_20148_();
    }

    public UUID boundTo() {
        return this.rider;
    }

    /** Plays an action clip at the given playback speed. */
    public void act(int action, float rate) {
        this.f_19804_.m_135381_(RATE, rate);
        this.setAction(action);
    }

    @Override
    public float actionSeconds(float partial) {
        // Clip time scales by the synced rate, so a rate of 2 plays the clip twice as fast.
        return super.actionSeconds(partial) * this.f_19804_.m_135370_(RATE);
    }

    /** Starts the dissolve; removing the steed is left to the caller. */
    public void fade() {
        this.f_19804_.m_135381_(FADE, this.m_9236_().m_46467_());
    }

    /** 0 while whole, then rising to 1 over the ten ticks after fade() was called. */
    public float fading(float partialTicks) {
        long start = this.f_19804_.m_135370_(FADE);
        if (start == 0L) {
            return 0f;
        }
        return Math.min(1f, (this.m_9236_().m_46467_() - start + partialTicks)
                / 10.0F);
    }

    /**
     * Body and head yaw stay pinned to the yaw the server sets instead of easing toward the
     * body target.
     */
    @Override
    protected float m_5632_(float bodyTarget, float headTarget) {
        // The client copies the head yaw the server sent into the body yaw and rotation; the
        // server forces body and head to its own rotation.
        if (this.m_9236_().f_46443_) {
            this.f_20883_ = this.f_20885_;
            this.m_146922_(this.f_20885_);
        } else {
            this.f_20883_ = this.m_146908_();
            this.f_20885_ = this.m_146908_();
        }
        return headTarget;
    }

    /** Snaps every yaw to face the given direction at once. */
    public void faceNow(Vec3 dir) {
        // A near-zero direction has no defined yaw, so the current facing is kept.
        if (dir.m_165925_() < 1.0e-6) {
            return;
        }
        // Subtracting 90 converts atan2's angle from +X to yaw, where 0 faces +Z.
        float yaw = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0);
        this.m_146922_(yaw);
        // The previous-tick yaw is set too, so clients do not show an interpolated turn.
        this.f_19859_ = yaw;
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    /** Extra seat height for player riders. */
    static final double PLAYER_SEAT_LIFT = 0.38;

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        double lift = passenger instanceof Player ? PLAYER_SEAT_LIFT : 0.0;
        moveFunction.m_20372_(passenger, this.m_20185_(), this.m_20186_() + this.m_6048_()
                + passenger.m_6049_() + lift, this.m_20189_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Server side only: the steed removes itself with no bound rider, after 1800 ticks, or
        // once its rider is no longer in this level.
        if (!this.m_9236_().f_46443_
                && (this.rider == null || this.f_19797_ > 1800
                || this.m_9236_().m_46003_(this.rider) == null)) {
            this.m_146870_();
        }
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // a loaded steed has lost its ride, so it goes at once
        this.m_146870_();
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /** Where the steed stands. */
    public Vec3 feet() {
        return this.m_20182_();
    }
}
