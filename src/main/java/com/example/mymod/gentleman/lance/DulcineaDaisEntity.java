package com.example.mymod.gentleman.lance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived pedestal entity: it rises when raised and fades once it is no longer held.
 */
public class DulcineaDaisEntity extends Entity {
    /** Game time the raise started, 0 until then. */
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);
    /** Game time the pedestal started fading, 0 while up. */
    private static final EntityDataAccessor<Long> FADE =
            SynchedEntityData.m_135353_(DulcineaDaisEntity.class, EntityDataSerializers.f_244073_);

    /** Ticks the pedestal takes to rise. */
    public static final int RISE_TICKS = 8;
    /** Ticks it takes to fade away again. */
    public static final int FADE_TICKS = 14;

    /**
     * Set by raise only and never saved, so a pedestal that was never raised is discarded on its
     * first server tick.
     */
    private UUID owner;

    public DulcineaDaisEntity(EntityType<? extends DulcineaDaisEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true); // no gravity
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(BORN, 0L);
        this.f_19804_.m_135372_(FADE, 0L);
    }

    /** Raise it—the pedestal begins to rise. */
    public void raise(Player holder) {
        this.owner = holder.m_20148_();
        this.f_19804_.m_135381_(BORN, m_9236_().m_46467_());
    }

    /** The pedestal starts to fade. */
    public void dissolve() {
        // The first fade time wins, so a repeated call never restarts the fade.
        if (this.f_19804_.m_135370_(FADE) == 0L) {
            this.f_19804_.m_135381_(FADE, m_9236_().m_46467_());
        }
    }

    /** 0→1 as the pedestal rises. */
    public float risen(float partial) {
        long born = this.f_19804_.m_135370_(BORN);
        if (born == 0L) {
            return 1.0F;
        }
        // Example: born at time 100, now 104 with partial 0.5 gives 4.5 / 8, about 0.56; from tick
        // 108 on it stays at 1.
        return Math.min(1.0F, (m_9236_().m_46467_() - born + partial) / (float) RISE_TICKS);
    }

    /** 0→1 over the fade. */
    public float faded(float partial) {
        long fade = this.f_19804_.m_135370_(FADE);
        if (fade == 0L) {
            return 0.0F;
        }
        return Math.min(1.0F, (m_9236_().m_46467_() - fade + partial) / (float) FADE_TICKS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // Fading and removal are decided on the server only; the client just reads the synced
        // times for its own drawing.
        if (m_9236_().f_46443_) {
            return;
        }
        long fade = this.f_19804_.m_135370_(FADE);
        // Example: fade began at 200, so the pedestal is removed on the first tick where the time
        // is 214 or later.
        if (fade != 0L && m_9236_().m_46467_() - fade >= FADE_TICKS) {
            m_146870_();
        }
        // Safety net: discard after 1000 ticks or without an owner.
        if (this.f_19797_ > 20 * 50 || this.owner == null) {
            m_146870_();
        }
        // Start fading once no longer held.
        if (fade == 0L && !CourtOfHonor.held(m_20148_())) {
            dissolve();
        }
    }

    /** Solid while up; a pedestal that is fading no longer collides. */
    @Override
    public boolean m_5829_() {
        // Reads the synced fade time, so client and server agree on when collision stops.
        return this.f_19804_.m_135370_(FADE) == 0L;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Discarded when loaded, so a saved pedestal never comes back after a reload.
        m_146870_(); // not kept across a reload
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
