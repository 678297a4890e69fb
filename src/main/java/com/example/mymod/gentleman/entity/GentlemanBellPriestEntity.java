package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Bell-Priest: keeps to its station and, when enemy besiegers are near,
 *  winds up and rings, hastening those within ten blocks. A guardian's hit during
 *  the windup staggers it. */
public class GentlemanBellPriestEntity extends GentlemanRigMob {

    /**
     * Action codes for GentlemanRigMob's animation state; 0 is idle.
     */
    public static final int WINDUP = 1;
    public static final int RING = 2;
    public static final int STAGGER = 3;

    /** Warm dust for the ring's note particles. */
    private static final DustParticleOptions NOTE =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.35F), 1.4F);

    /** Where it stands. */
    private Vec3 station;
    /** The earliest tick of the next ring. */
    private long nextRing;

    public GentlemanBellPriestEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.PRIEST_HEALTH)
                .m_22268_(Attributes.f_22279_, GentlemanRules.PRIEST_SPEED)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    /** Sets the station; the first ring comes no sooner than 60 ticks later. */
    public void station(Vec3 at, long now) {
        this.station = at;
        this.nextRing = now + 60L;
    }

    @Override
    public String animation(int action) {
        return switch (action) {
            case WINDUP -> "windup";
            case RING -> "ring";
            case STAGGER -> "stagger";
            default -> null;
        };
    }

    @Override
    public float glow(float partialTicks) {
        // The ring glow fades linearly from full to nothing over 0.9 seconds.
        return action() == RING ? Math.max(0, 1 - actionSeconds(partialTicks) / 0.9F) : 0;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();

        switch (action()) {
            case WINDUP -> {
                // Stand still and ring once the windup has played.
                m_21573_().m_26573_();
                // The ring fires 24 ticks into the windup unless a stagger interrupts first.
                if (actionTicks() >= GentlemanRules.BELL_WINDUP) ring(level, now);
            }
            case RING -> {
                if (actionTicks() >= 24) setAction(NONE);
            }
            case STAGGER -> {
                if (actionTicks() >= 14) setAction(NONE);
            }
            default -> {
                // Without a set station, the priest holds the spot where it first ticked idle.
                if (station == null) station = this.m_20182_();
                // More than three blocks from the station: walk back first.
                if (this.m_20182_().m_82557_(station) > 9.0) {
                    // Re-paths once a second or when the path is done, rather than every tick.
                    if (f_19797_ % 20 == 0 || m_21573_().m_26571_()) {
                        m_21573_().m_26519_(station.f_82479_, station.f_82480_, station.f_82481_, 1.0);
                    }
                    // No ring is started while walking back.
                    return;
                }
                m_21573_().m_26573_();
                // The priest only winds up when some besieger would receive the haste; otherwise
                // nextRing stays due.
                if (now >= nextRing && !hearers(level).isEmpty()) {
                    setAction(WINDUP);
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_11700_,
                            SoundSource.HOSTILE, 0.6F, 0.5F);
                }
            }
        }
    }

    /** The besiegers that hear the ring: living enemy-side mobs of this attempt
     *  within ten blocks, other than priests. */
    private List<Mob> hearers(ServerLevel level) {
        // The box inflation is a square prefilter; the distance check narrows it to a ten-block
        // sphere.
        return level.m_6443_(Mob.class, this.m_20191_().m_82400_(GentlemanRules.BELL_RADIUS), mob ->
                mob != this && mob.m_6084_() && !(mob instanceof GentlemanBellPriestEntity)
                        && mob.m_20270_(this) <= GentlemanRules.BELL_RADIUS
                        && GentlemanManager.faction(mob)
                                .filter(f -> "enemies".equals(f.side()) && f.attemptId().equals(attempt()))
                                .isPresent());
    }

    private void ring(ServerLevel level, long now) {
        setAction(RING);
        nextRing = now + GentlemanRules.BELL_COOLDOWN; // ten seconds between rings
        long until = now + GentlemanRules.BELL_HASTE_TICKS; // six seconds of haste

        // Hearers are taken again at the ring, so mobs that arrived or died during the windup
        // count correctly.
        for (Mob mob : hearers(level)) BellHaste.apply(mob, this, until);

        // Ring sounds from bell height.
        Vec3 bell = this.m_20182_().m_82520_(0, this.m_20206_() * 0.9, 0);
        level.m_6263_(null, bell.f_82479_, bell.f_82480_, bell.f_82481_,
                SoundEvents.f_11699_, SoundSource.HOSTILE, 2.5F, 0.45F);
        level.m_6263_(null, bell.f_82479_, bell.f_82480_, bell.f_82481_,
                SoundEvents.f_11668_, SoundSource.HOSTILE, 0.5F, 0.5F);

        // Three rings of note particles around the priest.
        for (int i = 0; i < 48; i++) {
            double a = Math.PI * 2 * i / 48;
            for (int ring = 0; ring < 3; ring++) {
                double reach = 3.0 + ring * 3.5;
                level.m_8767_(NOTE, this.m_20185_() + Math.cos(a) * reach,
                        this.m_20186_() + 0.3, this.m_20189_() + Math.sin(a) * reach,
                        1, 0, 0, 0, 0);
            }
        }
        level.m_8767_(ParticleTypes.f_123758_, bell.f_82479_, bell.f_82480_, bell.f_82481_,
                6, 0.6, 0.4, 0.6, 1.0);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Only a hit during the windup staggers; hits while idle or ringing change nothing here.
        if (hurt && m_6084_() && action() == WINDUP && fromGuardian(source)
                && this.m_9236_() instanceof ServerLevel level) {
            // A guardian's hit breaks the windup and delays the next ring by at
            // least three seconds.
            setAction(STAGGER);
            // Max keeps an already later ring from being pulled earlier.
            nextRing = Math.max(nextRing, level.m_46467_() + 60L);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11700_,
                    SoundSource.HOSTILE, 0.8F, 1.6F);
        }
        return hurt;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The station is only written once known; a priest loaded without one takes its position
        // on its next idle tick.
        if (station != null) {
            tag.m_128347_("StationX", station.f_82479_);
            tag.m_128347_("StationY", station.f_82480_);
            tag.m_128347_("StationZ", station.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("StationX")) {
            station = new Vec3(tag.m_128459_("StationX"), tag.m_128459_("StationY"), tag.m_128459_("StationZ"));
        }
    }
}
