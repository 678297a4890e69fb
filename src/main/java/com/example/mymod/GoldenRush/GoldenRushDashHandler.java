/*
 * Runs the Golden Rush dash on the server. tryStartDash spends radiance from the held GOLDEN_RUSH
 * stack, stores a DashState by player UUID, and grants timed invulnerability, a fall-immunity flag
 * and, with attunement six, a peak hymn. Each START-phase tick then applies the stored velocity,
 * hits targets through handleCollision and finally ends the dash through finishDash. Four static
 * UUID maps carry this state, and the listeners read them to deny control effects and knockback
 * while dashing and to cancel attacks until the invulnerability tick.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.event.StepHeightHandler;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushDashHandler {
    /**
     * remainingTicks starts here and the dash ends on the tick it is found at 0, so velocity is
     * applied on 14 ticks and finishDash runs on the 15th.
     */
    private static final int DASH_DURATION = 14;
    private static final double DASH_SPEED = 2.0D;
    private static final float DASH_DAMAGE = 10.0F;
    private static final int BASE_DASH_COST = 20;
    private static final int ATTUNEMENT_SIX_DASH_COST = 15;
    /**
     * Compared with the y of the velocity after scaling to length 2.0, so a dash counts as upward
     * when the normalised direction's y exceeds 0.2.
     */
    private static final double UPWARD_THRESHOLD = 0.4D;
    /**
     * Set in persistent data at dash start and used up only by onLivingFall.
     */
    private static final String FALL_IMMUNITY_KEY = "fantasyweapons:golden_rush_fall_immunity";
    private static final int BASE_INVULNERABILITY_TICKS = 10;
    private static final int ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS = 10;
    private static final int ATTUNEMENT_SIX_PEAK_HYMN_TICKS = 200;
    /**
     * Caps the radiance returned per dash at one per damaging hit, and this applies only to dashes
     * started with peak hymn.
     */
    private static final int MAX_RADIANCE_REFUND = 20;
    private static final Map<UUID, DashState> ACTIVE_DASHES = new HashMap<>();
    private static final Map<UUID, Integer> UPWARD_DASH_COUNTS = new HashMap<>();
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> PEAK_HYMN_UNTIL = new HashMap<>();
    /**
     * Removed at dash start and denied by onEffectApplicable for as long as a DashState exists.
     */
    private static final Set<MobEffect> CONTROL_EFFECTS = Set.of(
            MobEffects.f_19597_,
            MobEffects.f_19599_,
            MobEffects.f_19620_,
            MobEffects.f_19610_,
            MobEffects.f_216964_,
            MobEffects.f_19604_);

    private GoldenRushDashHandler() {}

    public static void tryStartDash(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        boolean peakHymn = GoldenRushItem.hasAttunement(player, 6);
        // The && short-circuits, so a non-matching stack spends no radiance. The cost is 15 with
        // attunement six and 20 otherwise, and a failed consume returns before any state changes.
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get()) || !RadianceHelper.consumeRadiance(stack, player, peakHymn
                ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST)) return;

        // Normalising before scaling makes the speed 2.0 whatever the length of m_20154_().
        Vec3 velocity = player.m_20154_().m_82541_().m_82490_(DASH_SPEED);
        boolean upward = velocity.f_82480_ > UPWARD_THRESHOLD;
        // Only the stack id is kept, and later refunds look the stack up again through
        // findOwnedStack.
        UUID sourceStackId = GoldenRushItem.ensureInstanceId(stack);
        updateUpwardDashCount(player, upward);
        TrainingGroundManager.recordCast(player, "golden_rush.dash");

        // A dash started while one is active replaces its DashState, which resets the timer and
        // the set of targets already hit.
        ACTIVE_DASHES.put(player.m_20148_(), new DashState(velocity, upward, sourceStackId, peakHymn));
        player.getPersistentData().m_128379_(FALL_IMMUNITY_KEY, true);
        // Stored as an absolute m_46467_ tick: the start tick plus 10, or plus 20 with attunement
        // six. Example: a plain dash at tick 1000 blocks attacks through tick 1009.
        INVULNERABLE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_()
                + BASE_INVULNERABILITY_TICKS + (peakHymn ? ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS : 0));
        if (peakHymn) PEAK_HYMN_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + ATTUNEMENT_SIX_PEAK_HYMN_TICKS);
        CONTROL_EFFECTS.forEach(player::m_21195_);
        // Visual kind 3 marks the dash start, and the last two arguments carry peak hymn and
        // upward as 1 or 0.
        GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 3,
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D), velocity,
                peakHymn ? 1.0F : 0.0F, upward ? 1 : 0);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12517_, SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    private static void updateUpwardDashCount(ServerPlayer player, boolean upward) {
        UUID playerId = player.m_20148_();
        if (!upward) {
            UPWARD_DASH_COUNTS.remove(playerId);
            return;
        }

        // A dash started from m_20096_ restarts the chain at 1, and an airborne one adds 1.
        // Example: an upward dash from the ground gives 1, then two airborne upward dashes give 2
        // and 3, which calls the award. Any later upward dash in the chain calls it again.
        int count = player.m_20096_() ? 1 : UPWARD_DASH_COUNTS.getOrDefault(playerId, 0) + 1;
        UPWARD_DASH_COUNTS.put(playerId, count);
        if (count >= 3) AdvancementHelper.awardAdvancement(player, "usurper_of_the_sun");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The ServerPlayer cast below relies on this m_5776_ test having filtered out the other
        // side.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;
        UUID playerId = player.m_20148_();
        // Expired timers are swept every tick even with no dash running, so entries do not linger
        // for players who never trigger the other lookups.
        Long invulnerableUntil = INVULNERABLE_UNTIL.get(playerId);
        if (invulnerableUntil != null && player.m_9236_().m_46467_() >= invulnerableUntil) {
            INVULNERABLE_UNTIL.remove(playerId);
        }
        Long peakHymnUntil = PEAK_HYMN_UNTIL.get(playerId);
        if (peakHymnUntil != null && player.m_9236_().m_46467_() >= peakHymnUntil) {
            PEAK_HYMN_UNTIL.remove(playerId);
        }

        DashState state = ACTIVE_DASHES.get(playerId);
        if (state == null) {
            // Between dashes, standing on m_20096_ breaks the upward-dash chain.
            if (player.m_20096_()) UPWARD_DASH_COUNTS.remove(playerId);
            return;
        }

        // A dead player or a spent counter ends the dash before any movement this tick.
        if (!player.m_6084_() || state.remainingTicks <= 0) {
            finishDash(player);
            return;
        }

        // The stored velocity is reapplied every dash tick, with f_19864_ set and f_19789_ zeroed
        // each time.
        player.m_20256_(state.velocity);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        // The forced step height of 5 is undone only in finishDash, so every way out of a dash has
        // to pass through it.
        StepHeightHandler.forceStepHeight(player, 5.0F);
        // Collision runs before the decrement, so the last pass sees remainingTicks equal to 1.
        handleCollision(player, state);
        state.remainingTicks--;
    }

    private static void handleCollision(ServerPlayer player, DashState state) {
        ServerLevel level = player.m_284548_();
        // The search box is built from m_20191_, this tick's velocity and a 0.5 margin, and it is
        // searched again on every dash tick.
        AABB path = player.m_20191_().m_82369_(state.velocity).m_82400_(0.5D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, path,
                entity -> GoldenRushCombat.isValidTarget(player, entity))) {
            // hitTargets limits each entity to one hit per dash. A target refused by
            // DoriaSanctuaryRules is not added, so it is tested again on later ticks.
            if (!state.hitTargets.contains(target.m_20148_())
                    && DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                state.hitTargets.add(target.m_20148_());
                // Read before GoldenRushBrand.apply below, so only a brand left by an earlier hit
                // triggers the bonus damage.
                boolean branded = GoldenRushBrand.isActive(target, player.m_20148_(), level.m_46467_());
                boolean damaged;
                // Try-with-resources closes the scope even if the damage call throws.
                try (TrainingDamageContext.Scope ignored =
                             TrainingDamageContext.push(player, "golden_rush.dash.physical")) {
                    damaged = target.m_6469_(player.m_269291_().m_269075_(player), DASH_DAMAGE);
                }
                // f_19802_ is zeroed just before the second m_6469_. That call's result is
                // discarded, so damaged reflects only the first hit, while the alive checks below
                // see both hits.
                if (branded && target.m_6084_()) {
                    target.f_19802_ = 0;
                    try (TrainingDamageContext.Scope ignored =
                                 TrainingDamageContext.push(player, "golden_rush.dash.brand")) {
                        target.m_6469_(player.m_269291_().m_269425_(), DASH_DAMAGE);
                    }
                }

                // The brand is applied on every hit, whether or not damage landed.
                GoldenRushBrand.apply(target, player, level.m_46467_());
                GoldenRushVisualBroadcaster.send(level, player, (byte) 4,
                        target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), state.velocity,
                        damaged ? 1.0F : 0.45F, branded ? 1 : 0, target.m_19879_());
                // Returns 1 radiance per damaging hit, up to 20 per dash. refundedRadiance only
                // rises when the stack is found, so a missing stack does not use up the cap.
                if (damaged && state.refundRadiance && state.refundedRadiance < MAX_RADIANCE_REFUND) {
                    ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, state.sourceStackId);
                    if (!sourceStack.m_41619_()) {
                        RadianceHelper.addRadiance(sourceStack, player, 1);
                        state.refundedRadiance++;
                    }
                }
                // A kill needs the first hit to have landed and the target to be dead after both
                // hits. It cuts the cooldown by 20 ticks, and it awards upward_meteor on an upward
                // dash made off the ground.
                if (damaged && !target.m_6084_()) {
                    if (state.upward && !player.m_20096_()) {
                        AdvancementHelper.awardAdvancement(player, "upward_meteor");
                    }
                    ItemStack sourceStack = GoldenRushItem.findOwnedStack(player, state.sourceStackId);
                    GoldenRushItem.reduceCooldown(player, sourceStack, GoldenRushBalance.PURSUIT_KILL_REFUND_TICKS, true);
                }

                // Push the target sideways, away from the dash line
                Vec3 dashDirection = state.velocity.m_82541_();
                Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_());
                Vec3 lateral = toTarget.m_82546_(dashDirection.m_82490_(toTarget.m_82526_(dashDirection)))
                        .m_82542_(1.0D, 0.0D, 1.0D);
                // A target almost on the line gives nearly zero; the horizontal perpendicular (-z,
                // 0, x) is tried next, and for a straight-up dash that is zero too, so +x is the
                // last fallback.
                if (lateral.m_82556_() < 1.0E-4D) {
                    lateral = new Vec3(-dashDirection.f_82481_, 0.0D, dashDirection.f_82479_);
                }
                if (lateral.m_82556_() < 1.0E-4D) {
                    lateral = new Vec3(1.0D, 0.0D, 0.0D);
                }
                // The final push is the lateral unit vector scaled to 1.5, with 0.2 added to y.
                target.m_20256_(lateral.m_82541_().m_82490_(1.5D).m_82520_(0.0D, 0.2D, 0.0D));
                target.f_19864_ = true;
            }
        }
    }

    private static void finishDash(ServerPlayer player) {
        // Also works with no dash active: the removed state is null, so the end visual (kind 5) is
        // skipped, but the forced step height is still cleared.
        DashState state = ACTIVE_DASHES.remove(player.m_20148_());
        if (state != null && player.m_6084_()) {
            GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 5,
                    player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D), state.velocity, 1.0F, 0);
        }
        StepHeightHandler.clearForcedStepHeight(player);
    }

    public static void cancelDash(ServerPlayer player) {
        // Besides ending the dash, this also drops invulnerability and peak hymn at once, whereas
        // a normal timeout through finishDash leaves both timers running.
        finishDash(player);
        INVULNERABLE_UNTIL.remove(player.m_20148_());
        PEAK_HYMN_UNTIL.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)
                && CONTROL_EFFECTS.contains(event.getEffectInstance().m_19544_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Sources tagged DamageTypeTags.f_268738_ are never cancelled here.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        Long immuneUntil = INVULNERABLE_UNTIL.get(player.m_20148_());
        if (immuneUntil == null) return;
        // Once the stored tick is reached, the entry is removed here as well as in the tick
        // handler.
        if (player.m_9236_().m_46467_() < immuneUntil) event.setCanceled(true);
        else INVULNERABLE_UNTIL.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Falls of three blocks or less keep the immunity flag for a later landing.
        if (event.getDistance() <= 3.0F) return;
        // One dash covers exactly one fall longer than 3, whenever it happens. The key is removed
        // before cancelling, so a second long fall is not covered.
        if (!player.getPersistentData().m_128471_(FALL_IMMUNITY_KEY)) return;
        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
        player.f_19789_ = 0.0F;
        event.setCanceled(true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, 0.45F, 1.7F);
    }

    private static boolean isDashing(ServerPlayer player) {
        return ACTIVE_DASHES.containsKey(player.m_20148_());
    }

    public static int getDashCost(Player player) {
        // Makes the same cost choice as tryStartDash, so the cost reported matches the cost
        // charged.
        return GoldenRushItem.hasAttunement(player, 6) ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST;
    }

    /** Expired entries are dropped when looked up. */
    public static boolean hasPeakHymn(ServerPlayer player) {
        Long expiresAt = PEAK_HYMN_UNTIL.get(player.m_20148_());
        if (expiresAt == null) return false;
        // The >= comparison means a hymn started at tick t ends exactly at t + 200.
        if (player.m_9236_().m_46467_() >= expiresAt) {
            PEAK_HYMN_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    public static void clearRuntimeData(UUID playerId) {
        // Only drops the four map entries for this UUID; no end visual or step-height reset runs.
        ACTIVE_DASHES.remove(playerId);
        UPWARD_DASH_COUNTS.remove(playerId);
        INVULNERABLE_UNTIL.remove(playerId);
        PEAK_HYMN_UNTIL.remove(playerId);
    }

    public static void refreshAttunement(ServerPlayer player) {
        // Losing attunement six ends the peak hymn early.
        if (!GoldenRushItem.hasAttunement(player, 6)) PEAK_HYMN_UNTIL.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_DASHES.clear();
        UPWARD_DASH_COUNTS.clear();
        INVULNERABLE_UNTIL.clear();
        PEAK_HYMN_UNTIL.clear();
    }

    /**
     * Holds the state of one dash and lives in ACTIVE_DASHES. velocity, upward, sourceStackId and
     * refundRadiance are fixed at the start, where refundRadiance is the peakHymn flag.
     * remainingTicks, hitTargets and refundedRadiance change as the dash runs.
     */
    private static final class DashState {
        private final Vec3 velocity;
        private final boolean upward;
        private final UUID sourceStackId;
        private final boolean refundRadiance;
        private final Set<UUID> hitTargets = new HashSet<>();
        private int remainingTicks = DASH_DURATION;
        private int refundedRadiance;

        private DashState(Vec3 velocity, boolean upward, UUID sourceStackId, boolean refundRadiance) {
            this.velocity = velocity;
            this.upward = upward;
            this.sourceStackId = sourceStackId;
            this.refundRadiance = refundRadiance;
        }
    }
}
