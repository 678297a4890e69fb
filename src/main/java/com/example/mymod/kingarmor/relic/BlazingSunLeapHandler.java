/*
 * Runs a charge-then-leap attack with a landing shockwave for players and several kinds of mobs. A
 * start method records a Charge keyed by the actor's UUID, and the server tick ages it. At
 * LEAP_CHARGE_TICKS an auto-release charge becomes a Leap, while a player charge waits for
 * releasePlayer, which picks a short attack, a leap or the cavalry move from the charge's age.
 * Each Leap carries its actor along a sine arc over LEAP_TICKS ticks with gravity suspended, then
 * damages the area around the landing point and restores gravity. CHARGES, LEAPS and DUNGEON_RULES
 * are shared static state, and every exit path clears an actor's entries together.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.RoyalDamage;
import com.example.mymod.kingarmor.boss.RoyalDashMotion;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.victory.VictoryCombatHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Wind-up, leap, and landing shockwave for the Blazing Sun. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunLeapHandler {
    /**
     * Charge age at which a player release becomes a leap, and at which an auto-release charge
     * leaps on its own.
     */
    public static final int LEAP_CHARGE_TICKS = 20;
    /**
     * Player charge age at which release starts the cavalry move instead; the cue for it plays
     * only for players.
     */
    public static final int CAVALRY_CHARGE_TICKS = 40;

    /**
     * Flight length in ticks; each tick's arc progress is age / 18.
     */
    private static final int LEAP_TICKS = 18;
    /**
     * Horizontal distance for every leap except a royal one, which uses the requested offset's
     * length clamped to 6–24.
     */
    private static final double LEAP_DISTANCE = 13.0;
    /**
     * Peak arc height, reached at progress 0.5, where sin(0.5π) * 5.8 = 5.8.
     */
    private static final double LEAP_HEIGHT = 5.8;
    /**
     * Horizontal half-width of the impact box; its vertical half-height is 3.5.
     */
    private static final double IMPACT_RADIUS = 7.0;
    private static final float IMPACT_DAMAGE = 8.0F;

    /**
     * One pending charge per actor UUID; a new put replaces the old one.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * Leaps in flight; an actor in either this map or CHARGES counts as active.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();
    /**
     * Filled only by tryStartDungeon; read by startLeap and canHarm, and removed wherever that
     * actor's charge or leap ends.
     */
    private static final Map<UUID, DungeonRules> DUNGEON_RULES = new HashMap<>();

    /**
     * harm picks impact victims in place of the default faction rules; clampLanding adjusts the
     * desired landing point before the ground search.
     */
    private record DungeonRules(BiPredicate<LivingEntity, LivingEntity> harm, UnaryOperator<Vec3> clampLanding) {}

    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.64F, 0.08F), 1.35F);
    private static final DustParticleOptions PALE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.90F, 0.42F), 1.05F);

    private BlazingSunLeapHandler() {}

    /**
     * Refuses if the Blazing Sun check fails, another Victory, meteor, cavalry or leap action is
     * running, the item is on cooldown, or m_20159_() is true. Otherwise it records a charge with
     * no target and manual release. requiresWeapon is true, so tickCharges drops the charge once
     * the item check fails.
     */
    public static boolean beginPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || VictoryCombatHandler.isUltimateActive(player)
                || VictoryCombatHandler.isSelfChargeActive(player)
                || player.m_36335_().m_41519_(MyMod.BLAZING_SUN.get())
                || player.m_20159_()
                || PlayerMeteorFallHandler.isActive(player)
                || IronCavalryHandler.isActive(player)
                || isActive(player)) {
            return false;
        }
        CHARGES.put(player.m_20148_(), new Charge(player.m_284548_(), player.m_20148_(), null,
                NewKingEncounterManager.encounterId(player).orElse(null), false, true));
        return true;
    }

    /**
     * The charge is removed first, so it is consumed even when the method returns early below.
     */
    public static void releasePlayer(ServerPlayer player, int targetEntityId) {
        Charge charge = CHARGES.remove(player.m_20148_());
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) return;
        // No pending charge, for example one dropped by tickCharges, still gives a short attack.
        if (charge == null) {
            performShortAttack(player, targetEntityId);
            return;
        }
        // A charge recorded in a different level is discarded with no action.
        if (charge.level() != player.m_9236_()) return;
        // Picks by age: 40 or more starts the cavalry move, 20–39 leaps along the flattened look,
        // and under 20 short-attacks. For example, a release at age 25 leaps.
        if (charge.age() >= CAVALRY_CHARGE_TICKS) {
            IronCavalryHandler.tryStartPlayer(player);
        } else if (charge.age() >= LEAP_CHARGE_TICKS) {
            startLeap(player, horizontalLook(player), charge.encounterId());
        } else {
            performShortAttack(player, targetEntityId);
        }
    }

    /**
     * Drops only the pending charge; a leap already in flight continues.
     */
    public static void cancelPlayer(ServerPlayer player) {
        CHARGES.remove(player.m_20148_());
    }

    /**
     * Only champions holding the Blazing Sun qualify. Their charge auto-releases at the target and
     * still requires the item, and its encounter id lets cancelEncounter stop it.
     */
    public static boolean tryStartBoss(OldKingdomLegionEntity commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level)
                || !commander.isChampion()
                || !target.m_6084_()
                || !commander.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || commander.m_20159_()
                || isActive(commander)
                || IronCavalryHandler.isActive(commander))
            return false;
        CHARGES.put(commander.m_20148_(), new Charge(level, commander.m_20148_(), target.m_20148_(),
                commander.getEncounterId(), true, true));
        commander.m_21573_().m_26573_();
        return true;
    }

    public static boolean tryStartNewKing(NewKingBossEntity boss, LivingEntity target) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || boss.m_20159_() || isActive(boss) || IronCavalryHandler.isActive(boss)) return false;
        // The weapon is equipped here, so this charge does not require the item check.
        NewKingWeapons.equip(boss, RoyalDuelMove.HEAVY_LEAP);
        CHARGES.put(boss.m_20148_(), new Charge(level, boss.m_20148_(), target.m_20148_(), boss.getEncounterId(), true, false));
        boss.m_21573_().m_26573_();
        return true;
    }

    /**
     * scope is stored as the charge's encounter id, so cancelEncounter(scope) removes these
     * charges together with their rules.
     */
    public static boolean tryStartDungeon(Mob actor, LivingEntity target, UUID scope,
                                          BiPredicate<LivingEntity, LivingEntity> harm,
                                          UnaryOperator<Vec3> clampLanding) {
        if (!(actor.m_9236_() instanceof ServerLevel level)
                || target == null
                || !target.m_6084_()
                || actor.m_20159_()
                || isActive(actor)
                || IronCavalryHandler.isActive(actor)) return false;
        // Rules are stored before the charge so they already apply when startLeap clamps the
        // landing and when impact picks victims.
        DUNGEON_RULES.put(actor.m_20148_(), new DungeonRules(harm, clampLanding));
        CHARGES.put(actor.m_20148_(), new Charge(level, actor.m_20148_(), target.m_20148_(), scope, true, false));
        actor.m_21573_().m_26573_();
        return true;
    }

    /**
     * Limited to high-rank commanders whose persistent "LegionType" is "jinjun" and that may
     * target the victim. The encounter id is null, so cancelEncounter never removes these charges.
     */
    public static boolean tryStartLegion(Skeleton commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(commander)
                || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(commander, target)
                || commander.m_20159_()
                || MeteorFallHandler.isActive(commander)
                || isActive(commander)
                || IronCavalryHandler.isActive(commander)) return false;
        CHARGES.put(commander.m_20148_(), new Charge(level, commander.m_20148_(), target.m_20148_(), null, true, false));
        commander.m_21573_().m_26573_();
        return true;
    }

    /**
     * Also serves as GravityHoldManager's predicate for the player hold.
     */
    public static boolean isActive(LivingEntity actor) {
        UUID id = actor.m_20148_();
        return CHARGES.containsKey(id) || LEAPS.containsKey(id);
    }

    /**
     * Charges whose encounter id is null never match, because equals is called on the given id.
     */
    public static void cancelEncounter(UUID encounterId) {
        CHARGES.values().removeIf(charge -> {
            if (!encounterId.equals(charge.encounterId())) return false;
            DUNGEON_RULES.remove(charge.actorId());
            return true;
        });
        // Iterates a copy so the maps can change during the loop. The identity check skips an
        // entry replaced meanwhile, and remove(id, leap) lets cleanup run only for the leap
        // actually removed.
        for (Map.Entry<UUID, Leap> entry : List.copyOf(LEAPS.entrySet())) {
            UUID id = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(id) != leap || !encounterId.equals(leap.encounterId)) continue;
            if (LEAPS.remove(id, leap)) leap.cleanup();
            DUNGEON_RULES.remove(id);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Charges are ticked before leaps, so a leap started by tickCharges gets its first flight
        // tick in the same server tick.
        if (event.phase != TickEvent.Phase.END) return;
        tickCharges();
        tickLeaps();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { removeActor(event.getEntity()); }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) { removeActor(event.getEntity()); }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) { removeActor(event.getEntity()); }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs before the levels are saved, so no leaper is stored without gravity. Takes a
        // snapshot and clears every map before cleanup, so anything cleanup triggers sees no
        // active charge or leap.
        List<Leap> leaps = List.copyOf(LEAPS.values());
        LEAPS.clear();
        CHARGES.clear();
        DUNGEON_RULES.clear();
        leaps.forEach(Leap::cleanup);
    }

    /**
     * Uses the iterator to remove entries while walking the map. A charge is dropped when its
     * actor is missing, not living or fails the state checks, or when it requires the Blazing Sun
     * and fails the item check.
     */
    private static void tickCharges() {
        Iterator<Map.Entry<UUID, Charge>> it = CHARGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Charge> entry = it.next();
            Charge charge = entry.getValue();
            Entity raw = charge.level().m_8791_(charge.actorId());
            if (!(raw instanceof LivingEntity actor) || !actor.m_6084_() || actor.m_213877_()
                    || actor.m_20159_()
                    || (charge.requiresWeapon() && !actor.m_21205_().m_150930_(MyMod.BLAZING_SUN.get()))) {
                it.remove();
                continue;
            }
            // Age is incremented before any check, so the first tick sees age 1 and an
            // auto-release charge leaps on its 20th tick.
            int age = charge.age() + 1;
            charge.setAge(age);
            LivingEntity target = charge.targetId() == null ? null : living(charge.level(), charge.targetId());
            // An auto-release charge without a live target is abandoned together with its dungeon
            // rules. Otherwise the actor is held in place and turned toward the target every tick.
            if (charge.autoRelease()) {
                if (target == null || !target.m_6084_()) {
                    it.remove();
                    DUNGEON_RULES.remove(charge.actorId());
                    continue;
                }
                actor.m_20256_(Vec3.f_82478_);
                if (actor instanceof Mob mob) mob.m_21573_().m_26573_();
                face(actor, target.m_20182_());
            }
            // Charge particles appear at ages 4, 8, 12 and so on.
            if (age % 4 == 0) renderCharge(charge.level(), actor, age);
            // The equality fires once. Player charges keep aging past 20 until release, which is
            // how they reach 40.
            if (age == LEAP_CHARGE_TICKS) {
                readyCue(charge.level(), actor);
                if (charge.autoRelease()) {
                    it.remove();
                    // The charge is removed before startLeap. The offset is the target's position
                    // plus its m_20184_() vector scaled by 6 with y zeroed, minus the actor's
                    // position. Its length matters only for a royal leap: for example, 15 gives a
                    // distance of 15 and 30 is clamped to 24.
                    Vec3 prediction = target.m_20182_().m_82549_(target.m_20184_().m_82542_(6.0, 0.0, 6.0)).m_82546_(actor.m_20182_());
                    startLeap(actor, prediction, charge.encounterId());
                }
            } else if (age == CAVALRY_CHARGE_TICKS && actor instanceof ServerPlayer) {
                cavalryReadyCue(charge.level(), actor);
            }
        }
    }

    /**
     * Same copy and identity checks as cancelEncounter. A finished leap is cleaned up only if this
     * call removed it.
     */
    private static void tickLeaps() {
        for (Map.Entry<UUID, Leap> entry : List.copyOf(LEAPS.entrySet())) {
            UUID id = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(id) != leap) continue;
            if (leap.tick() && LEAPS.remove(id, leap)) {
                leap.cleanup();
                DUNGEON_RULES.remove(id);
            }
        }
    }

    /**
     * Silently refuses non-server levels, players with a Victory ultimate or self charge running,
     * and actors already leaping. The caller has already removed the charge, so a refusal leaves
     * the actor idle.
     */
    private static void startLeap(LivingEntity actor, Vec3 requestedDirection, UUID encounterId) {
        if (!(actor.m_9236_() instanceof ServerLevel level)
                || actor instanceof ServerPlayer player && (VictoryCombatHandler.isUltimateActive(player)
                || VictoryCombatHandler.isSelfChargeActive(player))
                || LEAPS.containsKey(actor.m_20148_())) return;
        // The vertical part is dropped. An offset shorter than about 0.1 (squared length below
        // 0.01) falls back to the flattened look.
        Vec3 direction = requestedDirection.m_82542_(1.0, 0.0, 1.0);
        if (direction.m_82556_() < 0.01) direction = horizontalLook(actor);
        // Only a New King in the LONE_KING phase takes the royal path, with its variable distance
        // and stricter checks.
        boolean royal = actor instanceof NewKingBossEntity boss
                && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING;
        double distance = royal ? Mth.m_14008_(direction.m_82553_(), 6.0, 24.0) : LEAP_DISTANCE;
        direction = direction.m_82541_();
        Vec3 start = actor.m_20182_();
        Vec3 desired = start.m_82549_(direction.m_82490_(distance));
        DungeonRules dungeonRules = DUNGEON_RULES.get(actor.m_20148_());
        // Clamping happens before findLanding, so the ground search runs at the clamped point.
        if (dungeonRules != null) desired = dungeonRules.clampLanding().apply(desired);
        Vec3 landing = findLanding(level, actor, desired);
        if (royal) {
            // A royal leap is abandoned if the landing is more than 6 blocks above or below the
            // start. It also needs a block hit on the short ray from 0.15 above to 0.20 below the
            // landing point.
            if (Math.abs(landing.f_82480_ - start.f_82480_) > 6.0) return;
            BlockHitResult ground = level.m_45547_(new ClipContext(landing.m_82520_(0.0, 0.15, 0.0),
                    landing.m_82520_(0.0, -0.20, 0.0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, actor));
            if (ground.m_6662_() != HitResult.Type.BLOCK) return;
            // Sample the arc and abort if any point along it would collide.
            for (int i = 1; i <= 80; i++) {
                double p = i / 80.0;
                // This arc formula matches the one in Leap.tick, so the 80 samples check the same
                // path the actor will fly over 18 ticks.
                Vec3 point = start.m_165921_(landing, p).m_82520_(0.0, Math.sin(p * Math.PI) * LEAP_HEIGHT, 0.0);
                if (!level.m_186434_(actor, actor.m_20191_()
                        .m_82383_(point.m_82546_(start))).iterator().hasNext()) continue;
                return;
            }
            ((NewKingBossEntity) actor).captureDuelMotion(RoyalDuelMove.HEAVY_LEAP, start, landing, LEAP_TICKS);
        }
        // m_20068_() is stored so restoreGravity can put a non-player's flag back as it was.
        Leap leap = new Leap(level, actor.m_20148_(), encounterId, start, landing, actor.m_20068_());
        LEAPS.put(actor.m_20148_(), leap);
        suspendGravity(actor);
        actor.f_19789_ = 0.0F;
        actor.m_20256_(Vec3.f_82478_);
        actor.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12518_, soundSource(actor), 1.25F, 0.78F);
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.5, actor.m_20189_(),
                24, 0.55, 0.45, 0.55, 0.07);
    }

    /**
     * Casts a ray down from 9 blocks above the higher of the actor's y and the desired y, to 18
     * blocks below the actor but never below level.m_141937_() + 1. The first block hit sets y to
     * its hit point plus 0.03; with no hit, the actor's current y is kept. Example: actor and
     * desired both at y 64 gives a ray from 73 down to 46.
     */
    private static Vec3 findLanding(ServerLevel level, LivingEntity actor, Vec3 desired) {
        Vec3 from = new Vec3(desired.f_82479_, Math.max(actor.m_20186_(), desired.f_82480_) + 9.0, desired.f_82481_);
        Vec3 to = new Vec3(desired.f_82479_, Math.max(level.m_141937_() + 1.0, actor.m_20186_() - 18.0), desired.f_82481_);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor));
        double y = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().f_82480_ + 0.03 : actor.m_20186_();
        return new Vec3(desired.f_82479_, y, desired.f_82481_);
    }

    /**
     * A negative id means no target, and only a swing is done. Otherwise the target must exist, be
     * alive, have m_20280_ of at most 36.0 and pass m_142582_ before the hit and swing.
     */
    private static void performShortAttack(ServerPlayer player, int targetEntityId) {
        if (targetEntityId < 0) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }
        Entity target = player.m_9236_().m_6815_(targetEntityId);
        if (target == null || !target.m_6084_() || player.m_20280_(target) > 36.0D || !player.m_142582_(target)) return;
        player.m_5706_(target);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    private static void renderCharge(ServerLevel level, LivingEntity actor, int age) {
        // Progress is measured against the cavalry threshold, so the ring keeps growing until age
        // 40. Its radius goes from 0.65 to 1.5; at age 20 it is 1.075.
        double progress = Math.min(1.0, age / (double) CAVALRY_CHARGE_TICKS);
        double radius = 0.65 + progress * 0.85;
        // The spin comes from level.m_46467_(), so each ring point's angle advances by 0.22
        // radians per unit of that value.
        double spin = level.m_46467_() * 0.22;
        int points = 10;
        for (int i = 0; i < points; i++) {
            double angle = spin + i * Math.PI * 2.0 / points;
            level.m_8767_(i % 2 == 0 ? GOLD : PALE_GOLD, actor.m_20185_() + Math.cos(angle) * radius,
                    actor.m_20186_() + 0.20 + progress * 0.50, actor.m_20189_() + Math.sin(angle) * radius,
                    1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.55, actor.m_20189_(), 2 + (int) (progress * 3), 0.35, 0.35, 0.35, 0.015);
    }

    private static void readyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11736_, soundSource(actor), 1.15F, 1.45F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12376_, soundSource(actor), 0.9F, 1.18F);
        ring(level, actor.m_20182_().m_82520_(0.0, 0.25, 0.0), 2.1, 30, PALE_GOLD);
        level.m_8767_(ParticleTypes.f_123810_, actor.m_20185_(), actor.m_20186_() + 1.0, actor.m_20189_(), 22, 0.75, 0.80, 0.75, 0.045);
    }

    private static void cavalryReadyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                soundSource(actor), 1.0F, 1.28F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11677_, soundSource(actor), 1.2F, 0.68F);
        ring(level, actor.m_20182_().m_82520_(0.0, 0.20, 0.0), 2.8, 40, GOLD);
        level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(), actor.m_20186_() + 1.0, actor.m_20189_(), 28, 0.90, 0.80, 0.90, 0.04);
    }

    private static void impact(ServerLevel level, LivingEntity actor, Vec3 center) {
        // A royal impact is also recorded for the duel before damage is dealt.
        if (actor instanceof NewKingBossEntity boss
                && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
            boss.captureDuelImpact(RoyalDuelMove.HEAVY_LEAP, center, IMPACT_RADIUS);
        }
        // Every actor that is not a ServerPlayer is cast to Mob here.
        DamageSource source = actor instanceof ServerPlayer player
                ? level.m_269111_().m_269075_(player) : level.m_269111_().m_269333_((Mob) actor);
        // The box spans 14 × 7 × 14 blocks around the landing center.
        AABB area = new AABB(center, center).m_82377_(IMPACT_RADIUS, 3.5, IMPACT_RADIUS);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area,
                entity -> canHarm(actor, entity))) {
            // Victims that pass canHarm can still be excluded by the sanctuary rules, evaluated
            // against the actor's responsible entity.
            if (!DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(actor),
                    actor,
                    victim).allowed()) continue;
            // victim.f_19802_ is reset before each hit.
            victim.f_19802_ = 0;
            // Knockback follows only accepted damage. It points horizontally away from the center
            // at length 1.15 with a vertical component of 0.38, and a victim standing almost
            // exactly at the center gets none.
            if (!victim.m_6469_(source, RoyalDamage.fixed(actor, IMPACT_DAMAGE))) continue;
            Vec3 push = victim.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
            if (push.m_82556_() > 0.01) {
                push = push.m_82541_().m_82490_(1.15);
                victim.m_5997_(push.f_82479_, 0.38, push.f_82481_);
            }
        }
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, soundSource(actor), 1.45F, 0.72F);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11668_, soundSource(actor), 0.8F, 0.82F);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 4, 1.4, 0.25, 1.4, 0.0);
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_, 22, 2.4, 0.35, 2.4, 0.05);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 70, 3.4, 0.55, 3.4, 0.04);
        ring(level, center.m_82520_(0.0, 0.18, 0.0), IMPACT_RADIUS, 64, GOLD);
    }

    /**
     * Checks run in order: dead targets and the actor itself are excluded, then dungeon rules
     * override everything else. Players, legion skeletons and boss-faction entities follow, and
     * any other actor harms no one.
     */
    private static boolean canHarm(LivingEntity actor, LivingEntity target) {
        if (!target.m_6084_() || target == actor) return false;
        DungeonRules dungeon = DUNGEON_RULES.get(actor.m_20148_());
        if (dungeon != null) return dungeon.harm().test(actor, target);
        if (actor instanceof ServerPlayer player) return OldKingdomCombat.canHarm(player, target);
        if (actor instanceof Skeleton legion && LegionRelations.isLegionMember(legion)) {
            return LegionRelations.canTarget(legion, target);
        }
        return actor instanceof BossFactionEntity boss && NewKingCombatRules.canBossHarm(boss, target);
    }

    /**
     * Places points evenly around a horizontal circle, adding an extra particle at every third
     * point.
     */
    private static void ring(ServerLevel level, Vec3 center, double radius, int points, DustParticleOptions particle) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_, center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
            if (i % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.05, center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.04, 0, 0);
            }
        }
    }

    private static void face(LivingEntity actor, Vec3 target) {
        Vec3 delta = target.m_82546_(actor.m_20182_());
        // Yaw is atan2(z, x) in degrees minus 90. For a target straight along +z, atan2(1, 0) = 90
        // gives yaw 0, which matches horizontalLook's fallback.
        float yaw = (float) (Math.atan2(delta.f_82481_, delta.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
    }

    /**
     * When the flattened look is nearly zero, the direction comes from m_146908_() as (-sin, 0,
     * cos); an angle of 0 gives (0, 0, 1).
     */
    private static Vec3 horizontalLook(LivingEntity actor) {
        Vec3 look = actor.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() > 0.01) return look.m_82541_();
        double radians = Math.toRadians(actor.m_146908_());
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /**
     * Returns null when the UUID is not found in this level or the entity is not living.
     */
    private static LivingEntity living(ServerLevel level, UUID entityId) {
        return level.m_8791_(entityId) instanceof LivingEntity living ? living : null;
    }

    private static SoundSource soundSource(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Called again every flight tick. Players get a named hold that stays while isActive is true;
     * other actors have m_20242_ set to true.
     */
    private static void suspendGravity(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            GravityHoldManager.hold(player, "blazing_sun.leap", BlazingSunLeapHandler::isActive);
        } else {
            actor.m_20242_(true);
        }
    }

    private static void restoreGravity(LivingEntity actor, boolean originalNoGravity) {
        if (actor instanceof ServerPlayer player) GravityHoldManager.release(player, "blazing_sun.leap");
        else actor.m_20242_(originalNoGravity);
    }

    /**
     * Uses the given actor directly instead of a UUID lookup, so gravity is restored even when
     * that lookup could fail.
     */
    private static void removeActor(LivingEntity actor) {
        UUID actorId = actor.m_20148_();
        CHARGES.remove(actorId);
        DUNGEON_RULES.remove(actorId);
        Leap leap = LEAPS.remove(actorId);
        if (leap != null) leap.cleanup(actor);
    }

    /**
     * Only age changes after construction; tickCharges writes it and releasePlayer reads it.
     */
    private static final class Charge {
        private final ServerLevel level;
        private final UUID actorId;
        /**
         * Null for player charges, which therefore skip target tracking.
         */
        private final UUID targetId;
        private final UUID encounterId;
        /**
         * True for mob charges, which need a live target and leap on their own at 20; false for
         * players, who release manually.
         */
        private final boolean autoRelease;
        /**
         * True only for player and champion charges.
         */
        private final boolean requiresWeapon;
        private int age;

        private Charge(ServerLevel level, UUID actorId, UUID targetId, UUID encounterId,
                       boolean autoRelease, boolean requiresWeapon) {
            this.level = level;
            this.actorId = actorId;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.autoRelease = autoRelease;
            this.requiresWeapon = requiresWeapon;
        }

        private ServerLevel level() { return level; }
        private UUID actorId() { return actorId; }
        private UUID targetId() { return targetId; }
        private UUID encounterId() { return encounterId; }
        private boolean autoRelease() { return autoRelease; }
        private boolean requiresWeapon() { return requiresWeapon; }
        private int age() { return age; }
        private void setAge(int age) { this.age = age; }
    }

    private static final class Leap {
        private final ServerLevel level;
        private final UUID actorId;
        private final UUID encounterId;
        private final Vec3 start;
        private final Vec3 landing;
        private final boolean originalNoGravity;
        private int age;
        /**
         * Guards impactNow so gravity is restored and damage dealt once per leap, whichever exit
         * path ends it.
         */
        private boolean impacted;

        private Leap(ServerLevel level, UUID actorId, UUID encounterId, Vec3 start, Vec3 landing,
                     boolean originalNoGravity) {
            this.level = level;
            this.actorId = actorId;
            this.encounterId = encounterId;
            this.start = start;
            this.landing = landing;
            this.originalNoGravity = originalNoGravity;
        }

        /** Advances the leap by one tick; returns true once it has finished. */
        private boolean tick() {
            // Ends at once without impact if the actor is gone, dead, fails m_213877_() or has
            // moved to another level; tickLeaps then runs cleanup.
            LivingEntity actor = living(level, actorId);
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || actor.m_9236_() != level) return true;
            age++;
            suspendGravity(actor);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            // Example: at age 9, progress 0.5 puts the actor at the midpoint between start and
            // landing, 5.8 blocks up.
            double progress = Math.min(1.0, age / (double) LEAP_TICKS);
            Vec3 next = start.m_165921_(landing, progress).m_82520_(0.0,
                    Math.sin(progress * Math.PI) * LEAP_HEIGHT, 0.0);
            Vec3 delta = next.m_82546_(actor.m_20182_());
            // If level.m_45756_ rejects the box moved by delta, the leap lands early at the
            // actor's current position.
            if (!level.m_45756_(actor, actor.m_20191_().m_82383_(delta))) {
                impactNow(actor, actor.m_20182_());
                return true;
            }
            // The royal path moves with m_6478_ after RoyalDashMotion clears the segment. If the
            // actor ends more than 0.3 blocks from the target point (squared 0.09), it lands early
            // where it stands. Other actors are placed directly with m_6021_.
            if (actor instanceof NewKingBossEntity boss
                    && boss.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
                if (!RoyalDashMotion.clear(actor.m_20182_(), next,
                        point -> !level.m_186434_(actor, actor.m_20191_()
                                .m_82383_(point.m_82546_(actor.m_20182_()))).iterator().hasNext())) {
                    impactNow(actor, actor.m_20182_());
                    return true;
                }
                actor.m_6478_(MoverType.SELF, delta);
                actor.f_19864_ = true;
                if (actor.m_20182_().m_82557_(next) > 0.09) {
                    impactNow(actor, actor.m_20182_());
                    return true;
                }
            } else {
                actor.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
            }
            // Trail particles appear on even ages only.
            if (age % 2 == 0) {
                level.m_8767_(GOLD, actor.m_20185_(), actor.m_20186_() + 0.45, actor.m_20189_(), 7, 0.35, 0.25, 0.35, 0.015);
                level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.35, actor.m_20189_(), 5, 0.3, 0.22, 0.3, 0.025);
            }
            // At age 18 the impact is centred on the planned landing point, not on where the actor
            // actually is.
            if (age >= LEAP_TICKS) {
                impactNow(actor, landing);
                return true;
            }
            return false;
        }

        /**
         * Gravity is restored before impact runs, so the actor already has its normal state while
         * damage is dealt.
         */
        private void impactNow(LivingEntity actor, Vec3 center) {
            if (impacted) return;
            impacted = true;
            restoreGravity(actor, originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            impact(level, actor, center);
        }

        /**
         * Looks the actor up again and does nothing if it is no longer found as a living entity.
         */
        private void cleanup() { cleanup(living(level, actorId)); }

        private void cleanup(LivingEntity actor) {
            if (actor == null) return;
            restoreGravity(actor, originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
        }
    }
}
