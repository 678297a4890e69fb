/*
 * Looping sound that follows one entity and swells while its pose is in the STEP phase. Each tick
 * reads the pose, eases f_119573_ toward a target with a fast rise and slow fall, eases f_119574_
 * likewise, then moves to the entity. It stops once the entity reports m_213877_, or after more
 * than 24 idle ticks at near silence.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.MyMod;
import com.example.mymod.yukong.YukongMotionProfile;
import com.example.mymod.yukong.YukongPoseProfile;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

final class YukongWindSound extends AbstractTickableSoundInstance {
    private static final int RELEASE_TICKS = 24;

    private final Entity entity;
    private int idleTicks;

    YukongWindSound(Entity entity) {
        super(MyMod.YUKONG_WIND_SOUND.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.entity = entity;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        // Starts near silence so the first stride fades in.
        this.f_119573_ = 0.001F;
        this.f_119574_ = 0.90F;
        follow();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        if (entity.m_213877_()) {
            m_119609_();
            return;
        }
        ClientYukongState.PoseSample pose = ClientYukongState.pose(entity.m_19879_(), 0.0F);
        boolean striding = pose != null && pose.phase() == YukongPoseProfile.Phase.STEP;
        float surge = striding ? (float) YukongMotionProfile.speedFactor(pose.progress()) : 0.0F;
        // Example: surge 0.84 gives 0.30 × 0.72 = 0.216; surge 1.0 gives 0.30 × 0.864 ≈ 0.259.
        float target = striding ? 0.30F * (0.72F + 0.90F * (surge - 0.84F)) : 0.0F;
        // Closes half the gap per tick when rising, 12% when falling.
        f_119573_ += (target - f_119573_) * (target > f_119573_ ? 0.50F : 0.12F);
        f_119574_ += ((striding ? 0.92F + 0.30F * (surge - 0.84F) : 0.82F) - f_119574_) * 0.25F;
        idleTicks = striding ? 0 : idleTicks + 1;
        // Needs both the idle count and a faded level, so a brief pause between strides keeps the
        // loop alive.
        if (idleTicks > RELEASE_TICKS && f_119573_ < 0.004F) {
            m_119609_();
            return;
        }
        follow();
    }

    boolean isFor(Entity otherEntity) {
        return otherEntity == entity && !m_7801_();
    }

    private void follow() {
        f_119575_ = entity.m_20185_();
        f_119576_ = entity.m_20186_() + 0.9D;
        f_119577_ = entity.m_20189_();
    }
}
