/*
 * Runs a sword's two server-side attacks: a four-step timed combo and a "dimensional slash" that
 * spends stored rift energy on repeated area strikes. Each attack stores the player UUID,
 * dimension, held stack and a frozen set of attunement flags in an object kept in a per-player
 * static map. It then schedules its later steps through DelayedTaskScheduler. Every scheduled step
 * first checks that its object is still the map's current entry, so clearing or replacing the
 * entry makes the remaining tasks do nothing. The combo finisher can place void marks that raise
 * later dimensional-strike damage, and can queue a delayed shadow-afterimage hit. Login, logout,
 * dimension change and server stop wipe the per-player state.
 */
package com.example.mymod.sword;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.CelestialRiftAnimationPacket;
import com.example.mymod.networking.CelestialRiftVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftComboHandler {
    /**
     * Delay in ticks from the request to each combo step: step 0 runs at once and steps 1 to 3 run
     * at ticks 3, 6 and 10. This and the other per-step arrays are indexed by step 0..3, so all
     * must keep four entries, and step 3 is the finisher everywhere below.
     */
    private static final int[] ATTACK_OFFSETS = {0, 3, 6, 10};
    private static final int[] ANIMATION_TICKS = {3, 3, 5, 7};
    /**
     * The combo entry is removed at tick 17, seven ticks after the finisher, so a new combo or a
     * dimensional slash stays blocked until then.
     */
    private static final int SEQUENCE_DURATION_TICKS = 17;
    /**
     * Horizontal reach per step, used as the search-box half-width, the arc distance limit, and
     * the slash visual's size and offset.
     */
    private static final double[] RANGES = {4.92D, 5.19D, 5.45D, 6.12D};
    /**
     * Degrees allowed on each side of the facing direction, so the finisher's 80 covers a
     * 160-degree sweep.
     */
    private static final double[] HALF_ANGLES = {52.0D, 55.0D, 60.0D, 80.0D};
    private static final float[] BASE_DAMAGE_MULTIPLIERS = {0.33F, 0.33F, 0.33F, 1.0F};

    /**
     * At most one combo per player UUID; scheduled steps compare the stored value by identity to
     * know whether they are still current.
     */
    private static final Map<UUID, ComboSequence> ACTIVE_COMBOS = new HashMap<>();
    private static final Map<UUID, DimensionalSlashCast> ACTIVE_CASTS = new HashMap<>();
    /**
     * Caster UUID to (target UUID to game-time expiry). Expired entries are pruned lazily, only
     * when markVoidTarget or hasVoidMark touches the caster's map.
     */
    private static final Map<UUID, Map<UUID, Long>> VOID_MARKS = new HashMap<>();
    /**
     * Animation id sent in the same packet type as combo steps 0 to 3, so it must not collide with
     * them.
     */
    private static final int DIMENSIONAL_SLASH_ANIMATION = 4;
    private static final int DIMENSIONAL_SLASH_STARTUP_TICKS = 6;
    private static final int VOID_MARK_DURATION_TICKS = 200;
    private static final int SHADOW_AFTERIMAGE_DELAY_TICKS = 5;

    private CelestialRiftComboHandler() {
    }

    /**
     * Ignores the request when canStartAttack fails or a combo is already running, so repeated
     * requests within the 17 ticks do nothing. The closing removal uses remove(key, value) so that
     * it cannot delete a newer sequence stored under the same player.
     */
    public static void requestAttack(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        if (!canStartAttack(player) || ACTIVE_COMBOS.containsKey(playerId)) {
            return;
        }

        // The held stack and attunement flags are frozen here; later steps compare the held stack
        // by reference, so swapping or replacing it ends the combo.
        ComboSequence sequence = new ComboSequence(
                player.m_20194_(),
                playerId,
                player.m_284548_().m_46472_(),
                player.m_21205_(),
                AttunementSnapshot.capture(player),
                CelestialRiftAppearanceResolver.visualProfile(player.m_21205_())
        );
        // Must be stored before step 0 runs, because executeComboAttack returns at once unless the
        // map holds this exact sequence.
        ACTIVE_COMBOS.put(playerId, sequence);
        executeComboAttack(sequence, 0);

        for (int step = 1; step < ATTACK_OFFSETS.length; step++) {
            int scheduledStep = step;
            DelayedTaskScheduler.scheduleTask(ATTACK_OFFSETS[step], () -> executeComboAttack(sequence, scheduledStep));
        }
        DelayedTaskScheduler.scheduleTask(SEQUENCE_DURATION_TICKS, () -> ACTIVE_COMBOS.remove(playerId, sequence));
    }

    /**
     * Returns false with no side effects when a check fails: the given stack must be the main-hand
     * stack, no cast or combo may be active, and energy must be positive. On success it spends all
     * stored energy, registers the cast, and schedules every strike plus one finishing task.
     */
    public static boolean requestDimensionalSlash(ServerPlayer player, ItemStack weapon) {
        if (!player.m_6084_() || player.m_5833_()
                || player.m_21205_() != weapon
                || ACTIVE_CASTS.containsKey(player.m_20148_())
                || ACTIVE_COMBOS.containsKey(player.m_20148_())) {
            return false;
        }

        AttunementSnapshot attunement = AttunementSnapshot.capture(player);
        int appearanceProfile = CelestialRiftAppearanceResolver.visualProfile(weapon);
        // Energy is capped by the attunement, for example 4 stored with a cap of 3 gives 3.
        int energy = Math.min(CustomSword.getRiftEnergy(weapon), attunement.maxEnergy());
        if (energy <= 0) {
            return false;
        }
        // Records the cast only after the energy check, so failed attempts leave no training
        // record.
        TrainingGroundManager.recordCast(player, "celestial_rift.dimensional");

        // The stack is zeroed even when it held more than the cap, so any surplus is discarded;
        // the two calls after it follow every energy change in this file.
        CustomSword.setRiftEnergy(weapon, 0);
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();

        // For example, 3 energy at 4 strikes per energy gives 12 strikes, and 5 energy with flash
        // gives 25.
        int strikeCount = energy * attunement.strikesPerEnergy();
        // More energy means faster strikes: 1 energy gives one strike every 4 ticks, 2 gives every
        // 3 ticks, and 3 or more gives every 2 ticks.
        int intervalTicks = switch (energy) {
            case 1 -> 4;
            case 2 -> 3;
            default -> 2;
        };
        // Covers startup, the gaps between strikes and a 6-tick tail; for 12 strikes at 2 ticks
        // this is 6 + 22 + 6 = 34.
        int animationTicks = DIMENSIONAL_SLASH_STARTUP_TICKS + (strikeCount - 1) * intervalTicks + 6;
        // 3 energy gives 9.5 blocks, and an empowered cast multiplies this by 1.25.
        double range = 3.5D + energy * 2.0D;
        // Empowered only with the celestialRift flag and energy at its cap, for example 5 energy
        // when flash raises the cap to 5.
        boolean empowered = attunement.celestialRift() && energy >= attunement.maxEnergy();
        if (empowered) {
            range *= 1.25D;
        }

        ModMessages.sendToTrackingAndSelf(
                new CelestialRiftAnimationPacket(player.m_19879_(), DIMENSIONAL_SLASH_ANIMATION, animationTicks),
                player
        );
        player.m_284548_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_276532_,
                SoundSource.PLAYERS,
                0.8F,
                0.65F
        );
        // Mixes game time with the player's UUID bits so that clients get a per-cast random seed
        // for the visual.
        long castSeed = player.m_284548_().m_46467_() * 67L ^ player.m_20148_().getLeastSignificantBits();
        // Visual type 0 is the opening effect: its scale grows by 0.32 per energy, yaw is sent in
        // radians, and it reaches players within 64 blocks.
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(0, player.m_20185_(), player.m_20186_() + 0.85D, player.m_20189_(),
                        castSeed, 2.2F + energy * 0.32F, (float) Math.toRadians(player.m_146908_()), energy,
                        empowered, appearanceProfile, 0, 1),
                player.m_284548_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                64.0D
        );

        // Keeps a reference to the weapon stack itself; strikes take damage from it, and the
        // finish step finds it again by identity.
        DimensionalSlashCast cast = new DimensionalSlashCast(
                player.m_20194_(),
                player.m_20148_(),
                player.m_284548_().m_46472_(),
                weapon,
                attunement,
                energy,
                strikeCount,
                range,
                empowered,
                appearanceProfile
        );
        // Registered before scheduling so that every scheduled task passes its identity check.
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        for (int strike = 0; strike < strikeCount; strike++) {
            int strikeIndex = strike;
            // Strike i fires at 6 + i * interval ticks; with 1 energy and 4 strikes these are
            // ticks 6, 10, 14 and 18.
            long delay = DIMENSIONAL_SLASH_STARTUP_TICKS + (long) strike * intervalTicks;
            DelayedTaskScheduler.scheduleTask(delay, () -> executeDimensionalStrike(cast, strikeIndex));
        }
        // Two ticks after the last strike; in the 1-energy example this is 6 + 12 + 2 = 20.
        long finishDelay = DIMENSIONAL_SLASH_STARTUP_TICKS + (long) (strikeCount - 1) * intervalTicks + 2L;
        DelayedTaskScheduler.scheduleTask(finishDelay, () -> finishDimensionalSlash(cast));
        return true;
    }

    /**
     * Requires a CustomSword in the main hand and no running dimensional slash;
     * requestDimensionalSlash refuses while a combo runs, so the two never overlap.
     */
    private static boolean canStartAttack(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && !ACTIVE_CASTS.containsKey(player.m_20148_())
                && player.m_21205_().m_41720_() instanceof CustomSword;
    }

    /**
     * Each step looks the caster up again by UUID through the server player list. An invalid
     * caster removes the sequence, which turns every later step into a no-op.
     */
    private static void executeComboAttack(ComboSequence sequence, int step) {
        if (ACTIVE_COMBOS.get(sequence.playerId) != sequence) {
            return;
        }

        ServerPlayer player = sequence.server.m_6846_().m_11259_(sequence.playerId);
        if (!isValidComboCaster(player, sequence)) {
            ACTIVE_COMBOS.remove(sequence.playerId, sequence);
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        float yaw = player.m_146908_();
        AttunementSnapshot attunement = sequence.attunement;

        ModMessages.sendToTrackingAndSelf(
                new CelestialRiftAnimationPacket(player.m_19879_(), step, ANIMATION_TICKS[step]),
                player
        );
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        // The multiplier comes from the snapshot, so attunement changes during the combo do not
        // apply to it.
        AttackResult result = applyAttack(player, step, attunement.comboMultiplier(step));
        // Finisher bonuses need at least one damaged target: corrosion marks every hit target,
        // shadowDeparture queues an afterimage at the primary target, and the weapon gains 2
        // energy with shadowDeparture or 1 without.
        if (step == 3 && !result.hitTargets().isEmpty()) {
            if (attunement.corrosion()) {
                for (LivingEntity target : result.hitTargets()) {
                    markVoidTarget(player, target, sequence.appearanceProfile);
                }
            }
            if (attunement.shadowDeparture() && result.primaryTarget() != null) {
                scheduleShadowAfterimage(player, result.primaryTarget(), sequence.appearanceProfile);
            }
            CustomSword.addRiftEnergy(player.m_21205_(), player, attunement.shadowDeparture() ? 2 : 1);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }

        // The slash visual and sound play on every step, even when nothing was hit.
        spawnSlash(level, origin, yaw, step, sequence.appearanceProfile);
        playImpactSound(level, origin, step);
        player.m_36334_();
    }

    /**
     * Besides the state checks, requires the dimension the combo started in and the very same
     * stack object in the main hand.
     */
    private static boolean isValidComboCaster(ServerPlayer player, ComboSequence sequence) {
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && player.m_284548_().m_46472_().equals(sequence.dimension)
                && player.m_21205_() == sequence.weapon
                && player.m_21205_().m_41720_() instanceof CustomSword
                && !ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    /**
     * Targets are gathered from the player's box, grown by the step range horizontally and 2.25
     * vertically, then filtered by isValidTarget and the arc test from eye height. Each target
     * that also passes the sanctuary rules is hurt under a training scope named after the step
     * (the finisher is "celestial_rift.combo.4"). Only targets whose hurt call returns true count
     * as hits.
     */
    private static AttackResult applyAttack(ServerPlayer player, int step, float damageMultiplier) {
        String trainingSource = "celestial_rift.combo." + (step + 1);
        TrainingGroundManager.recordCast(player, trainingSource);

        Vec3 eye = player.m_146892_();
        // The look vector is flattened; when looking straight up or down it is almost zero, so the
        // direction falls back to one built from yaw alone.
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 0.0001D) {
            forward = Vec3.m_82498_(0.0F, player.m_146908_());
        }
        forward = forward.m_82541_();
        final Vec3 attackDirection = forward;

        double range = RANGES[step];
        AABB searchArea = player.m_20191_().m_82377_(range, 2.25D, range);
        List<LivingEntity> targets = player.m_284548_().m_6443_(
                LivingEntity.class,
                searchArea,
                target -> isValidTarget(player, target)
                        && isInsideArc(eye, attackDirection, target, range, HALF_ANGLES[step])
        );

        ItemStack weapon = player.m_21205_();
        int fireAspect = EnchantmentHelper.m_44914_(player);
        int knockbackLevel = EnchantmentHelper.m_44894_(player);
        List<LivingEntity> hitTargets = new ArrayList<>();
        LivingEntity primaryTarget = null;
        // Starts at the lowest double so that the first damaged target always becomes primary.
        double primaryScore = -Double.MAX_VALUE;

        for (LivingEntity target : targets) {
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // Computed per target because the damage service takes the target as input.
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, damageMultiplier).total();
            // This field is zeroed before every hit in this file, including between the two hits
            // of one dimensional strike.
            target.f_19802_ = 0;
            boolean damaged;
            // try-with-resources closes the training scope even if the hurt call throws.
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, trainingSource)) {
                damaged = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.m_269291_().m_269075_(player),
                        damage
                );
            }
            if (!damaged) {
                continue;
            }

            hitTargets.add(target);
            // The score is the cosine between facing and the horizontal direction to the target,
            // minus a tiny squared-distance term. Two targets at cosine 0.9 with squared distances
            // 4 and 16 score 0.8996 and 0.8984, so the nearer wins; a target directly above the
            // eye scores 1.0.
            Vec3 horizontal = target.m_20191_().m_82399_().m_82546_(eye).m_82542_(1.0D, 0.0D, 1.0D);
            double score = horizontal.m_82556_() < 0.0001D
                    ? 1.0D
                    : attackDirection.m_82526_(horizontal.m_82541_()) - horizontal.m_82556_() * 0.0001D;
            if (score > primaryScore) {
                primaryScore = score;
                primaryTarget = target;
            }

            // Scales with the level, so a fireAspect of 2 passes 8.
            if (fireAspect > 0) {
                target.m_20254_(fireAspect * 4);
            }
            EnchantmentHelper.m_44823_(target, player);
            EnchantmentHelper.m_44896_(player, target);

            // The finisher starts at 0.55 and other steps at 0.22, plus 0.35 per knockback level;
            // a finisher with level 2 gives 1.25.
            float knockback = step == 3 ? 0.55F : 0.22F;
            knockback += knockbackLevel * 0.35F;
            target.m_147240_(knockback, -attackDirection.f_82479_, -attackDirection.f_82481_);
            if (step == 3) {
                // Only the finisher applies this 35-tick, amplifier-0 effect.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0));
            }
        }
        // An immutable copy; primaryTarget stays null when no target was damaged.
        return new AttackResult(List.copyOf(hitTargets), primaryTarget);
    }

    /**
     * Each strike re-resolves the caster and hits every valid target within cast.range in a sphere
     * around the player: a box first, whose vertical half-size is at least 3 blocks or 0.55 of the
     * range, then a squared-distance check. Each target takes a physical hit and, if it survives,
     * a magic hit of the same amount.
     */
    private static void executeDimensionalStrike(DimensionalSlashCast cast, int strikeIndex) {
        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        AABB area = player.m_20191_().m_82377_(cast.range, Math.max(3.0D, cast.range * 0.55D), cast.range);
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                target -> isValidTarget(player, target) && target.m_20280_(player) <= cast.range * cast.range
        );
        DamageSource magicSource = magicSource(level, player);

        for (LivingEntity target : targets) {
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // The liveness before the hits lets a kill be credited to this strike only.
            boolean wasAlive = target.m_6084_();
            float before = effectiveHealth(target);
            // The training-ground total is read before the hits so that damage dealt can be
            // measured as a difference afterwards.
            float recordedBefore = TrainingGroundManager.recordedDamage(target);
            Vec3 motionBeforeHit = target.m_20184_();
            // Corrosion plus a live mark from this caster raises damage by 30%, for example 10 to
            // 13.
            float multiplier = cast.attunement.corrosion() && hasVoidMark(player, target) ? 1.30F : 1.0F;
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, cast.weapon, multiplier).total();

            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player,
                    "celestial_rift.dimensional.physical"
            )) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.m_269291_().m_269075_(player),
                        damage
                );
            }
            // The magic hit is skipped when the physical hit already killed the target.
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                        player,
                        "celestial_rift.dimensional.magic"
                )) {
                    PlayerAttackDamageService.hurtWithResolvedBaseBonuses(player, target, magicSource, damage);
                }
            }
            // 仅保留本次伤害附加冲量的一部分
            Vec3 addedImpulse = target.m_20184_().m_82546_(motionBeforeHit);
            // If the two hits added velocity (1.0, 0.4, 0.0), the target keeps (0.15, 0.10, 0.0)
            // of it on top of its prior motion.
            target.m_20256_(motionBeforeHit.m_82520_(
                    addedImpulse.f_82479_ * 0.15D,
                    addedImpulse.f_82480_ * 0.25D,
                    addedImpulse.f_82481_ * 0.15D
            ));
            target.f_19864_ = true;

            float recordedAfter = TrainingGroundManager.recordedDamage(target);
            // Prefers the training-ground delta, where 40 before and 52 after gives 12. When
            // either reading is not finite it falls back to the drop in effectiveHealth, and never
            // goes below zero.
            float actualDamage = Float.isFinite(recordedBefore) && Float.isFinite(recordedAfter)
                    ? Math.max(0.0F, recordedAfter - recordedBefore)
                    : Math.max(0.0F, before - effectiveHealth(target));
            if (actualDamage > 0.0F) {
                // Only positive damage is recorded, so targets that took nothing are never picked
                // up by the burst.
                cast.recordDamage(target, actualDamage);
            }
            // The set keeps each UUID once, even when a target is counted again by the burst.
            if (wasAlive && !target.m_6084_()) {
                cast.killedTargets.add(target.m_20148_());
            }
        }

        spawnDimensionalRift(level, center, cast.energy, strikeIndex, cast.strikeCount, cast.range,
                cast.empowered, cast.appearanceProfile);
        // Runs from 0 on the first strike to 1 on the last, raising pitch from 0.85 to 1.35; a
        // single-strike cast uses 0 to avoid dividing by zero.
        float progressPitch = cast.strikeCount <= 1 ? 0.0F : (float) strikeIndex / (cast.strikeCount - 1);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.42F, 0.85F + progressPitch * 0.50F);
        if (strikeIndex == 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
        }
    }

    /**
     * Ignores a stale cast, and drops the cast when its caster is no longer valid. The burst runs
     * before kills are counted, so its kills also count toward the refund. The cast is removed
     * last, which frees the player for a new combo or cast.
     */
    private static void finishDimensionalSlash(DimensionalSlashCast cast) {
        if (ACTIVE_CASTS.get(cast.playerId) != cast) {
            return;
        }

        ServerPlayer player = resolveActiveCaster(cast);
        if (player == null) {
            ACTIVE_CASTS.remove(cast.playerId, cast);
            return;
        }
        if (cast.attunement.celestialRift()) {
            resolveCelestialRiftBurst(player, cast);
        }
        // One energy per five kills, by integer division: 12 kills give 2 and 4 kills give none.
        // Without celestialRift there is no refund.
        int restoredEnergy = cast.attunement.celestialRift() ? cast.killedTargets.size() / 5 : 0;
        // The refund goes to the original stack wherever it now sits, and is skipped when that
        // stack cannot be found.
        ItemStack castWeapon = findCastWeapon(player, cast.weapon);
        if (restoredEnergy > 0 && !castWeapon.m_41619_()) {
            CustomSword.addRiftEnergy(castWeapon, player, restoredEnergy);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        ACTIVE_CASTS.remove(cast.playerId, cast);
    }

    /**
     * Visits targets in first-hit order, since damageByTarget is a LinkedHashMap. It finds each
     * one by UUID in the dimension of its latest recorded hit and skips targets that are missing
     * or dead. Each target takes a magic hit of 30% of all damage recorded for it, so 40 recorded
     * gives 12.
     */
    private static void resolveCelestialRiftBurst(ServerPlayer player, DimensionalSlashCast cast) {
        for (DamageRecord record : cast.damageByTarget.values()) {
            // Lookup by dimension key can give null, and that target is then skipped.
            ServerLevel level = cast.server.m_129880_(record.dimension);
            if (level == null) {
                continue;
            }
            Entity entity = level.m_8791_(record.targetId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                continue;
            }
            float burstDamage = record.damage * 0.30F;
            if (burstDamage <= 0.0F) {
                continue;
            }
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            boolean wasAlive = target.m_6084_();
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player,
                    "celestial_rift.dimensional.burst"
            )) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        magicSource(level, player),
                        burstDamage
                );
            }
            if (wasAlive && !target.m_6084_()) {
                cast.killedTargets.add(target.m_20148_());
            }
            spawnCelestialRiftBurst(level, target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D),
                    record.damage, cast.appearanceProfile);
        }
    }

    /**
     * Returns null for a stale cast, and also for a caster who is offline, not alive or in another
     * dimension; those last cases remove the cast, so later strikes and the finish do nothing. The
     * held item is not checked, so strikes keep using the stack stored in the cast.
     */
    private static ServerPlayer resolveActiveCaster(DimensionalSlashCast cast) {
        if (ACTIVE_CASTS.get(cast.playerId) != cast) {
            return null;
        }
        ServerPlayer player = cast.server.m_6846_().m_11259_(cast.playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(cast.dimension)) {
            ACTIVE_CASTS.remove(cast.playerId, cast);
            return null;
        }
        return player;
    }

    /**
     * Built fresh on each call from the level's damage-type registry, with the player attached as
     * the source entity.
     */
    private static DamageSource magicSource(ServerLevel level, ServerPlayer player) {
        return new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(DamageTypes.f_268515_),
                player
        );
    }

    /**
     * Used only as the fallback damage measure in executeDimensionalStrike, where a drop in this
     * sum is taken as damage dealt.
     */
    private static float effectiveHealth(LivingEntity target) {
        return target.m_21223_() + target.m_6103_();
    }

    /**
     * Matches by reference, not by item or contents: first the two hand slots, then the player's
     * inventory list. When nothing matches it returns the fallback stack, which
     * finishDimensionalSlash tests before adding energy.
     */
    private static ItemStack findCastWeapon(ServerPlayer player, ItemStack expected) {
        if (player.m_21205_() == expected || player.m_21206_() == expected) {
            return expected;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack == expected) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Marking a target again refreshes its expiry to now + 200 ticks. Before adding, it prunes
     * this caster's expired marks so the map does not keep growing.
     */
    private static void markVoidTarget(ServerPlayer player, LivingEntity target, int appearanceProfile) {
        long expiresAt = player.m_284548_().m_46467_() + VOID_MARK_DURATION_TICKS;
        Map<UUID, Long> playerMarks = VOID_MARKS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        // The strict comparison keeps a mark valid through its expiry tick, the same rule as in
        // hasVoidMark.
        playerMarks.entrySet().removeIf(entry -> entry.getValue() < player.m_284548_().m_46467_());
        playerMarks.put(target.m_20148_(), expiresAt);
        ServerLevel level = player.m_284548_();
        // Visual type 5 is placed a quarter block above the target's height and reaches players
        // within 48 blocks.
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() + 0.25D, 0.0D);
        long seed = level.m_46467_() * 43L ^ target.m_20148_().getLeastSignificantBits();
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(5, center.f_82479_, center.f_82480_, center.f_82481_, seed, 0.58F,
                        0.0F, 1, false, appearanceProfile, 0, 1),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0D
        );
    }

    /**
     * A mark counts while expiry is greater than or equal to now. An expired mark is deleted on
     * lookup, and the caster's map is dropped once it is empty.
     */
    private static boolean hasVoidMark(ServerPlayer player, LivingEntity target) {
        Map<UUID, Long> playerMarks = VOID_MARKS.get(player.m_20148_());
        if (playerMarks == null) {
            return false;
        }
        long now = player.m_284548_().m_46467_();
        Long expiresAt = playerMarks.get(target.m_20148_());
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt < now) {
            playerMarks.remove(target.m_20148_());
            if (playerMarks.isEmpty()) {
                VOID_MARKS.remove(player.m_20148_());
            }
            return false;
        }
        return true;
    }

    /**
     * The afterimage point is 1.15 blocks past the primary target along the horizontal
     * caster-to-target direction. The first spawn call passes release=false, so nothing is shown
     * until the delayed hit five ticks later.
     */
    private static void scheduleShadowAfterimage(ServerPlayer player, LivingEntity primaryTarget,
            int appearanceProfile) {
        Vec3 direction = primaryTarget.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 0.0001D) {
            direction = player.m_20154_();
        }
        // Flattened again because the fallback look vector may point up or down, then normalized.
        direction = direction.m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 center = primaryTarget.m_20182_().m_82549_(direction.m_82490_(1.15D));
        ServerLevel level = player.m_284548_();
        spawnShadowAfterimage(level, center, direction, false, appearanceProfile);

        MinecraftServer server = player.m_20194_();
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = level.m_46472_();
        // The weapon is read at scheduling time, so the delayed hit uses it even if the player
        // switches items in the meantime.
        ItemStack weapon = player.m_21205_().m_41777_();
        Vec3 attackDirection = direction;
        DelayedTaskScheduler.scheduleTask(SHADOW_AFTERIMAGE_DELAY_TICKS,
                () -> executeShadowAfterimage(server, playerId, dimension, weapon, center, attackDirection,
                        appearanceProfile));
    }

    /**
     * Does not need the combo to still be running; it only needs the caster online, alive and in
     * the same dimension. Targets whose box centre lies within 2.5 blocks of the point (6.25
     * squared) take 60% weapon damage. The sanctuary check is made from the afterimage point, not
     * from the player.
     */
    private static void executeShadowAfterimage(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension,
            ItemStack weapon, Vec3 center, Vec3 direction, int appearanceProfile) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_() || !player.m_284548_().m_46472_().equals(dimension)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // A box 2.5 wide and 1.8 high around the point; the squared-distance filter then narrows
        // it to a sphere.
        AABB area = new AABB(center, center).m_82377_(2.5D, 1.8D, 2.5D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> isValidTarget(player, candidate)
                        && candidate.m_20191_().m_82399_().m_82557_(center) <= 6.25D)) {
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntityFromPosition(
                    player, level, center, target).allowed()) {
                continue;
            }
            float damage = PlayerAttackDamageService.calculateWeaponDamage(player, target, weapon, 0.60F).total();
            target.f_19802_ = 0;
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    player,
                    "celestial_rift.shadow"
            )) {
                PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.m_269291_().m_269075_(player),
                        damage
                );
            }
        }
        spawnShadowAfterimage(level, center, direction, true, appearanceProfile);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.55F, 1.45F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.8F, 0.72F);
    }

    /**
     * Sends a visual only when release is true, as type 3 raised 0.95 blocks, with the angle taken
     * by atan2 of the forward direction's z and x.
     */
    private static void spawnShadowAfterimage(ServerLevel level, Vec3 center, Vec3 forward, boolean release,
            int appearanceProfile) {
        if (!release) {
            return;
        }
        long seed = level.m_46467_() * 79L
                ^ Double.doubleToLongBits(center.f_82479_ * 0.31D + center.f_82481_);
        float angle = (float) Math.atan2(forward.f_82481_, forward.f_82479_);
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(3, center.f_82479_, center.f_82480_ + 0.95D, center.f_82481_, seed,
                        4.8F, angle, 2, false, appearanceProfile, 0, 1),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 48.0D
        );
    }

    private static void spawnCelestialRiftBurst(ServerLevel level, Vec3 center, float accumulatedDamage,
            int appearanceProfile) {
        long seed = level.m_46467_() * 97L
                ^ Double.doubleToLongBits(center.f_82479_ + center.f_82480_ * 0.17D + center.f_82481_ * 0.37D);
        // Scale grows with accumulated damage and is clamped to 2.8..6.5; 40 damage gives 3.8, and
        // 148 or more gives the maximum.
        float scale = Mth.m_14036_(2.8F + accumulatedDamage * 0.025F, 2.8F, 6.5F);
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(2, center.f_82479_, center.f_82480_, center.f_82481_, seed, scale,
                        0.0F, 6, true, appearanceProfile, 0, 1),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 72.0D
        );
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1,
                0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 4,
                0.35D, 0.22D, 0.35D, 0.015D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS, 0.45F, 1.7F);
    }

    /**
     * Sends a type 1 visual carrying the range, energy, strike index and strike count. It then
     * uses the same seed to place particles at a repeatable spot: 16% to 92% of the range out in a
     * random direction, at a height offset of (r - 0.35) times min(3.8, 0.42 * range).
     */
    private static void spawnDimensionalRift(ServerLevel level, Vec3 origin, int energy, int strikeIndex,
            int strikeCount, double range, boolean empowered, int appearanceProfile) {
        long seed = level.m_46467_() * 31L + strikeIndex * 131L
                + Double.doubleToLongBits(origin.f_82479_ + origin.f_82481_);
        // The broadcast radius grows with range, to at least 64 blocks or range + 32, whichever is
        // larger.
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(1, origin.f_82479_, origin.f_82480_, origin.f_82481_, seed,
                        (float) range, 0.0F, energy, empowered, appearanceProfile, strikeIndex, strikeCount),
                level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, Math.max(64.0D, range + 32.0D)
        );

        RandomSource random = RandomSource.m_216335_(seed);
        double radialDistance = (0.16D + random.m_188500_() * 0.76D) * range;
        double radialAngle = random.m_188500_() * Math.PI * 2.0D;
        Vec3 center = origin.m_82520_(
                Math.cos(radialAngle) * radialDistance,
                (random.m_188500_() - 0.35D) * Math.min(3.8D, range * 0.42D),
                Math.sin(radialAngle) * radialDistance
        );
        // The particle count grows with energy up to 3; an empowered cast adds more of the second
        // kind.
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                1 + Math.min(2, energy), 0.22D, 0.22D, 0.22D, 0.08D);
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                empowered ? 3 : 1, 0.12D, 0.12D, 0.12D, 0.018D);
        // With only one strike, the first-strike branch wins and the last-strike particle is never
        // spawned.
        if (strikeIndex == 0) {
            level.m_8767_(ParticleTypes.f_235898_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    3 + energy, range * 0.10D, 0.25D, range * 0.10D, 0.018D);
        } else if (strikeIndex == strikeCount - 1) {
            level.m_8767_(ParticleTypes.f_123747_, origin.f_82479_, origin.f_82480_ + 0.15D, origin.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Every attack in this file filters targets through this: it excludes the caster, targets that
     * fail the ally and liveness checks, legion members the player owns, and any target that fails
     * the final check made from the player toward the target.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.m_6084_()
                && !target.m_7307_(player)
                && !LegionRelations.isOwnedLegionMember(player, target)
                && player.m_142582_(target);
    }

    /**
     * Tests the centre of the target's box against the origin. It rejects a vertical gap above
     * 2.35, a zero horizontal distance, or a distance beyond range. Forward must be a horizontal
     * unit vector: a half-angle of 52 gives cos about 0.616, so a target 45 degrees off (cos
     * 0.707) passes.
     */
    private static boolean isInsideArc(Vec3 origin, Vec3 forward, LivingEntity target, double range,
            double halfAngleDegrees) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 offset = targetCenter.m_82546_(origin);
        if (Math.abs(offset.f_82480_) > 2.35D) {
            return false;
        }
        Vec3 horizontal = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
        double distance = horizontal.m_82553_();
        if (distance < 0.0001D || distance > range) {
            return false;
        }
        double cosine = forward.m_82526_(horizontal.m_82490_(1.0D / distance));
        return cosine >= Math.cos(Math.toRadians(halfAngleDegrees));
    }

    /**
     * Facing comes from yaw alone. The visual sits 48% of the step's range ahead and 1.15 up, and
     * the finisher flag is set only on step 3.
     */
    private static void spawnSlash(ServerLevel level, Vec3 origin, float yaw, int step, int appearanceProfile) {
        Vec3 forward = Vec3.m_82498_(0.0F, yaw).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 center = origin.m_82549_(forward.m_82490_(RANGES[step] * 0.48D)).m_82520_(0.0D, 1.15D, 0.0D);
        long seed = level.m_46467_() * 109L ^ Double.doubleToLongBits(center.f_82479_ * 0.37D + center.f_82481_)
                ^ (step * 31L);
        ModMessages.sendToAllAround(
                new CelestialRiftVisualPacket(4, center.f_82479_, center.f_82480_, center.f_82481_, seed,
                        (float) RANGES[step], (float) Math.atan2(forward.f_82481_, forward.f_82479_), step,
                        step == 3, appearanceProfile, 0, 1),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D
        );
    }

    /**
     * Each step has its own pitch; the finisher is louder and adds a second, lower sound.
     */
    private static void playImpactSound(ServerLevel level, Vec3 origin, int step) {
        float pitch = switch (step) {
            case 0 -> 1.42F;
            case 1 -> 1.62F;
            case 2 -> 1.22F;
            default -> 0.66F;
        };
        float volume = step == 3 ? 1.25F : 0.9F;
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, volume, pitch);
        if (step == 3) {
            level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_, SoundEvents.f_12316_,
                    SoundSource.PLAYERS, 0.75F, 0.7F);
        }
    }

    /**
     * Clearing the maps makes any pending scheduled tasks for this player fail their identity
     * checks.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayerRuntimeState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_COMBOS.clear();
        ACTIVE_CASTS.clear();
        VOID_MARKS.clear();
    }

    /**
     * Removes the player's combo, cast and placed marks, and also every mark other players placed
     * on this player's UUID. Inner maps emptied this way are left in place.
     */
    private static void clearPlayerRuntimeState(UUID playerId) {
        ACTIVE_COMBOS.remove(playerId);
        ACTIVE_CASTS.remove(playerId);
        VOID_MARKS.remove(playerId);
        for (Map<UUID, Long> marks : VOID_MARKS.values()) {
            marks.remove(playerId);
        }
    }

    /**
     * Shared mutable state between the scheduled strikes and the finish task; its identity in
     * ACTIVE_CASTS decides whether those tasks still act.
     */
    private static final class DimensionalSlashCast {
        private final MinecraftServer server;
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weapon;
        private final AttunementSnapshot attunement;
        private final int energy;
        private final int strikeCount;
        private final double range;
        private final boolean empowered;
        private final int appearanceProfile;
        /**
         * Insertion order fixes the order in which the burst hits targets.
         */
        private final Map<UUID, DamageRecord> damageByTarget = new LinkedHashMap<>();
        private final Set<UUID> killedTargets = new HashSet<>();

        private DimensionalSlashCast(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension,
                ItemStack weapon, AttunementSnapshot attunement, int energy, int strikeCount, double range,
                boolean empowered, int appearanceProfile) {
            this.server = server;
            this.playerId = playerId;
            this.dimension = dimension;
            this.weapon = weapon;
            this.attunement = attunement;
            this.energy = energy;
            this.strikeCount = strikeCount;
            this.range = range;
            this.empowered = empowered;
            this.appearanceProfile = appearanceProfile;
        }

        /**
         * Adds to the running total per target and keeps the target's latest dimension, so the
         * burst looks for it where it was last hit.
         */
        private void recordDamage(LivingEntity target, float amount) {
            damageByTarget.compute(target.m_20148_(), (targetId, current) -> {
                if (current == null) {
                    return new DamageRecord(targetId, target.m_9236_().m_46472_(), amount);
                }
                current.damage += amount;
                current.dimension = target.m_9236_().m_46472_();
                return current;
            });
        }
    }

    /**
     * Mutable so that recordDamage can update it in place inside compute.
     */
    private static final class DamageRecord {
        private final UUID targetId;
        private ResourceKey<Level> dimension;
        private float damage;

        private DamageRecord(UUID targetId, ResourceKey<Level> dimension, float damage) {
            this.targetId = targetId;
            this.dimension = dimension;
            this.damage = damage;
        }
    }

    private record AttackResult(List<LivingEntity> hitTargets, LivingEntity primaryTarget) {
    }

    /**
     * Six attunement flags, read at levels 1 to 6 for the sword id, and fixed for the whole combo
     * or cast that captured them.
     */
    private record AttunementSnapshot(
            boolean corrosion,
            boolean shadowDeparture,
            boolean riftExpansion,
            boolean flash,
            boolean penetration,
            boolean celestialRift
    ) {
        private static AttunementSnapshot capture(ServerPlayer player) {
            return new AttunementSnapshot(
                    active(player, 1),
                    active(player, 2),
                    active(player, 3),
                    active(player, 4),
                    active(player, 5),
                    active(player, 6)
            );
        }

        private static boolean active(ServerPlayer player, int level) {
            return ConceptDeconstructionService.active(player, "fantasyweapons:custom_sword", level);
        }

        /**
         * Each of riftExpansion and penetration adds 0.15, so step 0 with both gives 0.63 and the
         * finisher gives 1.3.
         */
        private float comboMultiplier(int step) {
            float multiplier = BASE_DAMAGE_MULTIPLIERS[step];
            if (riftExpansion) {
                multiplier += 0.15F;
            }
            if (penetration) {
                multiplier += 0.15F;
            }
            return multiplier;
        }

        /**
         * Flash raises both the energy cap (3 to 5) and the strikes per energy (4 to 5).
         */
        private int maxEnergy() {
            return flash ? 5 : 3;
        }

        private int strikesPerEnergy() {
            return flash ? 5 : 4;
        }
    }

    private record ComboSequence(
            MinecraftServer server,
            UUID playerId,
            ResourceKey<Level> dimension,
            ItemStack weapon,
            AttunementSnapshot attunement,
            int appearanceProfile
    ) {
    }
}
