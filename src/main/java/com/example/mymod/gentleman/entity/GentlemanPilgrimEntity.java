/*
 * Runs a pilgrim mob through a small action cycle on the server: walk to the knight, wind up,
 * strike once, then recover, and a guardian's hit during the wind-up causes a stagger. The action
 * state, its timer and the knight lookup come from GentlemanRigMob, while this class maps action
 * codes to animation names and a glow level for rendering. The nextAttempt tick spaces the
 * attacks: it moves forward after each strike and after a stagger, and a new wind-up starts only
 * once game time reaches it.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanRules;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Паломник: подходит к рыцарю, замахивается и наносит удар. */
public class GentlemanPilgrimEntity extends GentlemanRigMob {
    /**
     * Action codes for this mob; any other code, including NONE, has no animation and falls into
     * the approach branch of the AI.
     */
    public static final int WINDUP = 1;
    public static final int STRIKE = 2;
    public static final int STAGGER = 3;
    /**
     * Game tick before which no new wind-up starts; it starts at 0, so the first attack can begin
     * as soon as the pilgrim is in reach.
     */
    private long nextAttempt;

    public GentlemanPilgrimEntity(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, GentlemanRules.PILGRIM_HEALTH)
                .m_22268_(Attributes.f_22279_, GentlemanRules.PILGRIM_SPEED).m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override public String animation(int action) {
        return switch (action) {
            case WINDUP -> "windup";
            case STRIKE -> "strike";
            case STAGGER -> "stagger";
            default -> null;
        };
    }

    // Свечение нарастает во время замаха и гаснет после удара.
    @Override public float glow(float partial) {
        // Wind-up ramps up linearly over 1.2 s (0.6 s in gives 0.5), strike fades out over 0.6 s
        // (0.3 s in gives 0.5), and every other action gives 0.
        float t = actionSeconds(partial);
        return switch (action()) {
            case WINDUP -> Math.min(1f, t / 1.2f);
            case STRIKE -> Math.max(0f, 1f - t / 0.6f);
            default -> 0f;
        };
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity knight = knight();
        if (knight == null) return;
        long now = level.m_46467_();
        // Reach grows with half the knight's width, so wider targets are engaged from further
        // away; the hit check at strike time allows 0.8 more.
        double reach = GentlemanRules.PILGRIM_REACH + knight.m_20205_() * 0.5;

        switch (action()) {
            case WINDUP -> {
                m_21573_().m_26573_();
                face(knight.m_20182_());
                // Particles appear every 6 ticks of the wind-up, not every tick.
                if (actionTicks() % 6L == 0L)
                    level.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_() + 2.4,
                            this.m_20189_(), 2, 0.15, 0.1, 0.15, 0.01);
                // The switch to STRIKE and the sound happen even when the knight is now out of
                // reach; only the damage and hit particles are skipped.
                if (actionTicks() >= GentlemanRules.PILGRIM_WINDUP) {
                    setAction(STRIKE);
                    if (this.m_20270_(knight) <= reach + 0.8) {
                        // The hit goes through the knight's own damage handling, which may still
                        // refuse it.
                        knight.m_6469_(this.m_269291_().m_269333_(this), GentlemanRules.PILGRIM_DAMAGE);
                        level.m_8767_(ParticleTypes.f_123746_, knight.m_20185_(), knight.m_20186_() + 1.0,
                                knight.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
                    }
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_12025_, SoundSource.HOSTILE, 1.2F, 0.6F);
                }
            }
            // The strike lasts 12 ticks, and the PILGRIM_RECOVER cooldown is counted from the tick
            // it ends.
            case STRIKE -> { m_21573_().m_26573_(); if (actionTicks() >= 12L) { setAction(NONE); nextAttempt = now + GentlemanRules.PILGRIM_RECOVER; } }
            case STAGGER -> { if (actionTicks() >= GentlemanRules.PILGRIM_STAGGER) setAction(NONE); }
            default -> {
                if (this.m_20270_(knight) > reach) {
                    // Repaths every 10 ticks or when the current path is done, instead of on every
                    // tick.
                    if (this.f_19797_ % 10 == 0 || this.m_21573_().m_26571_())
                        this.m_21573_().m_5624_(knight, 1.0);
                } else {
                    this.m_21573_().m_26573_();
                    face(knight.m_20182_());
                    if (now >= nextAttempt) {
                        setAction(WINDUP);
                        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12404_, SoundSource.HOSTILE, 1.5F, 0.7F);
                    }
                }
            }
        }
    }

    // Удар стража во время замаха сбивает паломника.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Base damage handling runs first; the stagger applies only if the hit landed, the pilgrim
        // survived, it was winding up and the source came from a guardian.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && this.m_6084_() && action() == WINDUP && fromGuardian(source)
                && this.m_9236_() instanceof ServerLevel level) {
            setAction(STAGGER);
            // The cooldown is the stagger length plus 20 ticks, so the next wind-up comes at least
            // one second after the stagger ends.
            nextAttempt = level.m_46467_() + GentlemanRules.PILGRIM_STAGGER + 20;
            level.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 2.2, this.m_20189_(),
                    12, 0.2, 0.2, 0.2, 0.02);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0F, 1.2F);
        }
        return hurt;
    }
}
