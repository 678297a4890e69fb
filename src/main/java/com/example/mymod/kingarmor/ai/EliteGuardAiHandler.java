/*
 * Runs the default combat technique of high-rank King guard leaders once per server tick. A leader
 * not busy with another listed ability either advances its running leap, or counts down its
 * cooldown and tries a start. jinjun and yueshen guards hand off to their own handlers, while
 * other legions get the leap run here. Leap state lives in the skeleton's persistent data under
 * the keys below, which beginLeap, handleLeapTick and finishLeap share.
 */
package com.example.mymod.kingarmor.ai;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionAbilityHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * High-rank King guards fight with legion techniques instead of one generic leap.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EliteGuardAiHandler {

    /**
     * Cooldown in server ticks; it is lowered only on ticks that reach tickCooldown, so it pauses
     * while a leap or a listed ability runs.
     */
    private static final String LEAP_COOLDOWN_KEY = "mymod:leap_cooldown";
    private static final String LEAP_TARGET_ID_KEY = "mymod:leap_target_id";
    /**
     * Counts down from LEAP_TOTAL_DURATION; isLeapActive and the server tick test this entry to
     * tell that a leap is running.
     */
    private static final String LEAP_TICK_COUNTER_KEY = "mymod:leap_tick_counter";
    private static final int LEAP_WINDUP = 5;
    /**
     * With elapsed = 18 - remaining, elapsed 0 to 4 is the standing windup, and the leap is forced
     * to land when the counter reads 0, so handleLeapTick runs at most 19 times per leap.
     */
    private static final int LEAP_TOTAL_DURATION = 18;

    private EliteGuardAiHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases; stepping only at END moves each counter once per
        // tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        for (Skeleton sk : KingGuardTracker.leaders()) {
            if (!LegionManager.isHighRank(sk))
                continue;
            if (MeteorFallHandler.isActive(sk) || BlazingSunLeapHandler.isActive(sk)
                    || IronCavalryHandler.isActive(sk) || YueshenMoonRiteHandler.isActive(sk))
                continue;

            // A running leap takes the whole tick and skips the cooldown countdown.
            if (sk.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY)) {
                handleLeapTick(sk);
                continue;
            }

            tickCooldown(sk);
            tryStartLeap(sk);
        }
    }

    /** 高阶近卫的默认战技选择：进军、月神各用本家战技，其余军团跳跃冲击。 */
    private static void tryStartLeap(Skeleton sk) {
        // A start needs zero cooldown, m_20096_ true, and a live target that the legion rules
        // allow.
        if (getCooldown(sk) > 0 || !sk.m_20096_())
            return;
        LivingEntity target = sk.m_5448_();
        if (target == null || !target.m_6084_() || !LegionRelations.canTarget(sk, target))
            return;

        double dist = sk.m_20270_(target);
        String legion = sk.getPersistentData().m_128461_("LegionType");
        // jinjun uses the blazing-sun technique for distances above 2 and up to 22 unless the
        // mounted ultimate is reserved; the cooldown is set only when that handler reports a
        // start.
        if ("jinjun".equals(legion)) {
            if (dist <= 2.0 || LegionAbilityHandler.shouldReserveMountedUltimate(sk)
                    || dist > 22.0) return;
            if (BlazingSunLeapHandler.tryStartLegion(sk, target)) {
                setCooldown(sk, 200 + sk.m_217043_().m_188503_(200));
            }
            return;
        }
        // No cooldown is set for yueshen, so the rite is attempted each tick the target is within
        // 12.
        if ("yueshen".equals(legion)) {
            if (dist > 12.0) return;
            YueshenMoonRiteHandler.tryStart(sk, target);
            return;
        }
        if (dist <= 2.0 || dist > 14.0)
            return;

        // The cooldown is 200 plus a random extra drawn with bound 200.
        beginLeap(sk, target, 200 + sk.m_217043_().m_188503_(200));
    }

    /** 强制发动战技；不检查是否为高阶近卫。 */
    public static boolean forceStartLeap(Skeleton sk, LivingEntity target, int cooldown) {
        // Skips the rank, ground, distance and cooldown checks; for other legions a leap already
        // running is cancelled without impact before the new one starts.
        if (MeteorFallHandler.isActive(sk) || IronCavalryHandler.isActive(sk)
                || target == null || !target.m_6084_() || !LegionRelations.canTarget(sk, target))
            return false;
        String legion = sk.getPersistentData().m_128461_("LegionType");
        if ("jinjun".equals(legion)) {
            boolean ok = BlazingSunLeapHandler.tryStartLegion(sk, target);
            if (ok) setCooldown(sk, cooldown);
            return ok;
        }
        if ("yueshen".equals(legion)) return YueshenMoonRiteHandler.tryStart(sk, target);
        cancelLeap(sk);
        beginLeap(sk, target, cooldown);
        return true;
    }

    public static boolean isLeapActive(Skeleton sk) {
        return sk.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY);
    }

    private static void beginLeap(Skeleton sk, LivingEntity target, int cooldown) {
        sk.getPersistentData().m_128405_(LEAP_TARGET_ID_KEY, target.m_19879_());
        sk.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, LEAP_TOTAL_DURATION);
        sk.m_21573_().m_26573_();
        sk.m_20256_(Vec3.f_82478_);
        setCooldown(sk, cooldown);

        if (sk.m_9236_() instanceof ServerLevel sl) {
            spawnRing(sl, sk.m_20182_(), 1.2, ParticleTypes.f_123744_, 16);
            sl.m_8767_(ParticleTypes.f_123777_, sk.m_20185_(), sk.m_20186_() + 0.1,
                    sk.m_20189_(), 12, 0.5, 0.05, 0.5, 0.015);
        }
    }

    private static void handleLeapTick(Skeleton sk) {
        int remaining = sk.getPersistentData().m_128451_(LEAP_TICK_COUNTER_KEY);
        Entity te = sk.m_9236_().m_6815_(sk.getPersistentData().m_128451_(LEAP_TARGET_ID_KEY));
        if (!(te instanceof LivingEntity target) || !target.m_6084_()
                || !LegionRelations.canTarget(sk, target)) {
            finishLeap(sk, false);
            return;
        }

        int elapsed = LEAP_TOTAL_DURATION - remaining;
        // During the windup the guard stays still facing the target, and on even elapsed ticks a
        // growing ring appears: elapsed 0, 2 and 4 give radius 0.8, 1.16 and 1.52 with 12, 16 and
        // 20 particles.
        if (elapsed < LEAP_WINDUP) {
            sk.m_20256_(Vec3.f_82478_);
            sk.m_21563_().m_24960_(target, 90f, 90f);

            if (sk.m_9236_() instanceof ServerLevel sl && elapsed % 2 == 0) {
                spawnRing(sl, sk.m_20182_(), 0.8 + elapsed * 0.18,
                        ParticleTypes.f_123797_, 12 + elapsed * 2);
            }
        } else {
            // Aims 0.4 above the target; only the horizontal offset sets the direction, and a gap
            // under 0.001 gives a zero direction rather than normalizing a near-zero vector.
            Vec3 toTarget = target.m_20182_().m_82520_(0.0, 0.4, 0.0).m_82546_(sk.m_20182_());
            double flatDist = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
            Vec3 flatDir = flatDist < 0.001 ? Vec3.f_82478_
                    : new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_).m_82541_();

            // A gap of 5 gives 0.45 + 0.6 = 1.05, and gaps of 7.5 or more reach the 1.35 cap. Lift
            // is a fixed 0.78 for elapsed 5 to 8; after that a target 2 higher gives 0.36 - 0.18 =
            // 0.18, floored at -1.0.
            double horizontal = Math.min(1.35, 0.45 + flatDist * 0.12);
            double vertical = elapsed < LEAP_WINDUP + 4
                    ? 0.78
                    : Math.max(-1.0, toTarget.f_82480_ * 0.18 - 0.18);
            sk.m_20256_(flatDir.m_82490_(horizontal).m_82520_(0.0, vertical, 0.0));
            sk.f_19864_ = true;
            sk.m_21563_().m_24960_(target, 90f, 90f);

            if (sk.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123744_, sk.m_20185_(), sk.m_20186_() + 0.35,
                        sk.m_20189_(), 4, 0.25, 0.2, 0.25, 0.02);
                sl.m_8767_(ParticleTypes.f_123796_, sk.m_20185_(), sk.m_20186_() + 0.1,
                        sk.m_20189_(), 2, 0.2, 0.05, 0.2, 0.01);
            }
        }

        // Impact fires when the guard's box grown by 0.45 touches the target's box, when m_20096_
        // holds from elapsed 9 on, or when time runs out, so a miss still strikes where the guard
        // is.
        boolean near = sk.m_20191_().m_82400_(0.45).m_82381_(target.m_20191_());
        boolean settled = elapsed > LEAP_WINDUP + 3 && sk.m_20096_();
        if (remaining <= 0 || near || settled) {
            finishLeap(sk, true);
            return;
        }

        // Lowered after the end checks, so the last check sees 0 at elapsed 18.
        sk.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, remaining - 1);
    }

    private static void finishLeap(Skeleton sk, boolean impact) {
        // The cooldown entry is kept, so it resumes counting after the leap.
        sk.getPersistentData().m_128473_(LEAP_TICK_COUNTER_KEY);
        sk.getPersistentData().m_128473_(LEAP_TARGET_ID_KEY);
        sk.m_20256_(Vec3.f_82478_);
        sk.f_19864_ = true;

        if (!impact || !(sk.m_9236_() instanceof ServerLevel sl))
            return;
            Vec3 pos = sk.m_20182_();
            // The impact reaches 4 horizontally and 2 vertically from the landing point.
            AABB area = new AABB(pos, pos).m_82377_(4.0, 2.0, 4.0);
            List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, area,
                    candidate -> LegionRelations.canTarget(sk, candidate));
            for (LivingEntity candidate : targets) {
                // Candidates also need the sanctuary rules to allow the hit for the guard's
                // responsible entity; a 0.5 hit that m_6469_ rejects gets no aggro or push.
                if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(sk), sk, candidate).allowed()) continue;
                candidate.f_19802_ = 0;
                if (!candidate.m_6469_(sk.m_269291_().m_269333_(sk), 0.5f))
                    continue;
                if (candidate instanceof Mob mob)
                    mob.m_6710_(sk);
                // Pushes 0.35 away from the landing point plus 0.12 up, skipped when the offset is
                // almost zero.
                Vec3 kb = candidate.m_20182_().m_82546_(pos);
                if (kb.m_165925_() > 0.001) {
                    Vec3 push = kb.m_82541_().m_82490_(0.35);
                    candidate.m_5997_(push.f_82479_, 0.12, push.f_82481_);
                }
            }

            spawnRing(sl, pos, 1.5, ParticleTypes.f_123744_, 20);
            spawnRing(sl, pos, 3.4, ParticleTypes.f_123797_, 36);
            sl.m_8767_(ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_ + 0.15, pos.f_82481_,
                    30, 1.4, 0.2, 1.4, 0.08);
            sl.m_8767_(ParticleTypes.f_123777_, pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_,
                    18, 1.0, 0.1, 1.0, 0.03);
            sl.m_5594_(null, sk.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.1f, 0.75f);
            sl.m_5594_(null, sk.m_20183_(), SoundEvents.f_12361_, SoundSource.HOSTILE, 1.4f, 0.65f);
    }

    public static void cancelLeap(Skeleton sk) {
        // With no leap running this leaves state unchanged; otherwise it ends the leap without
        // damage or effects.
        if (!sk.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY))
            return;
        finishLeap(sk, false);
    }

    private static void spawnRing(ServerLevel sl, Vec3 center, double radius,
                                  SimpleParticleType particle, int count) {
        // Count 16 spaces particles 22.5 degrees apart, 0.08 above center; count 0 spawns nothing.
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI * i / count;
            sl.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.08,
                    center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void tickCooldown(Skeleton sk) {
        int cooldown = getCooldown(sk);
        if (cooldown > 0)
            sk.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, cooldown - 1);
    }

    private static int getCooldown(Skeleton sk) {
        return sk.getPersistentData().m_128451_(LEAP_COOLDOWN_KEY);
    }

    private static void setCooldown(Skeleton sk, int value) {
        sk.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, value);
    }
}
