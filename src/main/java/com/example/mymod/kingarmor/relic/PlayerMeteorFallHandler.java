/*
 * Runs a scripted mounted ability on the server. tryStart spawns a temporary horse, mounts the
 * player on it and stores a Cast under the player's UUID in a shared static map. At the end of
 * each server tick every Cast moves one age step along a fixed timeline: ground circling, a stomp,
 * an arc with a spear throw, a recovery ride with a pull, a final ascent and a dive, then an
 * aftermath that releases the rider. While a cast is unreleased, event handlers scale damage,
 * cancel knockback and attacks, and block item use except allowed supplies. Logout, dimension
 * change, death, area cancellation and server stop take the cast out of the map before calling
 * cleanup.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.ModDamageSources;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.RoyalSpearPin;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side, tick-driven timeline for the player's mounted meteor fall cast.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerMeteorFallHandler {

    /**
     * Persistent-data flag set on the spawned horse; this class only writes it and never reads it
     * back.
     */
    private static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:player_meteor_fall_mount";
    /**
     * Timeline ages count Cast.age, which is incremented before the phase checks, so the first
     * ticked age is 1. With STOMP_TICK at 80, the first arc runs ages 81 to 112 (32 ticks) and the
     * recovery ride runs 113 to 138.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_THROW_TICK = STOMP_TICK + 32;
    /**
     * The final ascent covers ages 139 to 185 (47 ticks) and the dive covers 186 to 190, with the
     * impact on the last dive tick.
     */
    private static final int FINAL_ASCENT_TICK = 139;
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    /**
     * The rider is let go four ticks after impact, but the Cast stays in the map until END_TICK,
     * so the horse, the sound and cleanup wait until age 240.
     */
    private static final int RELEASE_TICK = 194;
    private static final int END_TICK = 240;
    /**
     * Compared as a squared distance in playSound, so listeners within 64 blocks receive the
     * sound.
     */
    private static final double SOUND_RADIUS = 64.0;
    /**
     * One Cast per player UUID. Loops iterate a copy of the entries and remove with remove(key,
     * cast), so each cast seen is cleaned up at most once even if the map changes during the loop.
     */
    private static final Map<UUID, Cast> ACTIVE_CASTS = new HashMap<>();

    /**
     * Registered at start and again every tick until release. Its validity follows isActive, so it
     * lapses when the rider is released, even though the Cast still exists.
     */
    private static final ActionLockSource ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.METEOR_FALL; }
        @Override public int priority() { return 100; }
        @Override public boolean allows(ActionType action) {
            // Only hand swapping, block interaction, opening containers and dropping items get
            // through while the lock holds.
            return action == ActionType.SWAP_HAND || action == ActionType.INTERACT_BLOCK
                || action == ActionType.OPEN_CONTAINER || action == ActionType.DROP_ITEM;
        }
        // Item use is limited to stacks whose use animation passes the same supply test as the
        // event handlers.
        @Override public boolean allowsItemUse(ItemStack stack) {
            return PlayerMeteorFallHandler.allowsSupply(stack);
        }
        @Override public boolean closesContainers() { return false; }
        @Override public boolean isStillValid(ServerPlayer player) {
            return PlayerMeteorFallHandler.isActive(player);
        }
    };

    private PlayerMeteorFallHandler() {}

    /**
     * Returns true only when a cast was registered. Every earlier failure returns false. The only
     * failure after the horse enters the world removes that horse first.
     */
    public static boolean tryStart(ServerPlayer player, ItemStack warSpear) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        // Refuses a second cast for the same player. It also refuses when the ability item fails
        // the m_36335_ check, when m_20159_ is true, while iron cavalry or blazing sun leap runs,
        // when the mounted-ultimate lock is not ready, or when the action lock manager rejects the
        // meteor lock.
        if (ACTIVE_CASTS.containsKey(player.m_20148_())
            || player.m_36335_().m_41519_(warSpear.m_41720_()) || player.m_20159_()
            || IronCavalryHandler.isActive(player) || BlazingSunLeapHandler.isActive(player)
            || !MountedUltimateLock.isReady(player)
            || !ActionLockManager.canStart(player, ActionLockIds.METEOR_FALL)) return false;

        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) return false;
        // The anchor goes through findGround, and the grounded point becomes the Cast's anchor. If
        // no floor lies under it, the cast does not start.
        Vec3 anchor = selectAnchor(player, level);
        Vec3 start = findGround(level, anchor, player.m_20186_());
        // Clearance is tested at both the player's spot and the start point. hasMountedClearance
        // shifts the box by its offset from the horse's current position, so it works before the
        // horse is placed.
        if (start == null || !hasMountedClearance(level, horse, player.m_20182_())
            || !hasMountedClearance(level, horse, start)) return false;

        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_30586_(player.m_20148_());
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("IsKingGuard", true);
        horse.getPersistentData().m_128362_("OwnerUUID", player.m_20148_());
        // The horse spawns on the player with the player's yaw and zero pitch.
        horse.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0f);
        // Nothing is registered yet, so a failed spawn needs no undo.
        if (!level.m_7967_(horse)) return false;

        player.m_5810_();
        // A failed mount leaves a spawned horse behind, so it is removed before returning.
        if (!player.m_7998_(horse, true)) {
            horse.m_146870_();
            return false;
        }
        // The 500 passed to m_41524_ happens only after a successful mount. cleanup calls m_41527_
        // on the same item when the cast ends before the stomp.
        player.m_36335_().m_41524_(warSpear.m_41720_(), 500);
        Cast cast = new Cast(level, player, horse, start, warSpear.m_41720_());
        // The cast goes into the map before the lock is registered, so the lock's isStillValid
        // sees an active cast at once.
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        ActionLockManager.register(player, ACTION_LOCK);
        cast.start();
        RoyalSpearPin.onEscapeStarted(player);
        return true;
    }

    /**
     * False once the rider is released, so damage reduction and input blocking end at age 194,
     * while the Cast itself lives until 240.
     */
    public static boolean isActive(ServerPlayer player) {
        Cast cast = ACTIVE_CASTS.get(player.m_20148_());
        return cast != null && !cast.playerReleased;
    }

    public static void cancelInArea(ServerLevel level, AABB area) {
        // A cast is cancelled when it is in the same level and either the horse or the player
        // stands inside the box. The identity check skips entries that were replaced or removed
        // after the copy was taken.
        for (Map.Entry<UUID, Cast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID playerId = entry.getKey();
            Cast cast = entry.getValue();
            if (ACTIVE_CASTS.get(playerId) != cast) continue;
            if (cast.level == level
                && (area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.player.m_20182_()))
                && ACTIVE_CASTS.remove(playerId, cast)) cast.cleanup(false);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) return;
        for (Map.Entry<UUID, Cast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID playerId = entry.getKey();
            Cast cast = entry.getValue();
            if (ACTIVE_CASTS.get(playerId) != cast) continue;
            // The lock is registered again each tick until release.
            if (!cast.playerReleased) ActionLockManager.register(cast.player, ACTION_LOCK);
            // A false return from tick ends the cast, and it is removed and cleaned up here.
            if (!cast.tick() && ACTIVE_CASTS.remove(playerId, cast)) cast.cleanup(false);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        // Applies only to players in an unreleased cast. For example, a 10-point hit lands as 3.
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)
            && !TrueDamageService.isTrueDamage(event.getSource())
            && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
            // Reduce incoming damage during the cast; true damage and the toll pass unchanged.
            event.setAmount(event.getAmount() * 0.30f);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Knockback is cancelled outright until release.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Melee attacks from the caster are cancelled for the whole unreleased cast.
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority lets this cancel the click before listeners at lower priorities see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            if (!allowsSupply(event.getItemStack())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    private static boolean allowsSupply(ItemStack stack) {
        // The test uses the name of the stack's use-animation enum constant.
        return MeteorFallInputPolicy.allowsUseAnimation(stack.m_41780_().name());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Block use is always denied during the cast. An allowed supply item can still be used
            // when clicking a block, because only other items are denied and the event cancelled.
            event.setUseBlock(Event.Result.DENY);
            if (!allowsSupply(event.getItemStack())) {
                event.setUseItem(Event.Result.DENY);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Stops a use animation from starting unless the item is an allowed supply.
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)
            && !allowsSupply(event.getItem())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each of these three handlers ends the cast with normal cleanup. stop does nothing when
        // the player has no cast.
        stop(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        stop(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is cleared before cleanup(true) runs, which skips the stop-sound packets, the
        // despawn particles and the cooldown and lock updates for the player.
        List<Cast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    private static void stop(UUID playerId) {
        // Removing before cleanup means a later tick or loop cannot process this cast again.
        Cast cast = ACTIVE_CASTS.remove(playerId);
        if (cast != null) cast.cleanup(false);
    }

    /**
     * Casts a 48-block ray from the eye along the look vector. It first prefers a living entity
     * the player may harm, searched in the swept box inflated by 2. Next it takes the first
     * collider block hit, and otherwise a point 14 blocks ahead horizontally at foot height.
     */
    private static Vec3 selectAnchor(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(48.0));
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, eye, end,
            player.m_20191_().m_82369_(player.m_20154_().m_82490_(48.0)).m_82400_(2.0),
            entity -> entity instanceof LivingEntity living && OldKingdomCombat.canHarm(player, living));
        if (entityHit != null) return entityHit.m_82443_().m_20182_();

        BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) return blockHit.m_82450_();
        Vec3 forward = player.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        return player.m_20182_().m_82549_(forward.m_82490_(14.0));
    }

    private static Vec3 findGround(ServerLevel level, Vec3 around, double fallbackY) {
        // Probes straight down from 12 above the higher of the two heights, clamped two blocks
        // inside the level's m_141937_ and m_151558_ limits. For example, heights 70.4 and 64 give
        // top 82 and bottom 18.
        int top = Mth.m_14045_(Mth.m_14107_(Math.max(around.f_82480_, fallbackY)) + 12, level.m_141937_() + 2, level.m_151558_() - 2);
        int bottom = Math.max(level.m_141937_(), top - 64);
        BlockHitResult hit = level.m_45547_(new ClipContext(new Vec3(around.f_82479_, top, around.f_82481_), new Vec3(around.f_82479_, bottom, around.f_82481_),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        // Returns null when no collider block lies within the 64-block span, and callers treat
        // that as no ground.
        if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
        // Lifted 0.08 so the horse stands just above the hit surface.
        return hit.m_82450_().m_82520_(0.0, 0.08, 0.0);
    }

    private static boolean hasMountedClearance(ServerLevel level, Horse horse, Vec3 position) {
        // The horse's box is moved to the position and extended 2.2 upward, so the space checked
        // includes room above the horse for the rider.
        AABB moved = horse.m_20191_().m_82386_(
            position.f_82479_ - horse.m_20185_(), position.f_82480_ - horse.m_20186_(), position.f_82481_ - horse.m_20189_()).m_82363_(0.0, 2.2, 0.0);
        return level.m_45756_(horse, moved);
    }

    /**
     * Per-cast state advanced once per server tick. age counts ticks, playerReleased marks the
     * rider's release, and cleaned makes cleanup run once.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final Horse horse;
        private final Item abilityItem;
        /**
         * Sent with both start and stop sound packets to tie them to this one cast.
         */
        private final UUID castId = UUID.randomUUID();
        /**
         * Players who received the start packet. The stop packet goes to the same set even if they
         * have since moved out of range.
         */
        private final Set<UUID> soundListeners = new HashSet<>();
        private final Vec3 anchor;
        private final double openingAngle;
        /**
         * Waypoints are filled in when their phase begins: the first arc at the stomp, impactPoint
         * at the throw, and finalStart and finalApex at age 139.
         */
        private Vec3 firstArcStart, firstArcEnd, finalStart, finalApex, impactPoint;
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        private int age;
        private boolean cleaned, playerReleased;

        private Cast(ServerLevel level, ServerPlayer player, Horse horse, Vec3 anchor, Item abilityItem) {
            this.level = level; this.player = player; this.horse = horse;
            this.anchor = anchor; this.abilityItem = abilityItem;
            // The player's angle around the anchor on the x-z plane. A player due +x of the anchor
            // gives 0, and one due +z gives π/2.
            openingAngle = Math.atan2(player.m_20189_() - anchor.f_82481_, player.m_20185_() - anchor.f_82479_);
        }

        private void start() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.HOLD, horse.m_20182_(), 0f);
            playSound(true);
            ring(horse.m_20182_(), 1.5, ParticleTypes.f_123744_, 20);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                24, 0.9, 0.3, 0.9, 0.03);
        }

        /**
         * Returning false ends the cast. That happens when the player is dead or removed, the
         * horse is removed, the player changes level, or the aftermath reaches END_TICK.
         */
        private boolean tick() {
            if (!player.m_6084_() || player.m_213877_() || horse.m_213877_()
                || player.m_9236_() != level || ++age > END_TICK) return false;
            // After impact the horse is no longer steered and remounting is not forced, so the
            // rider can be released.
            if (age > IMPACT_TICK) {
                tickAftermath();
                return age < END_TICK;
            }
            // A rider who got off is remounted each tick. If remounting fails, the cast ends.
            if (player.m_20202_() != horse && !player.m_7998_(horse, true)) return false;
            // Rider and horse velocities stay at zero; the timeline alone drives the motion.
            player.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);

            // Phases are chosen by age. At 112 tickFirstArc still runs, where the spear embeds,
            // and at 113 the recovery ride begins.
            if (age < STOMP_TICK) tickOpeningRide();
            else if (age == STOMP_TICK) performStomp();
            else if (age <= SPEAR_THROW_TICK) tickFirstArc();
            else if (age < FINAL_ASCENT_TICK) tickRecoveryRide();
            else if (age < DIVE_TICK) tickFinalAscent();
            else if (age <= IMPACT_TICK) tickDive();
            // The pin is held from the embed at 112 through 189. At 190 the final impact clears it
            // before this check would apply.
            if (age >= SPEAR_THROW_TICK && age < IMPACT_TICK) maintainPinnedTarget();
            return age < END_TICK;
        }

        private void tickOpeningRide() {
            // progress runs from 1/80 to 79/80. The radius is recomputed each tick from the
            // horse's current distance, with a floor of 4, toward 6.2.
            double progress = age / (double) STOMP_TICK;
            double radius = Mth.m_14139_(progress, Math.max(4.0, horizontalDistance(horse.m_20182_(), anchor)), 6.2);
            // The circle sweeps 1.18π radians (about 212°) around the anchor. At age 40 the target
            // angle is openingAngle + 0.59π.
            double angle = openingAngle + progress * Math.PI * 1.18;
            Vec3 desired = new Vec3(anchor.f_82479_ + Math.cos(angle) * radius, anchor.f_82480_,
                anchor.f_82481_ + Math.sin(angle) * radius);
            // The step limit rises from 0.12 to 0.22 blocks per tick from age 50 on.
            moveTowardGround(desired, age < 50 ? 0.12 : 0.22);
            if (age >= 50) {
                // The horse rears during the windup before the stomp.
                horse.m_30665_(true);
                // Particles appear every fourth tick of the windup.
                if ((age & 3) == 0) {
                    level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.2,
                        horse.m_20189_(), 5, 0.35, 0.1, 0.35, 0.015);
                }
            }
        }

        private void performStomp() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOMP, horse.m_20182_(), 7.5f);
            horse.m_30665_(false);
            // Hits a 7.5-block radius for 2.2 physical and 2.2 magic damage with 1.15 knockback.
            damageArea(horse.m_20182_(), 7.5, 2.2f, 2.2f, 1.15);
            ring(horse.m_20182_(), 3.0, ParticleTypes.f_123744_, 30);
            ring(horse.m_20182_(), 7.2, ParticleTypes.f_123797_, 54);
            level.m_8767_(ParticleTypes.f_123812_, horse.m_20185_(), horse.m_20186_() + 0.3, horse.m_20189_(),
                1, 0, 0, 0, 0);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.2f, 0.72f);

            firstArcStart = horse.m_20182_();
            // The direction toward the anchor is turned a quarter turn, so the arc lands 3.8
            // blocks beside the anchor. If the horse is straight above the anchor, horizontal
            // returns zero and the arc ends on the anchor.
            Vec3 side = horizontal(anchor.m_82546_(firstArcStart)).m_82524_((float) Math.PI / 2);
            firstArcEnd = anchor.m_82549_(side.m_82490_(3.8));
        }

        private void tickFirstArc() {
            // progress is 1/32 at age 81 and exactly 1 at 112.
            double progress = (age - STOMP_TICK) / (double) (SPEAR_THROW_TICK - STOMP_TICK);
            Vec3 base = firstArcStart.m_165921_(firstArcEnd, MeteorCastMotion.traverse(progress));
            // The lift is sin(progress·π)·6.4, peaking 6.4 blocks above the ground line at age 96.
            Vec3 desired = base.m_82520_(0.0, Math.sin(progress * Math.PI) * 6.4, 0.0);
            moveAerial(desired);
            aerialTrail(progress);
            // The spear is thrown at age 108. Contact is then ticked with elapsed ticks 0 to 4,
            // matching the 4 given to the spear and the contact.
            if (age == SPEAR_THROW_TICK - 4) throwSpear();
            if (spearContact != null) {
                spearContact.tick(level, player, age - (SPEAR_THROW_TICK - 4),
                    entity -> OldKingdomCombat.canHarm(player, entity));
            }
            if (age == SPEAR_THROW_TICK) {
                if (spear != null) spear.embed(anchor);
                impactPoint = anchor;
                // Pin the target struck along the spear's own flight path.
                LivingEntity directTarget = spearContact == null ? null : spearContact.target();
                // Radius 5.28 with 7.5 physical, 3 magic and 0.78 knockback, centred on the
                // anchor.
                damageArea(anchor, 5.28, 7.5f, 3.0f, 0.78);
                pinDirectSpearTarget(directTarget);
                level.m_8767_(ParticleTypes.f_123812_, anchor.f_82479_, anchor.f_82480_ + 0.3, anchor.f_82481_,
                    1, 0, 0, 0, 0);
                level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.25f, 0.82f);
            }
        }

        private void tickRecoveryRide() {
            horse.m_20242_(false);
            // progress runs from 1/27 to 26/27 over ages 113 to 138.
            double progress = (age - SPEAR_THROW_TICK) / 27.0;
            // Continues from where the opening ride's sweep ended, advancing about 0.85 radians
            // more on a 6.5-block circle.
            double angle = openingAngle + Math.PI * 1.18 + progress * 0.85;
            Vec3 desired = new Vec3(anchor.f_82479_ + Math.cos(angle) * 6.5, anchor.f_82480_,
                anchor.f_82481_ + Math.sin(angle) * 6.5);
            moveTowardGround(desired, 0.24);
            pushAside();
            // The pull fires once, at age 132.
            if (age == SPEAR_THROW_TICK + 20) {
                pullToSpear();
            }
        }

        private void tickFinalAscent() {
            // Waypoints are fixed on the first ascent tick. A horse straight above the anchor
            // falls back to +x as the outward direction.
            if (age == FINAL_ASCENT_TICK) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.ASCENT, horse.m_20182_(), 3.0f);
                finalStart = horse.m_20182_();
                Vec3 outward = horizontal(finalStart.m_82546_(anchor));
                if (outward.m_82556_() < 0.01) outward = new Vec3(1, 0, 0);
                double sideSign = player.m_217043_().m_188499_() ? 1.0 : -1.0;
                // A random sign turns the outward direction 68.4° one way or the other, so the
                // apex lies 11.5 blocks out along it and 13 blocks up.
                Vec3 side = outward.m_82524_((float) (68.4 * Math.PI / 180.0 * sideSign));
                finalApex = anchor.m_82549_(side.m_82490_(11.5)).m_82520_(0.0, 13.0, 0.0);
            }

            // progress reaches only 46/47 at age 185, and the dive then starts from finalApex
            // itself.
            double progress = (age - FINAL_ASCENT_TICK) / (double) (DIVE_TICK - FINAL_ASCENT_TICK);
            double eased = MeteorCastMotion.ascent(progress);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        private void tickDive() {
            if (age == DIVE_TICK) MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.DIVE, anchor, 7.0f);
            // Squared progress accelerates the drop. Ages 186 to 190 give 0, 0.0625, 0.25, 0.5625
            // and 1, landing on the anchor at impact.
            double progress = (age - DIVE_TICK) / 4.0;
            double accelerated = progress * progress;
            moveAerial(finalApex.m_165921_(anchor, accelerated));
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.4, horse.m_20189_(),
                22, 0.7, 0.5, 0.7, 0.06);
            if (age == IMPACT_TICK) performFinalImpact();
        }

        private void tickAftermath() {
            // Turns off the m_20242_(true) that moveAerial sets, for the horse's remaining time.
            horse.m_20242_(false);
            if (age >= RELEASE_TICK) releasePlayer();
        }

        private void releasePlayer() {
            // Guarded so it runs once, even though tickAftermath calls it every tick from 194.
            if (playerReleased) return;
            playerReleased = true;
            ActionLockManager.remove(player, ActionLockIds.METEOR_FALL);
            if (player.m_20202_() == horse) player.m_8127_();
            // Clear the fall distance accumulated during the leap.
            player.f_19789_ = 0f;
            // From here on, a later cleanup skips markFinished because playerReleased is set.
            MountedUltimateLock.markFinished(player);
        }

        private void throwSpear() {
            Vec3 start = MeteorWarSpear.releasePoint(player);
            // The hit check and the visible spear share the start point, the target and the 4.
            spearContact = new MeteorSpearContact(start, anchor, 4);
            spear = new MeteorWarSpear(level, horse, start, anchor, 4);
        }

        private void pullToSpear() {
            // Needs the impact point recorded at the embed, so it does nothing if the throw tick
            // never ran.
            if (impactPoint == null) return;
            if (spear != null) spear.pull(impactPoint, 13.2f);
            AABB area = new AABB(impactPoint, impactPoint).m_82377_(13.2, 6.0, 13.2);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, impactPoint, target).allowed()) continue;
                target.f_19802_ = 0;
                // Only targets that actually take the 2-point hit are pulled.
                if (!target.m_6469_(player.m_269291_().m_269075_(player), 2.0f)) continue;
                Vec3 pull = impactPoint.m_82546_(target.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (pull.m_82556_() > 0.04) {
                    // Pulls horizontally toward the impact. A target 10 blocks away gets
                    // (0.75+0.75)·1.1 = 1.65, while one at 13 blocks would get 1.8975 and is
                    // capped at 1.76. Targets within 0.2 blocks are not pulled.
                    Vec3 force = pull.m_82541_().m_82490_(Math.min(1.76, (0.75 + Math.sqrt(pull.m_82556_()) * 0.075) * 1.1));
                    target.m_5997_(force.f_82479_, 0.22, force.f_82481_);
                    // The effect lasts 60 ticks at amplifier 1.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
                }
            }
        }

        private void performFinalImpact() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.IMPACT, anchor, 8.855f);
            // The spear is removed at impact instead of waiting for cleanup.
            if (spear != null && !spear.isRemoved()) spear.discard();
            // Knockback is 0 here, so damaged targets get only the 0.28 upward push from
            // damageArea, and repelAfterFinalImpact supplies the outward launch.
            damageArea(anchor, 8.855, 8.4f, 4.2f, 0.0);
            repelAfterFinalImpact(anchor, 8.855);
            // maintainPinnedTarget no longer runs at age 190, and clearing the pin here keeps it
            // from holding the target again.
            releasePinnedSpearTarget();
            ring(anchor, 3.45, ParticleTypes.f_123744_, 34);
            ring(anchor, 6.9, ParticleTypes.f_123797_, 48);
            level.m_8767_(ParticleTypes.f_123812_, anchor.f_82479_, anchor.f_82480_ + 0.4, anchor.f_82481_,
                1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123756_, anchor.f_82479_, anchor.f_82480_ + 0.2, anchor.f_82481_,
                38, 2.6, 0.35, 2.6, 0.05);
            level.m_5594_(null, BlockPos.m_274446_(anchor), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.45f, 0.58f);
        }

        private void repelAfterFinalImpact(Vec3 center, double radius) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.75, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, center, target).allowed()) continue;
                // The box's corners reach beyond the radius, so targets past the horizontal radius
                // are skipped.
                Vec3 offset = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                double distance = Math.sqrt(offset.m_82556_());
                if (distance > radius) continue;
                // Targets within 0.1 blocks of the centre get a direction from their m_19879_
                // value, so stacked targets scatter in different directions.
                offset = offset.m_82556_() < 0.01
                    ? new Vec3(Math.cos(target.m_19879_() * 2.399963229728653), 0.0,
                        Math.sin(target.m_19879_() * 2.399963229728653))
                    : offset.m_82541_();
                // A target halfway to the rim has proximity 0.5, giving strength about 3.19 and an
                // upward push of 0.86. The rim gives 2.42 and the centre 3.96.
                double proximity = 1.0 - Mth.m_14008_(distance / radius, 0.0, 1.0);
                double strength = Mth.m_14139_(proximity, 2.42, 3.96);
                target.m_5997_(offset.f_82479_ * strength, 0.72 + proximity * 0.28, offset.f_82481_ * strength);
                target.f_19864_ = true;
            }
        }

        private void damageArea(Vec3 center, double radius, float physicalDamage, float magicDamage, double knockback) {
            // Height is 0.65 of the radius, so a 7.5 radius spans 4.875 up and down.
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.65, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, center, target).allowed()) continue;
                // f_19802_ is zeroed before each of the two hits.
                target.f_19802_ = 0;
                // A call with no physical part counts as damaged, so magic-only calls still push.
                boolean damaged = physicalDamage <= 0.0f
                    || target.m_6469_(player.m_269291_().m_269075_(player), physicalDamage);
                target.f_19802_ = 0;
                if (magicDamage > 0.0f) {
                    damaged |= target.m_6469_(player.m_269291_().m_269425_(), magicDamage);
                }
                if (!damaged) continue;
                // Only targets that took damage are pushed. A zero knockback still applies the
                // 0.28 upward component.
                Vec3 push = target.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01) {
                    push = push.m_82541_().m_82490_(knockback);
                    target.m_5997_(push.f_82479_, 0.28, push.f_82481_);
                }
            }
        }

        /**
         * Holds the entity hit directly by the thrown spear in place until the final impact.
         */
        private void pinDirectSpearTarget(LivingEntity target) {
            // Pins nothing when the spear hit no one, or when the target is dead, removed, in
            // another level, not harmable, or refused by the sanctuary rules.
            if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != level || !OldKingdomCombat.canHarm(player, target)
                || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) return;
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            maintainPinnedTarget();
        }

        private void maintainPinnedTarget() {
            // Once the target dies or leaves, this stops acting, but the reference stays until the
            // final impact clears it.
            if (pinnedTarget == null || !pinnedTarget.m_6084_() || pinnedTarget.m_213877_()
                || pinnedTarget.m_9236_() != level) return;
            // Each tick the target is sent back to where it stood at the embed, its motion and
            // fall distance are reset, and a mob's navigation is stopped.
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_, pinnedTargetPosition.f_82480_, pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0f;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) mob.m_21573_().m_26573_();
        }

        private void releasePinnedSpearTarget() {
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        private void pushAside() {
            // Only targets touching the horse's box, inflated 1 sideways and 0.4 vertically, are
            // nudged 0.45 outward and 0.08 up.
            for (LivingEntity target : level.m_6443_(LivingEntity.class,
                    horse.m_20191_().m_82377_(1.0, 0.4, 1.0),
                    entity -> OldKingdomCombat.canHarm(player, entity))) {
                if (!DoriaSanctuaryRules.checkEntities(player, horse, target).allowed()) continue;
                Vec3 push = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01) {
                    push = push.m_82541_().m_82490_(0.45);
                    target.m_5997_(push.f_82479_, 0.08, push.f_82481_);
                }
            }
        }

        private void moveTowardGround(Vec3 desired, double speed) {
            // A desired point with no floor beneath it leaves the horse where it is this tick.
            Vec3 grounded = findGround(level, desired, horse.m_20186_());
            if (grounded == null) {
                horse.m_20242_(false);
                return;
            }
            Vec3 delta = grounded.m_82546_(horse.m_20182_());
            // The step is capped at the speed. A ground point 1.0 block away at speed 0.22 moves
            // the horse 0.22 toward it.
            if (delta.m_82553_() > speed) delta = delta.m_82541_().m_82490_(speed);
            Vec3 next = horse.m_20182_().m_82549_(delta);
            // When the direct step is blocked, lifts of 0.5, 1.0, 1.5 and 2.0 above the current
            // height are tried in turn at the step's x-z position, and the first clear one wins.
            if (!moveAerial(next)) {
                Vec3 horizontal = new Vec3(next.f_82479_, horse.m_20186_(), next.f_82481_);
                for (double lift = 0.5; lift <= 2.0; lift += 0.5) {
                    if (moveAerial(horizontal.m_82520_(0.0, lift, 0.0))) break;
                }
            }
            horse.m_20242_(false);
            if ((age % 3) == 0) {
                level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.12, horse.m_20189_(),
                    3, 0.3, 0.08, 0.3, 0.01);
            }
        }

        private boolean moveAerial(Vec3 position) {
            Vec3 from = horse.m_20182_();
            double distance = from.m_82554_(position);
            // Samples the path about every 0.3 blocks, with at least one sample, so thin obstacles
            // are not skipped in one long move.
            int samples = Math.max(1, Mth.m_14165_(distance / 0.3));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 point = from.m_165921_(position, sample / (double) samples);
                AABB moved = horse.m_20191_().m_82386_(point.f_82479_ - horse.m_20185_(),
                    point.f_82480_ - horse.m_20186_(), point.f_82481_ - horse.m_20189_());
                // A blocked sample returns false and leaves the horse untouched.
                if (!level.m_45756_(horse, moved)) return false;
            }
            horse.f_19794_ = false;
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            orientHorseToMovement(position.m_82546_(from));
            horse.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, horse.m_146908_(), 0f);
            horse.f_19864_ = true;
            return true;
        }

        private void aerialTrail(double progress) {
            // Near the arc's midpoint (progress 0.38 to 0.62), 6 flame particles are spawned
            // instead of 11.
            boolean apex = Math.abs(progress - 0.5) < 0.12;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35, horse.m_20189_(),
                apex ? 6 : 11, 0.55, 0.35, 0.55, 0.025);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                3, 0.35, 0.2, 0.35, 0.015);
        }

        private void orientHorseToMovement(Vec3 movement) {
            Vec3 direction = movement.m_82542_(1.0, 0.0, 1.0);
            // Movements shorter than about 0.03 blocks horizontally keep the current facing.
            if (direction.m_82556_() < 0.001) return;
            // Converts the x-z heading to degrees with a 90° offset, and turns the body at most
            // 12° and the head at most 8° per call.
            float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * (180.0f / (float) Math.PI)) - 90.0f;
            horse.m_146922_(Mth.m_14148_(horse.m_146908_(), yaw, 12.0f));
            horse.f_20883_ = horse.m_146908_();
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), horse.m_146908_(), 8.0f));
        }

        private void playSound(boolean playing) {
            MeteorFallSoundPacket packet = new MeteorFallSoundPacket(castId, player.m_19879_(), playing,
                player.m_20185_(), player.m_20186_(), player.m_20189_());
            // Start packets go to players in the level within 64 blocks, each remembered for the
            // stop packet.
            if (playing) {
                for (ServerPlayer listener : level.m_6907_()) {
                    if (listener.m_20280_(player) <= SOUND_RADIUS * SOUND_RADIUS) {
                        ModMessages.sendToPlayer(packet, listener);
                        soundListeners.add(listener.m_20148_());
                    }
                }
            } else if (level.m_7654_() != null) {
                // Stop packets go only to remembered players who are still online, and then the
                // set is emptied.
                for (UUID id : new ArrayList<>(soundListeners)) {
                    ServerPlayer listener = level.m_7654_().m_6846_().m_11259_(id);
                    if (listener != null) ModMessages.sendToPlayer(packet, listener);
                }
                soundListeners.clear();
            }
        }

        private void ring(Vec3 center, double radius, SimpleParticleType particle, int count) {
            for (int i = 0; i < count; i++) {
                // Evenly spaced, so 20 particles sit 18° apart.
                double angle = Math.PI * 2.0 * i / count;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.12,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.015, 0, 0);
            }
        }

        private void cleanup(boolean serverStopping) {
            // Guarded, since both the tick loop and the stop paths can reach a cast.
            if (cleaned) return;
            cleaned = true;
            ActionLockManager.remove(player, ActionLockIds.METEOR_FALL);
            if (serverStopping) soundListeners.clear();
            else playSound(false);
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOP, horse.m_20182_(), 0f);
            if (spear != null && !spear.isRemoved()) spear.discard();
            if (!player.m_213877_()) {
                if (player.m_20202_() == horse) player.m_8127_();
                if (!playerReleased) {
                    player.m_20256_(Vec3.f_82478_);
                    player.f_19864_ = true;
                }
                // Before the stomp, a live player in the same level gets m_41527_ on the ability
                // item. From the stomp on, an unreleased player is marked finished instead, as
                // releasePlayer would have done.
                if (!serverStopping && age < STOMP_TICK && player.m_6084_() && player.m_9236_() == level) {
                    player.m_36335_().m_41527_(abilityItem);
                }
                if (!serverStopping && !playerReleased && age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(player);
                }
            }
            if (!horse.m_213877_()) {
                // On server stop the horse is removed without the particle burst.
                if (!serverStopping) {
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                        18, 0.7, 0.6, 0.7, 0.04);
                }
                horse.m_146870_();
            }
        }
    }

    private static Vec3 horizontal(Vec3 vector) {
        // Flattens a vector and normalises it. Lengths under about 0.03 give the zero vector
        // instead of a normalised one.
        Vec3 result = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return result.m_82556_() < 0.001 ? Vec3.f_82478_ : result.m_82541_();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        // Ignores height, so the opening ride measures its radius on the ground plane.
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }
}
