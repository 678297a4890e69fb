/*
 * Gives a player carrying a guardian sword a recharging pool of sword charges that block incoming
 * projectiles and melee hits, then fire a delayed counter-strike back at the attacker. Each server
 * player tick caps the pool, plays due parry sounds, resolves counters whose impact tick has
 * arrived, regenerates charges and scans nearby projectiles. Projectile interception and the melee
 * hurt handler both spend a charge through consume, queue a parry sound four ticks ahead and call
 * triggerCounter, which queues a PendingCounter that lands fifteen ticks later. Per-player state
 * lives in STATES and is dropped on death, logout, dimension change, server stop, or when the
 * sword is missing.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;
import com.example.mymod.celestial.CelestialArrowEntity;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuVisualPacket;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuGuardianService {

    /**
     * Inflation, in blocks, of the player's bounding box for the per-tick projectile scan.
     */
    private static final double DEFENSE_RADIUS = 2.5D;
    /**
     * Counters whose start and end lie farther apart than this are skipped; it is compared
     * squared, against squared distances.
     */
    private static final double MAX_COUNTER_DISTANCE = 128.0D;
    /**
     * Ticks between sending the counter visual and applying its damage.
     */
    private static final long COUNTER_IMPACT_DELAY = 15L;

    /**
     * Entries are created lazily by state(player); current and refresh only read, so isActive
     * stays false until something calls state.
     */
    private static final Map<UUID, GuardianState> STATES = new HashMap<>();
    // Set while the physical counter hit is dealt so shield blocks on the target can be detected
    private static final ThreadLocal<CounterShieldProbe> COUNTER_SHIELD_PROBE = new ThreadLocal<>();

    private TianshuGuardianService() {
    }

    /**
     * Returns 0 when no state exists yet, even with the sword held; the next tick creates a full
     * pool.
     */
    public static int current(ServerPlayer player) {
        GuardianState state = STATES.get(player.m_20148_());
        return state == null ? 0 : state.current;
    }

    /**
     * Base 4, plus 1 with attunement 2 and plus 2 with attunement 6, so both give 7.
     */
    public static int maximum(ServerPlayer player) {
        int max = 4;
        if (TianshuItemData.hasAttunement(player, 2)) max++;
        if (TianshuItemData.hasAttunement(player, 6)) max += 2;
        return max;
    }

    public static boolean isActive(ServerPlayer player) {
        return TianshuInventory.hasGuardianSword(player) && STATES.containsKey(player.m_20148_());
    }

    /**
     * Fills to maximum and restarts the recovery timer; unlike restoreOne it sends no sync.
     */
    public static void refill(ServerPlayer player) {
        if (!TianshuInventory.hasGuardianSword(player)) return;
        GuardianState state = state(player);
        state.current = maximum(player);
        state.nextRecoveryAt = player.m_9236_().m_46467_() + recoveryTicks(player);
    }

    /**
     * Adds one charge up to maximum and syncs with the true flag; returns false without the sword
     * or when already full.
     */
    public static boolean restoreOne(ServerPlayer player) {
        if (!TianshuInventory.hasGuardianSword(player)) return false;
        GuardianState state = state(player);
        int max = maximum(player);
        if (state.current >= max) return false;
        state.current++;
        TianshuSyncService.sendIfNeeded(player, true);
        return true;
    }

    /**
     * Clamps down after the maximum shrinks, e.g. 7 stored becomes 4 when both attunements are
     * lost; it never creates state.
     */
    public static void refresh(ServerPlayer player) {
        GuardianState state = STATES.get(player.m_20148_());
        if (state != null) state.current = Math.min(state.current, maximum(player));
    }

    private static void tick(ServerPlayer player) {
        // Removing the state also discards queued counters and parry sounds, so counters never
        // land once the sword is gone.
        if (!TianshuInventory.hasGuardianSword(player)) {
            STATES.remove(player.m_20148_());
            return;
        }
        GuardianState state = state(player);
        int max = maximum(player);
        state.current = Math.min(state.current, max);
        long now = player.m_9236_().m_46467_();
        // Due sounds and counters are handled before this tick's interceptions, so a counter
        // queued now waits the full delay.
        playDueParrySounds(player, state, now);
        resolveDueCounters(player, state, now);
        // While full, the timer keeps moving forward, so regeneration after a spend starts a whole
        // interval later.
        if (state.current >= max) {
            state.nextRecoveryAt = now + recoveryTicks(player);
        } else if (now >= state.nextRecoveryAt) {
            state.current++;
            state.nextRecoveryAt = now + recoveryTicks(player);
            TianshuSyncService.sendIfNeeded(player, false);
        }
        interceptThreats(player, state);
    }

    private static void interceptThreats(ServerPlayer player, GuardianState state) {
        // With zero charges the scan still runs while the formation guards, since the formation
        // can intercept on its own.
        if (state.current <= 0 && !TianshuFormationManager.isGuarding(player)) return;
        AABB box = player.m_20191_().m_82400_(DEFENSE_RADIUS);
        List<Projectile> projectiles = player.m_284548_().m_6443_(
                Projectile.class, box, projectile -> projectile.m_6084_() && !projectile.m_213877_());
        for (Projectile projectile : projectiles) {
            // The formation gets first chance at each projectile; a sword charge is spent only
            // when it declines.
            if (TianshuFormationManager.tryInterceptProjectile(player, projectile, true)) continue;
            if (state.current <= 0) continue;
            interceptProjectile(player, state, projectile, true);
        }
        // The handled set is pruned only past 128 entries, keeping just IDs still found in the
        // level.
        if (state.handledProjectiles.size() > 128) {
            state.handledProjectiles.removeIf(id -> player.m_284548_().m_8791_(id) == null);
        }
    }

    /**
     * For callers that already know the projectile targets this player: no trajectory test, only a
     * hostile-owner check, after the formation.
     */
    public static boolean tryInterceptTargetedProjectile(ServerPlayer player, Projectile projectile) {
        if (projectile == null || projectile.m_213877_() || !projectile.m_6084_()) return false;
        if (TianshuFormationManager.tryInterceptProjectile(player, projectile, false)) return true;
        if (!TianshuInventory.hasGuardianSword(player)) return false;
        return interceptProjectile(player, state(player), projectile, false);
    }

    private static boolean interceptProjectile(ServerPlayer player, GuardianState state, Projectile projectile,
                                               boolean requireTrajectory) {
        if (GuanlanCombat.isWaiting(player)) return false;
        // Checks run cheapest first; nothing is spent until the threat, sanctuary and charge
        // checks pass.
        if (state.current <= 0 || state.handledProjectiles.contains(projectile.m_20148_())) return false;
        if (!isProjectileThreat(player, projectile, requireTrajectory)) return false;
        if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(projectile),
                projectile, player).allowed()) return false;
        // The attacker is read before reflection reassigns the projectile's owner to the player.
        LivingEntity attacker = projectileAttacker(projectile);
        if (!consume(player, state)) return false;
        // Recording the ID keeps a projectile still inside the radius, such as a reflected
        // fireball, from costing a second charge.
        state.handledProjectiles.add(projectile.m_20148_());
        // Awarded when the projectile's threat damage reaches health plus the amount from m_6103_,
        // the same sum onMeleeHurt uses as effective health.
        if (projectileThreatDamage(player, projectile) >= player.m_21223_() + player.m_6103_()) {
            AdvancementHelper.awardAdvancement(player, "sword_before_body");
        }
        if (projectile instanceof CelestialArrowEntity) {
            AdvancementHelper.awardAdvancement(player, "heavenly_mandate_wait");
        } else if (projectile instanceof XuanDuSpearEntity) {
            AdvancementHelper.awardAdvancement(player, "immortal_edge_rejects_immortal_spear");
        }
        Vec3 hit = projectile.m_20182_();
        // The remaining count after consume is the slot and the count before it the arc size, so
        // the spent sword takes the last slot of the previous arc.
        Vec3 origin = visualGuardianOrigin(player, state.current, state.current + 1);
        long visualSeed = player.m_217043_().m_188505_();
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.GUARD_BLOCK, origin, hit.m_82546_(origin),
                (float) Math.max(0.8D, origin.m_82554_(hit)), projectile.m_19879_(), visualSeed), player);
        // Hurting projectiles are turned back at 1.15 times reversed speed, owned by the player,
        // with acceleration 0.1 along the new direction (the look vector when speed is near zero);
        // others are removed.
        if (projectile instanceof AbstractHurtingProjectile hurting) {
            Vec3 reflected = projectile.m_20184_().m_82490_(-1.15D);
            CombatOwner.assign(projectile, player);
            projectile.m_20256_(reflected);
            Vec3 direction = reflected.m_82556_() < 1.0e-6D
                    ? player.m_20154_() : reflected.m_82541_();
            hurting.f_36813_ = direction.f_82479_ * 0.1D;
            hurting.f_36814_ = direction.f_82480_ * 0.1D;
            hurting.f_36815_ = direction.f_82481_ * 0.1D;
            projectile.f_19812_ = true;
        } else {
            projectile.m_146870_();
        }
        // Game tick at which playDueParrySounds plays the parry sound.
        state.pendingParrySounds.add(player.m_9236_().m_46467_() + 4L);
        triggerCounter(player, state, attacker, hit, visualSeed);
        return true;
    }

    /**
     * Prefers the projectile's own living owner, then a CombatOwner record; null when neither is a
     * LivingEntity.
     */
    private static LivingEntity projectileAttacker(Projectile projectile) {
        if (projectile.m_19749_() instanceof LivingEntity owner) return owner;
        return CombatOwner.onlineOwner(projectile)
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .orElse(null);
    }

    /**
     * Arrows use ceil(speed times base damage), e.g. speed 3.0 and damage 2.0 give 6; unlisted
     * projectiles give 0 and never meet the advancement check.
     */
    private static float projectileThreatDamage(ServerPlayer defender, Projectile projectile) {
        if (projectile instanceof CelestialArrowEntity arrow) return arrow.guardianThreatDamage(defender);
        if (projectile instanceof XuanDuSpearEntity spear) return spear.guardianThreatDamage(defender);
        if (projectile instanceof AbstractArrow arrow) {
            return (float) Math.ceil(arrow.m_20184_().m_82553_() * arrow.m_36789_());
        }
        return 0.0F;
    }

    /**
     * Grand-judgment tridents never count; otherwise the attacker must exist, differ from the
     * player and be harmable.
     */
    private static boolean hasHostileOwner(ServerPlayer player, Projectile projectile) {
        if (projectile instanceof ThunderTridentEntity trident && trident.isGrandJudgment()) return false;
        LivingEntity attacker = projectileAttacker(projectile);
        return attacker != null && attacker != player && CombatTargetingService.canHarm(player, attacker);
    }

    /**
     * Ownerless projectiles can still count; the player's own never do.
     */
    private static boolean isThreat(ServerPlayer player, Projectile projectile) {
        if (projectile instanceof ThunderTridentEntity trident && trident.isGrandJudgment()) return false;
        Vec3 motion = projectile.m_20184_();
        if (motion.m_82556_() < 1.0e-5D) return false;
        LivingEntity attacker = projectileAttacker(projectile);
        if (attacker != null && !CombatTargetingService.canHarm(player, attacker)) return false;
        if (projectile.m_19749_() == player) return false;
        Vec3 toPlayer = player.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        // Requires heading within 60 degrees of the player's center: dot product 0.5 or more, so a
        // sideways shot at 90 degrees scores 0 and is ignored.
        if (toPlayer.m_82556_() < 1.0e-5D || motion.m_82541_().m_82526_(toPlayer.m_82541_()) < 0.5D) return false;
        // Looks ten ticks of motion ahead; a projectile already inside the box inflated by 0.5
        // also counts.
        Vec3 end = projectile.m_20182_().m_82549_(motion.m_82490_(10.0D));
        AABB hitBox = player.m_20191_().m_82400_(0.5D);
        return hitBox.m_82390_(projectile.m_20182_()) || hitBox.m_82371_(projectile.m_20182_(), end).isPresent();
    }

    static boolean isProjectileThreat(ServerPlayer player, Projectile projectile, boolean requireTrajectory) {
        if (player == null || projectile == null || projectile.m_213877_() || !projectile.m_6084_()) return false;
        return requireTrajectory ? isThreat(player, projectile) : hasHostileOwner(player, projectile);
    }

    /**
     * Spending a charge restarts recovery, adds 2 intent to a non-empty controller stack, heals 1
     * with attunement 1, records the cast and syncs.
     */
    private static boolean consume(ServerPlayer player, GuardianState state) {
        if (state.current <= 0) return false;
        state.current--;
        state.nextRecoveryAt = player.m_9236_().m_46467_() + recoveryTicks(player);
        ItemStack stack = TianshuInventory.guardianController(player);
        if (!stack.m_41619_()) TianshuItemData.addIntent(stack, player, 2);
        if (TianshuItemData.hasAttunement(player, 1)) player.m_5634_(1.0F);
        TrainingGroundManager.recordCast(player, "tianshu.guardian");
        player.f_36095_.m_38946_();
        TianshuSyncService.sendIfNeeded(player, false);
        return true;
    }

    private static void triggerCounter(ServerPlayer player, GuardianState state, LivingEntity attacker,
                                       Vec3 start, long visualSeed) {
        // No counter without a harmable attacker or beyond the range limit; the visual is sent now
        // and damage queued for later.
        if (attacker == null || !CombatTargetingService.canHarm(player, attacker)) return;
        Vec3 end = attacker.m_20191_().m_82399_();
        if (start.m_82557_(end) > MAX_COUNTER_DISTANCE * MAX_COUNTER_DISTANCE) return;
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(), TianshuVisualPacket.Visual.GUARD,
                start, end.m_82546_(start), (float) start.m_82554_(end), attacker.m_19879_(), visualSeed), player);
        state.pendingCounters.add(new PendingCounter(attacker.m_20148_(), start, end,
                player.m_9236_().m_46467_() + COUNTER_IMPACT_DELAY));
    }

    /**
     * Due entries are removed through the iterator; earlier ones stay queued.
     */
    private static void resolveDueCounters(ServerPlayer player, GuardianState state, long now) {
        Iterator<PendingCounter> iterator = state.pendingCounters.iterator();
        while (iterator.hasNext()) {
            PendingCounter counter = iterator.next();
            if (now < counter.impactAt) continue;
            resolveCounter(player, counter);
            iterator.remove();
        }
    }

    private static void resolveCounter(ServerPlayer player, PendingCounter counter) {
        Vec3 start = counter.start;
        // At impact the attacker is looked up again; if alive and still harmable the strike aims
        // at its current center, otherwise at the recorded end point.
        LivingEntity live = player.m_284548_().m_8791_(counter.attackerId) instanceof LivingEntity entity
                && entity.m_6084_() && CombatTargetingService.canHarm(player, entity) ? entity : null;
        Vec3 end = live == null ? counter.end : live.m_20191_().m_82399_();
        // Rechecked because the attacker may have moved out of range during the delay.
        if (start.m_82557_(end) > MAX_COUNTER_DISTANCE * MAX_COUNTER_DISTANCE) return;
        // The lane box is only a coarse filter; each target's box inflated by 0.45 must hold an
        // endpoint or be crossed by the segment.
        AABB lane = new AABB(start, end).m_82400_(0.85D);
        Set<UUID> damaged = new HashSet<>();
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class,
                lane, target -> CombatTargetingService.canHarm(player, target));
        for (LivingEntity target : targets) {
            AABB entityBox = target.m_20191_().m_82400_(0.45D);
            if (!entityBox.m_82390_(start) && !entityBox.m_82390_(end)
                    && entityBox.m_82371_(start, end).isEmpty()) continue;
            damageCounterTarget(player, target, damaged);
        }
        // A live attacker is hit even off the segment; the damaged set prevents a second hit on
        // it.
        if (live != null) damageCounterTarget(player, live, damaged);
    }

    private static void damageCounterTarget(ServerPlayer player, LivingEntity target,
                                            Set<UUID> damaged) {
        // Each target is checked against sanctuary rules from its own center and damaged once per
        // counter.
        if (damaged.contains(target.m_20148_())
                || !DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                target.m_20191_().m_82399_(), target).allowed()) return;
        damaged.add(target.m_20148_());
        // Probe only for other players: onShieldBlock marks it while the physical hit is dealt,
        // and finally removes it even if deal throws.
        CounterShieldProbe probe = target instanceof ServerPlayer blocker && blocker != player
                ? new CounterShieldProbe(target.m_20148_()) : null;
        if (probe != null) COUNTER_SHIELD_PROBE.set(probe);
        boolean physical;
        try {
            physical = UnifiedDamageService.deal(player, target, TianshuDamageSources.physical(player), 5.0F,
                    "tianshu.guardian.physical", true);
        } finally {
            if (probe != null) COUNTER_SHIELD_PROBE.remove();
        }
        // Magic damage is dealt outside the probe window, so shield blocks during it are not
        // recorded.
        boolean magic = UnifiedDamageService.deal(player, target, TianshuDamageSources.magic(player), 2.0F,
                "tianshu.guardian.magic", true);
        boolean dealt = physical | magic;
        // Awarded when a shield stopped the physical part but the magic part still landed.
        if (probe != null && probe.physicalBlocked && magic) {
            AdvancementHelper.awardAdvancement(player, "edge_rejected_intent_remains");
        }
        if (dealt) {
            player.m_9236_().m_5594_(null, target.m_20183_(),
                    SoundEvents.f_12514_, SoundSource.PLAYERS, 0.68F, 1.28F);
        }
    }

    /**
     * Ticks per regenerated charge: 100 with attunement 3, otherwise 120.
     */
    private static int recoveryTicks(ServerPlayer player) {
        return TianshuItemData.hasAttunement(player, 3) ? 100 : 120;
    }

    /**
     * Each entry is a game tick; every due sound plays in the same pass.
     */
    private static void playDueParrySounds(ServerPlayer player, GuardianState state, long now) {
        Iterator<Long> iterator = state.pendingParrySounds.iterator();
        while (iterator.hasNext()) {
            if (now < iterator.next()) continue;
            player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.PARRY_SOUND.get(),
                    SoundSource.PLAYERS, 0.92F, 1.0F);
            iterator.remove();
        }
    }

    // Places the guardian sword on an arc behind the player, spread by its slot among the remaining swords
    private static Vec3 visualGuardianOrigin(ServerPlayer player, int remainderIndex, int previousCount) {
        double yawRadians = Math.toRadians(player.f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Maps index 0 to previousCount-1 onto -1 to 1: with previousCount 4 and index 3, slot is
        // -1 + 6/3 = 1, spread 70 degrees, sideways offset sin(70°)·1.16 ≈ 1.09; a single sword
        // sits centered.
        double slot = previousCount <= 1 ? 0.0D : -1.0D + (remainderIndex * 2.0D) / (previousCount - 1.0D);
        double spread = Math.toRadians(70.0D) * slot;
        return player.m_20182_().m_82520_(0.0D, 1.08D, 0.0D)
                .m_82546_(forward.m_82490_(1.08D))
                .m_82549_(right.m_82490_(Math.sin(spread) * 1.16D))
                .m_82546_(forward.m_82490_((1.0D - Math.cos(spread)) * 0.24D))
                .m_82520_(0.0D, Math.cos(spread) * 0.7D, 0.0D);
    }

    private static GuardianState state(ServerPlayer player) {
        // New states start full with the recovery timer running.
        return STATES.computeIfAbsent(player.m_20148_(), id -> {
            GuardianState state = new GuardianState();
            state.current = maximum(player);
            state.nextRecoveryAt = player.m_9236_().m_46467_() + recoveryTicks(player);
            return state;
        });
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players, once per tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        tick(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMeleeHurt(LivingHurtEvent event) {
        // A Guanlan parry takes the hit first; cancelled events and formation-guarded hits are
        // left alone.
        if (GuanlanCombat.tryParry(event)) return;
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (TianshuFormationManager.wasGuardedByFormation(player, event)) return;
        // Only positive direct melee hits count: the causing and direct entities must be the same
        // harmable living attacker, and two damage type tags are excluded.
        if (event.getAmount() <= 0.0F || !TianshuInventory.hasGuardianSword(player)
                || event.getSource().m_269533_(DamageTypeTags.f_268524_)
                || event.getSource().m_269533_(DamageTypeTags.f_268415_)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker
                || !CombatTargetingService.canHarm(player, attacker)) return;
        GuardianState state = state(player);
        if (!consume(player, state)) return;
        float original = event.getAmount();
        // Tiered kept fraction: 8 keeps 0.25 (2), 30 keeps 0.55 (16.5), above 40 keeps 0.75.
        float ratio = original <= 8.0F ? 0.25F : original <= 25.0F ? 0.4F
                : original <= 40.0F ? 0.55F : 0.75F;
        float reduced = original * ratio;
        float availableEffectiveHealth = player.m_21223_() + player.m_6103_();
        // Awarded only when the full hit would have reached effective health but the reduced one
        // does not.
        if (original >= availableEffectiveHealth && reduced < availableEffectiveHealth) {
            AdvancementHelper.awardAdvancement(player, "sword_before_body");
        }
        event.setAmount(reduced);
        Vec3 origin = visualGuardianOrigin(player, state.current, state.current + 1);
        Vec3 target = attacker.m_20191_().m_82399_();
        // Intercept point sits 0.65 blocks from the attacker's center toward the sword origin and
        // starts the counter.
        Vec3 intercept = target.m_82549_(origin.m_82546_(target).m_82541_().m_82490_(0.65D));
        long visualSeed = player.m_217043_().m_188505_();
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.GUARD_BLOCK, origin, intercept.m_82546_(origin),
                (float) Math.max(0.8D, origin.m_82554_(intercept)), attacker.m_19879_(), visualSeed), player);
        triggerCounter(player, state, attacker, intercept, visualSeed);
        state.pendingParrySounds.add(player.m_9236_().m_46467_() + 4L);
    }

    /**
     * Lowest priority reads the final blocked amount; only the probed target on this thread is
     * marked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(ShieldBlockEvent event) {
        CounterShieldProbe probe = COUNTER_SHIELD_PROBE.get();
        if (probe == null || event.getBlockedDamage() <= 0.0F || !event.getEntity().m_20148_().equals(probe.targetId)) return;
        probe.physicalBlocked = true;
    }

    /**
     * Once state is removed, the pool starts full again when next created.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    private static final class GuardianState {
        private int current;
        private long nextRecoveryAt;
        /**
         * Projectile IDs already answered by a charge.
         */
        private final Set<UUID> handledProjectiles = new HashSet<>();
        /**
         * Game ticks when parry sounds are due.
         */
        private final List<Long> pendingParrySounds = new ArrayList<>();
        /**
         * Counters awaiting their impact tick.
         */
        private final List<PendingCounter> pendingCounters = new ArrayList<>();
    }

    /**
     * End is the attacker's center when queued, used if it cannot be found at impact.
     */
    private record PendingCounter(UUID attackerId, Vec3 start, Vec3 end, long impactAt) {
    }

    /**
     * Per-thread flag showing whether the probed player's shield blocked the physical counter hit.
     */
    private static final class CounterShieldProbe {
        private final UUID targetId;
        private boolean physicalBlocked;

        private CounterShieldProbe(UUID targetId) {
            this.targetId = targetId;
        }
    }
}
