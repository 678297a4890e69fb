/*
 * Runs the server side of a melee weapon: a cooldown-gated sweep attack (with an optional
 * travelling wave), a rooted ultimate cast with one or two timed slashes, and a hold-to-use
 * self-charge that fills the weapon's resource and can chain into the ultimate. Per-player state
 * lives in static maps keyed by UUID, and target debuffs (scar, loser) are tracked by UUID plus
 * entity persistent data. onServerTick advances everything once per tick, in this order: self
 * charges, casts, waves, then expiring statuses. Forge event handlers block other actions while a
 * lock is held, scale incoming damage, credit kills, and tear state down on death, logout,
 * dimension change and server stop.
 */
package com.example.mymod.victory;

import com.example.mymod.GoldenRush.GoldenRushCombat;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryCombatHandler {
    /**
     * Lock held for the whole ultimate. Its priority of 100 ranks it above the self-charge lock's
     * 90. It does not override allows, so whatever ActionLockManager decides for a source without
     * that override applies.
     */
    private static final ActionLockSource ULTIMATE_ACTION_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.VICTORY_ULTIMATE;
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public int lockedHotbarSlot(ServerPlayer player) {
            // -1 means no slot is pinned; this is returned when the player has no cast in
            // ACTIVE_CASTS.
            UltimateCast cast = ACTIVE_CASTS.get(player.getUUID());
            return cast == null ? -1 : cast.hotbarSlot;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isUltimateActive(player);
        }
    };
    /**
     * Lock held while the weapon is being charged by holding use.
     */
    private static final ActionLockSource SELF_CHARGE_ACTION_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.VICTORY_SELF_CHARGE;
        }

        @Override
        public int priority() {
            return 90;
        }

        @Override
        public boolean allows(ActionType action) {
            return action == ActionType.USE_ITEM;
        }

        @Override
        public int lockedHotbarSlot(ServerPlayer player) {
            SelfCharge charge = SELF_CHARGES.get(player.getUUID());
            return charge == null ? -1 : charge.hotbarSlot;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isSelfChargeActive(player);
        }
    };
    /**
     * All durations are in game ticks. There are 20 ticks between sweeps.
     */
    private static final int NORMAL_ATTACK_COOLDOWN = 20;
    /**
     * Ultimate timeline: 30 ticks of charge, the first slash, a 10-tick wait, then either the end
     * or a 10-tick charge, a second slash and 26 ticks of recovery. That is 40 ticks without the
     * follow-up and 76 with it.
     */
    private static final int CHARGE_TICKS = 30;
    private static final int FOLLOW_UP_WAIT_TICKS = 10;
    private static final int FOLLOW_UP_CHARGE_TICKS = 10;
    private static final int SECOND_RECOVERY_TICKS = 26;
    /**
     * Scar and loser debuffs each last 100 ticks from when they are applied.
     */
    private static final int SCAR_DURATION_TICKS = 100;
    private static final int LOSER_DURATION_TICKS = 100;
    /**
     * Self-charge adds 2 half-points every 4 ticks, doubled with attunement 6. Starting from 0
     * unattuned, the 160 threshold is reached after 80 intervals, which is 320 ticks.
     */
    private static final int SELF_CHARGE_INTERVAL_TICKS = 4;
    private static final int SELF_CHARGE_HALF_POINTS_PER_INTERVAL = 2;
    private static final int SELF_CHARGE_RAISE_THRESHOLD = 160;

    /**
     * The sweep reaches 6 blocks horizontally. The ultimate line runs 20 blocks and the follow-up
     * fan 14 blocks.
     */
    private static final double SWEEP_RANGE = 6.0D;
    private static final double ULTIMATE_RANGE = 20.0D;
    private static final double FOLLOW_UP_RANGE = 14.0D;
    /**
     * cos 85° is about 0.087, so the follow-up fan covers 170° centred on the cast direction.
     */
    private static final double FOLLOW_UP_HALF_ANGLE_COS = Math.cos(Math.toRadians(85.0D));
    /**
     * Applied as a -0.5 MULTIPLY_TOTAL armor modifier, so it halves the target's armor during one
     * hit.
     */
    private static final double ARMOR_PENETRATION = 0.5D;
    /**
     * The wave front starts 0.8 blocks out and moves 1 block per tick up to 6.8 blocks, so an
     * unobstructed wave lasts ceil(6.0 / 1.0) = 6 ticks.
     */
    private static final double HOLY_WAVE_START = 0.8D;
    private static final double HOLY_WAVE_REACH = 6.8D;
    private static final double HOLY_WAVE_SPEED = 1.0D;

    /**
     * Fixed modifier IDs let each transient attribute modifier be found and removed, or replaced,
     * by ID instead of piling up.
     */
    private static final UUID SWING_KNOCKBACK_ID =
            UUID.fromString("b6d4e332-0f98-4a42-a5f0-43d45d0bd1f1");
    private static final UUID CAST_KNOCKBACK_ID =
            UUID.fromString("af5a04e7-7f0e-44ab-ae90-ae7d0f1e5c67");
    private static final UUID SCAR_ARMOR_ID =
            UUID.fromString("4b0d6ed3-3db2-4ce8-b0c6-0eb9d5d3f82c");
    private static final UUID SCAR_SLOW_ID =
            UUID.fromString("58d30db6-0d56-4e3b-a4b0-d9cb2f1bca16");
    private static final UUID LOSER_SLOW_ID =
            UUID.fromString("6f6e4f8f-7462-49a1-bae2-0ccf5e4aa126");
    private static final UUID TEMP_ARMOR_ID =
            UUID.fromString("e0a4ce64-e1a0-47ba-96b5-ff475befa4f7");

    /**
     * Keys written into the target's Forge persistent data. The last-attacker pair lets
     * onLivingDeath credit kills, and the loser expiry lets onLivingHurt apply its bonus without
     * consulting the maps.
     */
    private static final String LAST_ATTACKER_KEY = "fantasyweapons:victory_last_attacker";
    private static final String LAST_ATTACKER_EXPIRES_KEY = "fantasyweapons:victory_last_attacker_expires";
    private static final String LOSER_EXPIRES_KEY = "fantasyweapons:victory_loser_expires";

    /**
     * Game tick at which each player's next sweep is allowed.
     */
    private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
    /**
     * Game tick at which each player's swing protection ends; while present, onLivingHurt reduces
     * damage.
     */
    private static final Map<UUID, Long> SWING_PROTECTION = new HashMap<>();

    /**
     * At most one cast and one charge per player, since both start paths refuse when an entry
     * already exists.
     */
    private static final Map<UUID, UltimateCast> ACTIVE_CASTS = new HashMap<>();
    private static final Map<UUID, SelfCharge> SELF_CHARGES = new HashMap<>();
    /**
     * Scar marks keyed by target UUID, recording which player owns the scar and when it ends.
     */
    private static final Map<UUID, VictoryMark> MARKS = new HashMap<>();
    /**
     * Only the dimension is kept, so tickStatuses can find the entity. The expiry itself lives in
     * the entity's persistent data.
     */
    private static final Map<UUID, ResourceKeyHolder> LOSERS = new HashMap<>();
    /**
     * Keyed by cast seed plus 2001 or 2002, so a cast's first and follow-up slashes occupy
     * separate entries.
     */
    private static final Map<Long, ScarArea> SCAR_AREAS = new HashMap<>();
    private static final List<HolyWave> HOLY_WAVES = new ArrayList<>();

    private VictoryCombatHandler() {
    }

    /**
     * Silently does nothing when the player cannot use the weapon, is mid-ultimate, or is still on
     * cooldown.
     */
    public static void requestAttack(ServerPlayer player) {
        if (!canUse(player) || ACTIVE_CASTS.containsKey(player.getUUID())) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        // Long.MIN_VALUE as the default makes a player's first attack always pass the cooldown
        // test.
        long readyAt = NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (readyAt > now) {
            return;
        }
        // The cooldown is set before the sweep runs, so a swing that hits nothing still costs the
        // full 20 ticks.
        NEXT_ATTACK.put(player.getUUID(), now + NORMAL_ATTACK_COOLDOWN);

        ItemStack stack = player.getMainHandItem();
        // The 0.001 tolerance treats nearly full health as full, so with a max of 20, health of
        // 19.9995 still qualifies. Absorption hearts qualify regardless of health.
        boolean protection = player.getHealth() >= player.getMaxHealth() - 0.001F
                || player.getAbsorptionAmount() > 0.0F;
        if (protection) {
            // Protection lasts 8 ticks from this swing and is lifted by tickStatuses once expired.
            beginSwingProtection(player, now + 8L);
        }

        player.swing(InteractionHand.MAIN_HAND, true);
        performSweep(player, stack);
    }

    /**
     * Requires the exact stack object in the main hand and a full resource. If consumeFull fails,
     * nothing has been changed yet and false is returned.
     */
    public static boolean startUltimate(ServerPlayer player, ItemStack stack) {
        if (!canStartUltimate(player) || player.getMainHandItem() != stack
                || ACTIVE_CASTS.containsKey(player.getUUID())
                || BlazingSunLeapHandler.isActive(player)) {
            return false;
        }

        if (!VictoryResourceHelper.consumeFull(stack)) {
            return false;
        }

        // From here on the resource is spent, so the inventory is flagged and broadcast to sync
        // the client.
        TrainingGroundManager.recordCast(player, "victory.ultimate");
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        Vec3 direction = horizontalDirection(player.getLookAngle());
        // The cast snapshots the player's position and hotbar slot so the player can be pinned
        // there each tick. The seed mixes game time with UUID bits and is passed to the visual
        // packets.
        UltimateCast cast = new UltimateCast(
                player.getUUID(),
                player.serverLevel().dimension(),
                player.serverLevel().getGameTime(),
                direction,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.serverLevel().getGameTime() * 31L
                        ^ player.getUUID().getLeastSignificantBits(),
                player.getInventory().selected,
                player.isNoGravity());
        // The cast is stored before the lock and gravity hold are registered, because both query
        // isUltimateActive, which reads ACTIVE_CASTS.
        ACTIVE_CASTS.put(player.getUUID(), cast);
        ActionLockManager.register(player, ULTIMATE_ACTION_LOCK);
        player.stopUsingItem();
        GravityHoldManager.hold(player, "victory.ultimate", VictoryCombatHandler::isUltimateActive);
        holdCaster(player, cast);
        // Full knockback resistance for the duration of the cast; restoreCaster removes it by
        // CAST_KNOCKBACK_ID.
        addModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                new AttributeModifier(CAST_KNOCKBACK_ID, "Victory ultimate poise", 1.0D,
                        AttributeModifier.Operation.ADDITION));

        sendVisual(
                player,
                (byte) 1,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                direction,
                1.0F,
                CHARGE_TICKS,
                cast.seed);
        return true;
    }

    /**
     * Refuses when the resource is already full, when a cast or charge is in progress, or when
     * ActionLockManager forbids starting. Returning true means the charge is registered and the
     * player is pinned in place.
     */
    public static boolean beginSelfCharge(ServerPlayer player, ItemStack stack) {
        UUID playerId = player.getUUID();
        if (!player.isAlive() || player.isSpectator()
                || player.getMainHandItem() != stack
                || BlazingSunLeapHandler.isActive(player)
                || VictoryResourceHelper.isFull(stack)
                || ACTIVE_CASTS.containsKey(playerId)
                || SELF_CHARGES.containsKey(playerId)
                || !ActionLockManager.canStart(player, ActionLockIds.VICTORY_SELF_CHARGE)) {
            return false;
        }

        long now = player.serverLevel().getGameTime();
        // The first gain is scheduled SELF_CHARGE_INTERVAL_TICKS after now (see the SelfCharge
        // constructor).
        SelfCharge charge = new SelfCharge(
                playerId,
                player.serverLevel().dimension(),
                now,
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getInventory().selected,
                player.isNoGravity(),
                now * 37L ^ playerId.getMostSignificantBits());
        // Stored before the lock and gravity hold are registered, since both read SELF_CHARGES
        // through isSelfChargeActive.
        SELF_CHARGES.put(playerId, charge);
        ActionLockManager.register(player, SELF_CHARGE_ACTION_LOCK);
        GravityHoldManager.hold(player, "victory.self_charge", VictoryCombatHandler::isSelfChargeActive);
        holdSelfCharge(player, charge);

        // Strength is the resource fraction: 100 half-points gives 0.5, and 200 gives 1.0.
        sendVisual(
                player,
                (byte) 8,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                castDirection(player),
                VictoryResourceHelper.getHalfPoints(stack) / 200.0F,
                1,
                charge.seed);

        // A charge begun at or above 160 half-points enters the raised state immediately.
        // Otherwise tickSelfCharges does so when the threshold is crossed.
        if (VictoryResourceHelper.getHalfPoints(stack) >= SELF_CHARGE_RAISE_THRESHOLD) {
            beginRaisedBlade(player, charge, stack, now);
        }
        return true;
    }

    /**
     * Ends the charge when use is released. It goes straight into the ultimate only if the player
     * is unchanged and the resource is full; otherwise the end visual is sent.
     */
    public static void releaseSelfCharge(ServerPlayer player, ItemStack stack) {
        SelfCharge charge = SELF_CHARGES.remove(player.getUUID());
        if (charge == null) {
            return;
        }

        // The self-charge lock is removed first, so it is no longer registered when startUltimate
        // asks ActionLockManager.canStart.
        ActionLockManager.remove(player, ActionLockIds.VICTORY_SELF_CHARGE);
        boolean canCast = player.isAlive() && !player.isSpectator()
                && player.serverLevel().dimension().equals(charge.dimension)
                && player.getInventory().selected == charge.hotbarSlot
                && player.getMainHandItem() == stack
                && VictoryResourceHelper.isFull(stack);
        // The self-charge gravity hold is released before startUltimate places its own hold under
        // the ultimate key.
        restoreSelfCharge(player, charge);
        // When startUltimate succeeds, no end visual is sent; the cast's own visuals follow.
        if (!canCast || !startUltimate(player, stack)) {
            sendSelfChargeEnd(player, charge);
        }
    }

    /**
     * Requiring that no item is in use means a held self-charge blocks the normal sweep.
     */
    private static boolean canUse(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.getMainHandItem().is(MyMod.VICTORY.get())
                && !BlazingSunLeapHandler.isActive(player)
                && !player.isUsingItem();
    }

    /**
     * Unlike canUse, this ignores item use but consults the action lock, so it can be called while
     * releasing a self-charge.
     */
    private static boolean canStartUltimate(ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && player.getMainHandItem().is(MyMod.VICTORY.get())
                && !BlazingSunLeapHandler.isActive(player)
                && ActionLockManager.canStart(player, ActionLockIds.VICTORY_ULTIMATE);
    }

    /**
     * Hits every valid target in a 6-block half-disc in front of the player, adds a resource hit
     * per damaged target, optionally launches the holy wave, and always sends a visual with the
     * hit count.
     */
    private static void performSweep(ServerPlayer player, ItemStack stack) {
        TrainingGroundManager.recordCast(player, "victory.sweep");
        ServerLevel level = player.serverLevel();
        Vec3 direction = horizontalDirection(player.getLookAngle());
        AABB area = player.getBoundingBox().inflate(SWEEP_RANGE, 2.0D, SWEEP_RANGE);
        boolean changed = false;
        int hitCount = 0;

        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, area, candidate -> isValidTarget(player, candidate))) {
            Vec3 offset = target.position().subtract(player.position());
            Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
            // && binds tighter than ||, so a target is skipped when it is beyond 6 blocks, or when
            // it is not directly on top of the player and lies behind the facing plane. Facing +z,
            // a target at offset (0, 0, -3) has a dot product of -1 and is skipped.
            if (horizontal.lengthSqr() > SWEEP_RANGE * SWEEP_RANGE
                    || horizontal.lengthSqr() > 0.0001D
                    && horizontal.normalize().dot(direction) < 0.0D) {
                continue;
            }

            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }

            // The mark is read before damage, because the heal only applies to targets scarred by
            // this same player.
            VictoryMark mark = MARKS.get(target.getUUID());
            boolean markedForHeal = mark != null && mark.ownerId.equals(player.getUUID());
            // Clearing invulnerableTime before and after the hit lets several sweeps and effects
            // land in the same tick without being eaten by hurt immunity.
            target.invulnerableTime = 0;
            PlayerAttackDamageService.DamageBreakdown breakdown = PlayerAttackDamageService.calculateWeaponDamage(
                    player, target, stack, 1.0F);
            boolean damaged;
            // The attacker is recorded before hurt, so a death triggered inside hurt can credit
            // the kill in onLivingDeath. If the hit is refused, the record is removed again.
            markLastAttacker(target, player);
            try (TrainingDamageContext.Scope ignored =
                         TrainingDamageContext.push(player, "victory.sweep")) {
                damaged = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player,
                        target,
                        player.damageSources().playerAttack(player),
                        breakdown.total());
            }
            if (!damaged) {
                clearLastAttacker(target, player);
                continue;
            }
            target.invulnerableTime = 0;
            GoldenRushCombat.alertTarget(player, target);
            pushAway(target, direction, 0.72D, 0.12D);
            if (markedForHeal) {
                // Heals 2 health (one heart) for each damaged target carrying this player's scar.
                player.heal(2.0F);
            }
            // Changes are OR-accumulated so the inventory is synced once after the loop, not once
            // per hit.
            changed |= VictoryResourceHelper.addHit(stack, player);
            hitCount++;
        }

        // The wave is launched whenever attunement 2 is present, even if the sweep hit nothing.
        if (VictoryItem.hasAttunement(player, 2)) {
            performHolyWave(player, stack, direction);
        }
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        sendVisual(
                player,
                (byte) 0,
                player.getX(),
                player.getY() + player.getBbHeight() * 0.58D,
                player.getZ(),
                direction,
                hitCount,
                3,
                player.serverLevel().getGameTime());
    }

    /**
     * Casts a ray from one block above the feet to find how far the wave can travel before a block
     * stops it, then queues the wave for tickHolyWaves. Tick count examples: a wall at 3.3 blocks
     * gives ceil(2.5) = 3 ticks, and a miss gives 6. A wall at 0.5 is raised to the 1.5 minimum,
     * giving ceil(0.7) = 1, which becomes 2.
     */
    private static void performHolyWave(ServerPlayer player, ItemStack stack, Vec3 direction) {
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.position();
        Vec3 eye = origin.add(0.0D, 1.0D, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(
                eye,
                eye.add(direction.scale(HOLY_WAVE_REACH)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        double reach = hit.getType() == HitResult.Type.MISS
                ? HOLY_WAVE_REACH
                : Math.max(1.5D, hit.getLocation().distanceTo(eye));
        int ticks = Math.max(2,
                (int) Math.ceil((reach - HOLY_WAVE_START) / HOLY_WAVE_SPEED));
        long now = level.getGameTime();
        // The stack reference is stored so that damage is computed from it when each target is
        // reached, not at launch. The struck set starts empty.
        HOLY_WAVES.add(new HolyWave(
                player.getUUID(),
                level.dimension(),
                origin,
                direction,
                stack,
                now,
                ticks,
                reach,
                new HashSet<>()));
        sendVisual(
                player,
                (byte) 11,
                origin.x,
                origin.y + 1.0D,
                origin.z,
                direction,
                (float) reach,
                ticks,
                now ^ player.getUUID().getLeastSignificantBits());
    }

    /**
     * Advances each wave by one tick and damages targets its front has reached. Iterating a copy
     * of the list allows HOLY_WAVES.remove inside the loop.
     */
    private static void tickHolyWaves(MinecraftServer server, long now) {
        Iterator<HolyWave> iterator = new ArrayList<>(HOLY_WAVES).iterator();
        while (iterator.hasNext()) {
            HolyWave wave = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(wave.ownerId);
            long elapsed = now - wave.startTick;
            // A wave ends once its duration passes, or early if the owner is offline, dead or in
            // another dimension.
            if (player == null || !player.isAlive()
                    || !player.serverLevel().dimension().equals(wave.dimension)
                    || elapsed > wave.ticks) {
                HOLY_WAVES.remove(wave);
                continue;
            }
            // At elapsed 0 the front has not yet moved, so a wave created during the current tick
            // waits for the next one.
            if (elapsed <= 0L) {
                continue;
            }

            double previous = frontAt(wave, elapsed - 1L);
            double front = frontAt(wave, elapsed);
            // Horizontal perpendicular to the wave direction, used to measure lateral distance.
            Vec3 right = new Vec3(-wave.direction.z, 0.0D, wave.direction.x);
            // Broad-phase box from the origin to just past the current front, padded 3.2 sideways
            // and 3 vertically. The exact shape is tested below.
            AABB area = new AABB(wave.origin, wave.origin)
                    .expandTowards(wave.direction.scale(front + 0.5D))
                    .inflate(3.2D, 3.0D, 3.2D);
            for (LivingEntity target : player.serverLevel().getEntitiesOfClass(
                    LivingEntity.class, area, candidate -> isValidTarget(player, candidate))) {
                if (wave.struck.contains(target.getUUID())) {
                    continue;
                }
                Vec3 relative = target.position().subtract(wave.origin);
                double along = relative.dot(wave.direction);
                double lateral = Math.abs(relative.dot(right));
                double vertical = relative.y;
                // Half-width grows from 1.5 to 2.4 as the front reaches full reach, plus half the
                // target's width. With a front of 3.8 and a target 0.6 wide: 1.5 + 0.9 × 0.559 +
                // 0.3 ≈ 2.30.
                double halfWidth = 1.5D + 0.9D * Math.min(1.0D, front / HOLY_WAVE_REACH)
                        + target.getBbWidth() * 0.5D;
                // Bulge is 0.9 on the centre line and falls to 0 at the half-width, so the front
                // is curved and leads in the middle.
                double bulge = 0.9D * (1.0D - Math.min(1.0D, lateral * lateral / (halfWidth * halfWidth)));
                double edge = front - 0.9D + bulge;
                double previousEdge = previous - 0.9D + bulge;
                // The lower bound min(previousEdge, HOLY_WAVE_START) - 0.8 never exceeds 0.0, so
                // every target from just behind the origin up to the current edge qualifies. The
                // struck set is what limits each target to one hit per wave.
                if (lateral > halfWidth || vertical < -1.2D || vertical > 2.6D
                        || along > edge + target.getBbWidth() * 0.5D
                        || along < Math.min(previousEdge, HOLY_WAVE_START) - 0.8D) {
                    continue;
                }

                // Recorded before the sanctuary check, so a target that is refused is not
                // reconsidered by the same wave.
                wave.struck.add(target.getUUID());
                if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                    continue;
                }
                // The wave deals 40% of weapon damage as magic damage rather than as a player
                // attack.
                PlayerAttackDamageService.DamageBreakdown breakdown = PlayerAttackDamageService.calculateWeaponDamage(
                        player, target, wave.stack, 0.4F);
                target.invulnerableTime = 0;
                markLastAttacker(target, player);
                boolean damaged;
                try (TrainingDamageContext.Scope ignored =
                             TrainingDamageContext.push(player, "victory.holy_wave")) {
                    damaged = target.hurt(player.damageSources().magic(), breakdown.total());
                }
                target.invulnerableTime = 0;
                if (damaged) {
                    GoldenRushCombat.alertTarget(player, target);
                    pushAway(target, wave.direction, 0.25D, 0.04D);
                } else {
                    clearLastAttacker(target, player);
                }
            }
        }
    }

    /**
     * Linear from HOLY_WAVE_START to reach, clamped to that range. With reach 6.8, 6 ticks and
     * elapsed 3: 0.8 + 6.0 × 0.5 = 3.8.
     */
    private static double frontAt(HolyWave wave, long elapsed) {
        double progress = Math.min(1.0D, Math.max(0.0D, elapsed / (double) wave.ticks));
        return HOLY_WAVE_START + (wave.reach - HOLY_WAVE_START) * progress;
    }

    /**
     * Drives each ultimate through its phases using overworld game time. Phase changes happen at
     * most once per cast per tick.
     */
    private static void tickCasts(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // The loop runs over a copy of the entries. The identity check skips any cast that was
        // removed or replaced during this loop.
        Iterator<Map.Entry<UUID, UltimateCast>> iterator = new ArrayList<>(ACTIVE_CASTS.entrySet()).iterator();
        while (iterator.hasNext()) {
            UltimateCast cast = iterator.next().getValue();
            if (ACTIVE_CASTS.get(cast.playerId) != cast) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(cast.playerId);
            // The cast aborts if the player is offline, dead, a spectator, in another dimension,
            // or no longer has the weapon in the pinned slot. Cleanup runs only when there is a
            // player to restore.
            if (player == null || !player.isAlive() || player.isSpectator()
                    || !player.serverLevel().dimension().equals(cast.dimension)
                    || !player.getInventory().getItem(cast.hotbarSlot).is(MyMod.VICTORY.get())) {
                if (player != null) {
                    cleanupCast(player, cast, true);
                }
                ACTIVE_CASTS.remove(cast.playerId);
                continue;
            }

            // The lock is re-registered and the player re-pinned every tick, undoing any slot
            // change or movement since the last tick.
            ActionLockManager.register(player, ULTIMATE_ACTION_LOCK);
            holdCaster(player, cast);
            // The direction follows where the player currently looks, so each slash aims where the
            // player faces at the moment it resolves.
            cast.direction = castDirection(player);
            long phaseElapsed = now - cast.phaseStartedAt;

            // FIRST_CHARGE resolves the line slash after 30 ticks. Its return value decides
            // whether POST_FIRST_WAIT, after 10 ticks, moves on to FOLLOW_UP_CHARGE or ends the
            // cast.
            if (cast.phase == UltimatePhase.FIRST_CHARGE && phaseElapsed >= CHARGE_TICKS) {
                cast.pendingFollowUp = resolveSlash(player, cast, false);
                cast.phase = UltimatePhase.POST_FIRST_WAIT;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.POST_FIRST_WAIT
                    && phaseElapsed >= FOLLOW_UP_WAIT_TICKS) {
                if (cast.pendingFollowUp) {
                    cast.phase = UltimatePhase.FOLLOW_UP_CHARGE;
                    cast.phaseStartedAt = now;
                    sendVisual(
                            player,
                            (byte) 6,
                            player.getX(),
                            player.getY() + 1.0D,
                            player.getZ(),
                            cast.direction,
                            1.0F,
                            FOLLOW_UP_CHARGE_TICKS,
                            cast.seed + 2L);
                } else {
                    cleanupCast(player, cast, false);
                    ACTIVE_CASTS.remove(cast.playerId);
                }
            } else if (cast.phase == UltimatePhase.FOLLOW_UP_CHARGE
                    && phaseElapsed >= FOLLOW_UP_CHARGE_TICKS) {
                resolveSlash(player, cast, true);
                cast.phase = UltimatePhase.SECOND_RECOVERY;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.SECOND_RECOVERY
                    && phaseElapsed >= SECOND_RECOVERY_TICKS) {
                cleanupCast(player, cast, false);
                ACTIVE_CASTS.remove(cast.playerId);
            }
        }
    }

    /**
     * Grows each active charge's resource on schedule. Invalid charges are removed through the
     * live iterator before cleanup runs.
     */
    private static void tickSelfCharges(MinecraftServer server) {
        Iterator<Map.Entry<UUID, SelfCharge>> iterator = SELF_CHARGES.entrySet().iterator();
        while (iterator.hasNext()) {
            SelfCharge charge = iterator.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(charge.playerId);
            if (!isSelfChargeValid(player, charge)) {
                iterator.remove();
                if (player != null) {
                    cleanupSelfCharge(player, charge, true);
                }
                continue;
            }

            ActionLockManager.register(player, SELF_CHARGE_ACTION_LOCK);
            holdSelfCharge(player, charge);
            ItemStack stack = player.getMainHandItem();
            long now = player.serverLevel().getGameTime();
            // A full resource stops further gains, but the charge stays active until released.
            if (VictoryResourceHelper.isFull(stack) || now < charge.nextGainAt) {
                continue;
            }

            // Catches up missed intervals, capped at 5. If now is 9 ticks past nextGainAt, that is
            // 1 + 9 / 4 = 3 intervals: nextGainAt advances 12 ticks and 6 half-points are added
            // (12 with attunement 6).
            int intervals = (int) Math.min(5L,
                    1L + (now - charge.nextGainAt) / SELF_CHARGE_INTERVAL_TICKS);
            charge.nextGainAt += intervals * (long) SELF_CHARGE_INTERVAL_TICKS;
            int before = VictoryResourceHelper.getHalfPoints(stack);
            if (VictoryResourceHelper.addHalfPoints(
                    stack, intervals * selfChargeHalfPointsPerInterval(player))) {
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }
            // The raised state starts once, on the gain that first crosses 160. The check uses the
            // value before this gain so a charge that started above 160 is not re-triggered.
            if (!charge.raisedBlade && before < SELF_CHARGE_RAISE_THRESHOLD
                    && VictoryResourceHelper.getHalfPoints(stack) >= SELF_CHARGE_RAISE_THRESHOLD) {
                beginRaisedBlade(player, charge, stack, now);
            }
        }
    }

    /**
     * 2 half-points per interval, or 4 with attunement 6.
     */
    private static int selfChargeHalfPointsPerInterval(ServerPlayer player) {
        return SELF_CHARGE_HALF_POINTS_PER_INTERVAL
                * (VictoryItem.hasAttunement(player, 6) ? 2 : 1);
    }

    /**
     * A charge lasts only while the player keeps using the weapon in the main hand from the
     * original slot and dimension, and has not started an ultimate.
     */
    private static boolean isSelfChargeValid(ServerPlayer player, SelfCharge charge) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && player.serverLevel().dimension().equals(charge.dimension)
                && player.getInventory().selected == charge.hotbarSlot
                && player.isUsingItem()
                && player.getUsedItemHand() == InteractionHand.MAIN_HAND
                && player.getUseItem().is(MyMod.VICTORY.get())
                && player.getMainHandItem().is(MyMod.VICTORY.get())
                && !ACTIVE_CASTS.containsKey(player.getUUID());
    }

    /**
     * Marks the charge as raised and sends the remaining time until full, taking 200 half-points
     * as full. At 160 half-points and 2 per interval: ceil(40 / 2) × 4 = 80 ticks. Integer
     * division runs before the multiply, and the result is at least 1.
     */
    private static void beginRaisedBlade(ServerPlayer player, SelfCharge charge, ItemStack stack, long now) {
        charge.raisedBlade = true;
        int remainingHalfPoints = Math.max(
                0, 200 - VictoryResourceHelper.getHalfPoints(stack));
        int perInterval = selfChargeHalfPointsPerInterval(player);
        int remainingTicks = Math.max(1,
                (remainingHalfPoints + perInterval - 1) / perInterval * SELF_CHARGE_INTERVAL_TICKS);
        sendVisual(
                player,
                (byte) 9,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                castDirection(player),
                VictoryResourceHelper.getHalfPoints(stack) / 200.0F,
                remainingTicks,
                charge.seed ^ now);
    }

    /**
     * Damages every valid target inside the line shape (first slash) or fan shape (follow-up),
     * then leaves a scar area and scars everything in the shape. Returns true only for a first
     * slash with attunement 6 that kills at least 3 targets.
     */
    private static boolean resolveSlash(ServerPlayer player, UltimateCast cast, boolean horizontalFollowUp) {
        ServerLevel level = player.serverLevel();
        Vec3 direction = cast.direction;
        Vec3 origin = player.position().add(0.0D, 0.15D, 0.0D);
        if (horizontalFollowUp) {
            player.swing(InteractionHand.MAIN_HAND, true);
        }

        int kills = 0;
        // The shockwave fires before any damage, so the loser bonus from onLivingHurt already
        // applies to this slash.
        if (!horizontalFollowUp && VictoryItem.hasAttunement(player, 6)) {
            applyLoserShockwave(player);
        }

        AABB area = ultimateBounds(player, direction, horizontalFollowUp);
        // Guards against the same UUID being processed twice from one query.
        Set<UUID> struck = new HashSet<>();
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, area, candidate -> isValidTarget(player, candidate))) {
            if (!isInUltimateShape(origin, direction, target, horizontalFollowUp)
                    || !struck.add(target.getUUID())) {
                continue;
            }

            boolean attunedTarget = VictoryItem.hasAttunement(player, 6);
            float targetBonus = VictoryTargetBonus.multiplierBonus(
                    attunedTarget, target.getMaxHealth());
            // The physical hit is 2.5× weapon damage and the magic hit 1.0×, each raised by the
            // max-health-based bonus from VictoryTargetBonus.
            float physicalMultiplier = 2.5F + targetBonus;
            float magicMultiplier = 1.0F + targetBonus;
            PlayerAttackDamageService.DamageBreakdown breakdown = PlayerAttackDamageService.calculateWeaponDamage(
                    player, target, player.getMainHandItem(), 1.0F);
            float physicalAmount = breakdown.total() * physicalMultiplier;
            boolean damaged = applyNormalDamage(
                    player,
                    target,
                    player.damageSources().playerAttack(player),
                    physicalAmount,
                    VictoryItem.hasAttunement(player, 4),
                    "victory.ultimate.physical");
            // The magic hit only follows if the target survived the physical one. With attunement
            // 6 it adds 10% of the target's remaining health.
            if (target.isAlive()) {
                float magicAmount = breakdown.total() * magicMultiplier;
                if (attunedTarget) {
                    magicAmount += target.getHealth() * 0.1F;
                }
                damaged |= applyNormalDamage(
                        player,
                        target,
                        player.damageSources().magic(),
                        magicAmount,
                        VictoryItem.hasAttunement(player, 4),
                        "victory.ultimate.magic");
            }
            if (damaged) {
                GoldenRushCombat.alertTarget(player, target);
                // A kill counts only when this slash did damage and the target is no longer alive.
                if (!target.isAlive()) {
                    kills++;
                }
            }
        }

        // The scar removes 8 armor with attunement 4, otherwise 5.
        int armorReduction = VictoryItem.hasAttunement(player, 4)
                ? 8
                : 5;
        long scarExpiresAt = level.getGameTime() + SCAR_DURATION_TICKS;
        // Adding 2001 or 2002 to the seed gives each slash of a cast its own scar-area key.
        long scarId = cast.seed + (horizontalFollowUp ? 2002L : 2001L);
        SCAR_AREAS.put(scarId, new ScarArea(
                scarId,
                player.getUUID(),
                level.dimension(),
                origin,
                direction,
                horizontalFollowUp,
                scarExpiresAt,
                armorReduction));
        // A second query after damage scars every survivor in the shape. Dead targets fail
        // isValidTarget's alive check.
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, area, candidate -> isValidTarget(player, candidate))) {
            if (isInUltimateShape(origin, direction, target, horizontalFollowUp)) {
                applyScar(target, player, level.dimension(), scarExpiresAt, armorReduction);
            }
        }

        boolean followUp = !horizontalFollowUp
                && VictoryItem.hasAttunement(player, 6)
                && kills >= 3;
        // Strength 2 on the first slash signals that a follow-up is coming.
        sendVisual(
                player,
                horizontalFollowUp
                        ? (byte) 3
                        : (byte) 2,
                origin.x,
                origin.y,
                origin.z,
                direction,
                followUp ? 2.0F : 1.0F,
                12,
                cast.seed + (horizontalFollowUp ? 2L : 1L));
        // The scar visual reuses scarId as its seed and lasts as long as the scar area.
        sendVisual(player, (byte) 4, origin.x, origin.y, origin.z,
                direction, horizontalFollowUp ? 2.0F : 1.0F, SCAR_DURATION_TICKS, scarId);
        return followUp;
    }

    /**
     * Every valid target within 8 blocks gets the loser debuff, with no direction filter, and is
     * pushed horizontally away. A target at the player's exact position is not pushed.
     */
    private static void applyLoserShockwave(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(8.0D);
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, area, candidate -> isValidTarget(player, candidate))) {
            applyLoser(target, player.serverLevel().getGameTime() + LOSER_DURATION_TICKS);
            Vec3 away = target.position().subtract(player.position());
            if (away.lengthSqr() > 0.0001D) {
                pushAway(target, new Vec3(away.x, 0.0D, away.z).normalize(), 0.35D, 0.05D);
            }
        }
    }

    /**
     * Deals one hit with optional armor and resistance reduction. It returns false without side
     * effects for a non-positive amount, a dead target or a sanctuary refusal.
     */
    private static boolean applyNormalDamage(
            ServerPlayer player,
            LivingEntity target,
            DamageSource source,
            float amount,
            boolean ignoreHalfArmor,
            String trainingSource) {
        if (amount <= 0.0F || !target.isAlive()
                || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return false;
        }

        AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
        boolean modified = false;
        if (ignoreHalfArmor && armor != null) {
            // A -0.5 MULTIPLY_TOTAL modifier halves armor: 20 becomes 10 for this hit only.
            armor.addTransientModifier(new AttributeModifier(
                    TEMP_ARMOR_ID,
                    "Victory armor penetration",
                    -ARMOR_PENETRATION,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            modified = true;
        }
        target.invulnerableTime = 0;
        markLastAttacker(target, player);
        // Resistance is lowered before the hurt call and put back in finally, so the reduction
        // lasts only for this hit.
        ResistanceOverride resistance =
                ResistanceOverride.lowerOneLevel(target, ignoreHalfArmor);
        try (TrainingDamageContext.Scope ignored =
                     TrainingDamageContext.push(player, trainingSource)) {
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, source, amount);
        } finally {
            resistance.restore();
            target.invulnerableTime = 0;
            if (modified && armor != null) {
                armor.removeModifier(TEMP_ARMOR_ID);
            }
        }
    }

    /**
     * Applies the scar's armor and speed penalties and records the mark. A live mark from the same
     * owner in the same dimension is left untouched, so re-applying never extends its expiry. A
     * different owner's mark is replaced.
     */
    private static void applyScar(
            LivingEntity target,
            ServerPlayer player,
            ResourceKey<Level> dimension,
            long expiresAt,
            int armorReduction) {
        long now = player.serverLevel().getGameTime();
        VictoryMark existing = MARKS.get(target.getUUID());
        if (existing != null && existing.ownerId.equals(player.getUUID())
                && existing.dimension.equals(dimension)
                && existing.expiresAt > now) {
            return;
        }

        // Existing scar modifiers are removed first, because vanilla refuses to add a modifier
        // whose ID is already present.
        clearScar(target);
        AttributeInstance armor = target.getAttribute(Attributes.ARMOR);
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (armor != null) {
            // Flat armor loss of 5 or 8; armor can drop this way regardless of the target's base.
            armor.addTransientModifier(new AttributeModifier(
                    SCAR_ARMOR_ID,
                    "Victory scar armor reduction",
                    -armorReduction,
                    AttributeModifier.Operation.ADDITION));
        }
        if (speed != null) {
            // -0.5 MULTIPLY_TOTAL halves movement speed.
            speed.addTransientModifier(new AttributeModifier(
                    SCAR_SLOW_ID,
                    "Victory scar slow",
                    -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The mark lets performSweep heal its owner and lets tickStatuses clear the modifiers on
        // expiry.
        MARKS.put(target.getUUID(), new VictoryMark(player.getUUID(), dimension, expiresAt));
    }

    /**
     * Each application replaces the previous slow and resets the expiry, so repeated shockwaves
     * refresh rather than stack.
     */
    private static void applyLoser(LivingEntity target, long expiresAt) {
        clearLoserModifier(target);
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.addTransientModifier(new AttributeModifier(
                    LOSER_SLOW_ID,
                    "Victory loser slow",
                    -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        target.getPersistentData().putLong(LOSER_EXPIRES_KEY, expiresAt);
        LOSERS.put(target.getUUID(), new ResourceKeyHolder(target.level().dimension()));
    }

    /**
     * Runs four expiry passes: scar areas reapply scars or expire, marks and loser debuffs are
     * removed when due, and swing protection is lifted.
     */
    private static void tickStatuses(MinecraftServer server, long now) {
        Iterator<Map.Entry<Long, ScarArea>> scarAreaIterator = SCAR_AREAS.entrySet().iterator();
        while (scarAreaIterator.hasNext()) {
            ScarArea area = scarAreaIterator.next().getValue();
            // Expiry is checked before the owner lookup, so expired areas are dropped even if
            // their dimension is not loaded.
            if (now >= area.expiresAt) {
                scarAreaIterator.remove();
                continue;
            }

            ServerLevel level = server.getLevel(area.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(area.ownerId);
            // An area ends early if its owner leaves, dies or changes dimension. Marks it already
            // applied run until their own expiry.
            if (level == null || owner == null || !owner.isAlive()
                    || !owner.serverLevel().dimension().equals(area.dimension)) {
                scarAreaIterator.remove();
                continue;
            }

            // A live area keeps scarring entities that walk into its shape. applyScar leaves a
            // same-owner mark unchanged, so this does not refresh it.
            AABB bounds = scarBounds(area);
            for (LivingEntity target : level.getEntitiesOfClass(
                    LivingEntity.class, bounds, candidate -> isValidTarget(owner, candidate))) {
                if (isInUltimateShape(area.origin, area.direction, target, area.fan)) {
                    applyScar(target, owner, area.dimension, area.expiresAt, area.armorReduction);
                }
            }
        }

        Iterator<Map.Entry<UUID, VictoryMark>> markIterator = MARKS.entrySet().iterator();
        while (markIterator.hasNext()) {
            Map.Entry<UUID, VictoryMark> entry = markIterator.next();
            VictoryMark mark = entry.getValue();
            if (now >= mark.expiresAt) {
                ServerLevel level = server.getLevel(mark.dimension);
                // Modifiers are only cleared when the entity is loaded in its level; the map entry
                // is dropped either way.
                if (level != null && level.getEntity(entry.getKey()) instanceof LivingEntity target) {
                    clearScar(target);
                }
                markIterator.remove();
            }
        }

        Iterator<Map.Entry<UUID, ResourceKeyHolder>> loserIterator = LOSERS.entrySet().iterator();
        while (loserIterator.hasNext()) {
            Map.Entry<UUID, ResourceKeyHolder> entry = loserIterator.next();
            ServerLevel level = server.getLevel(entry.getValue().dimension);
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            // The entry is kept while the persistent expiry is in the future. Otherwise the slow
            // is cleared if the entity is reachable and the entry is removed.
            if (entity instanceof LivingEntity target
                    && target.getPersistentData().getLong(LOSER_EXPIRES_KEY) > now) {
                continue;
            }
            if (entity instanceof LivingEntity loser) {
                clearLoserModifier(loser);
            }
            loserIterator.remove();
        }

        Iterator<Map.Entry<UUID, Long>> swingIterator = SWING_PROTECTION.entrySet().iterator();
        while (swingIterator.hasNext()) {
            Map.Entry<UUID, Long> entry = swingIterator.next();
            // Swing protection ends once its tick is reached, and the knockback modifier is
            // removed if the player is online.
            if (entry.getValue() > now) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), SWING_KNOCKBACK_ID);
            }
            swingIterator.remove();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each tick's work happens once, after the world has ticked.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Charges run before casts so a charge released into an ultimate is no longer counted when
        // casts are ticked. Statuses run last so marks applied this tick are seen.
        tickSelfCharges(server);
        tickCasts(server);
        tickHolyWaves(server, now);
        tickStatuses(server, now);
    }

    /**
     * LOW priority lets this scale the amount after most other listeners. A casting player takes
     * 10%, or else swing protection gives 85%. The loser bonus then multiplies by 1.2: 10 damage
     * to a casting player with the loser debuff becomes 10 × 0.1 × 1.2 = 1.2.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target.level().isClientSide) {
            return;
        }

        UUID id = target.getUUID();
        if (target instanceof ServerPlayer && ACTIVE_CASTS.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.1F);
        } else if (SWING_PROTECTION.containsKey(id)) {
            event.setAmount(event.getAmount() * 0.85F);
        }

        long loserExpires = target.getPersistentData().getLong(LOSER_EXPIRES_KEY);
        if (loserExpires > target.level().getGameTime()) {
            event.setAmount(event.getAmount() * 1.20F);
        }
    }

    /**
     * Credits a kill to the player who last hit the entity within 600 ticks, using that player's
     * first Victory stack. The entity's scar and loser state is then cleared.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }

        LivingEntity target = event.getEntity();
        CompoundTag data = target.getPersistentData();
        // A dying player also loses their own charge, cast and owned areas.
        if (target instanceof ServerPlayer player) {
            cancelFor(player);
        }
        // The stored expiry must be at or after the current tick, so a kill is credited up to 600
        // ticks after the last hit.
        if (data.hasUUID(LAST_ATTACKER_KEY)
                && data.getLong(LAST_ATTACKER_EXPIRES_KEY) >= level.getGameTime()) {
            ServerPlayer attacker = level.getServer().getPlayerList()
                    .getPlayer(data.getUUID(LAST_ATTACKER_KEY));
            if (attacker != null) {
                ItemStack stack = findVictoryStack(attacker);
                if (!stack.isEmpty()) {
                    VictoryResourceHelper.addKill(stack, attacker);
                    attacker.getInventory().setChanged();
                    attacker.inventoryMenu.broadcastChanges();
                }
            }
        }

        clearScar(target);
        clearLoserModifier(target);
        MARKS.remove(target.getUUID());
        LOSERS.remove(target.getUUID());
    }

    /**
     * Logging out tears down everything the player owns so no stale cast or lock remains.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    /**
     * Changing dimension cancels in-progress actions, which are tied to the dimension they began
     * in.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancelFor(player);
        }
    }

    /**
     * HIGHEST priority cancels before other listeners act. Melee attacks are blocked during both
     * the ultimate and the self-charge.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only the ultimate blocks starting item use, since the self-charge itself runs on continued
     * item use.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * The three right-click handlers share cancelInteraction, which acts only during the ultimate.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        cancelInteraction(event);
    }

    /**
     * Block breaking and left-click use are both denied during either lock, so no part of the
     * action goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * Dimension travel is refused while locked, complementing onChangedDimension for any path that
     * bypasses this event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Puts online players' gravity and motion back, then empties every map. The static state would
     * otherwise carry into another server started in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (SelfCharge charge : List.copyOf(SELF_CHARGES.values())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(charge.playerId);
            if (player != null) {
                restoreSelfCharge(player, charge);
            }
        }
        for (UltimateCast cast : List.copyOf(ACTIVE_CASTS.values())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(cast.playerId);
            if (player != null) {
                restoreCaster(player, cast);
            }
        }

        ACTIVE_CASTS.clear();
        SELF_CHARGES.clear();
        NEXT_ATTACK.clear();
        SWING_PROTECTION.clear();
        MARKS.clear();
        LOSERS.clear();
        SCAR_AREAS.clear();
        HOLY_WAVES.clear();
    }

    /**
     * Removes everything this player owns: charge, cast, cooldown, swing protection, owned scar
     * areas and waves. Marks and loser debuffs on other entities are left to expire normally.
     */
    private static void cancelFor(ServerPlayer player) {
        SelfCharge charge = SELF_CHARGES.remove(player.getUUID());
        if (charge != null) {
            cleanupSelfCharge(player, charge, true);
        }
        UltimateCast cast = ACTIVE_CASTS.remove(player.getUUID());
        if (cast != null) {
            cleanupCast(player, cast, true);
        }
        NEXT_ATTACK.remove(player.getUUID());
        SWING_PROTECTION.remove(player.getUUID());
        removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), SWING_KNOCKBACK_ID);
        SCAR_AREAS.values().removeIf(area -> area.ownerId.equals(player.getUUID()));
        HOLY_WAVES.removeIf(wave -> wave.ownerId.equals(player.getUUID()));
    }

    /**
     * Removes the lock and restores the player, but does not touch ACTIVE_CASTS; every caller
     * removes the entry itself. canceled selects which end visual is sent.
     */
    private static void cleanupCast(ServerPlayer player, UltimateCast cast, boolean canceled) {
        ActionLockManager.remove(player, ActionLockIds.VICTORY_ULTIMATE);
        restoreCaster(player, cast);
        sendVisual(
                player,
                canceled ? (byte) 5 : (byte) 7,
                player.getX(),
                player.getY(),
                player.getZ(),
                castDirection(player),
                0.0F,
                1,
                player.serverLevel().getGameTime());
    }

    /**
     * Undoes holdCaster and the knockback modifier. Zeroing velocity and setting hurtMarked pushes
     * the stop to the client.
     */
    private static void restoreCaster(ServerPlayer player, UltimateCast cast) {
        removeModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), CAST_KNOCKBACK_ID);
        GravityHoldManager.release(player, "victory.ultimate");
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
    }

    /**
     * Public so that ActionLockManager, GravityHoldManager and other code can read the state. A
     * null player counts as inactive.
     */
    public static boolean isUltimateActive(Player player) {
        return player != null && ACTIVE_CASTS.containsKey(player.getUUID());
    }

    public static boolean isSelfChargeActive(Player player) {
        return player != null && SELF_CHARGES.containsKey(player.getUUID());
    }

    private static boolean isActionLocked(Player player) {
        return isUltimateActive(player) || isSelfChargeActive(player);
    }

    /**
     * Drops this player's scar areas in their current dimension that overlap the given bounds.
     * Marks already applied are not cleared.
     */
    public static void clearTrainingAreas(ServerPlayer player, AABB bounds) {
        if (player == null || bounds == null) {
            return;
        }
        ResourceKey<Level> dimension = player.serverLevel().dimension();
        SCAR_AREAS.values().removeIf(area -> area.ownerId.equals(player.getUUID())
                && area.dimension.equals(dimension)
                && scarBounds(area).intersects(bounds));
    }

    /**
     * Called every cast tick: forces the pinned hotbar slot back, stops item use and snaps the
     * player to the cast's starting position with no velocity or fall damage build-up.
     */
    private static void holdCaster(ServerPlayer player, UltimateCast cast) {
        if (player.getInventory().selected != cast.hotbarSlot) {
            player.getInventory().selected = cast.hotbarSlot;
            player.inventoryMenu.broadcastChanges();
        }
        // Stopping use here is what keeps a held item from running during the cast.
        player.stopUsingItem();
        GravityHoldManager.hold(player, "victory.ultimate", VictoryCombatHandler::isUltimateActive);
        player.setDeltaMovement(Vec3.ZERO);
        player.setPos(cast.x, cast.y, cast.z);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;
    }

    /**
     * Pins position like holdCaster but leaves the slot alone, because a slot change ends the
     * charge through isSelfChargeValid.
     */
    private static void holdSelfCharge(ServerPlayer player, SelfCharge charge) {
        GravityHoldManager.hold(player, "victory.self_charge", VictoryCombatHandler::isSelfChargeActive);
        player.setDeltaMovement(Vec3.ZERO);
        player.setPos(charge.x, charge.y, charge.z);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;
    }

    /**
     * stopUsing is true on the forced-cancel paths, so that the client's use animation is cut off
     * too.
     */
    private static void cleanupSelfCharge(ServerPlayer player, SelfCharge charge, boolean stopUsing) {
        ActionLockManager.remove(player, ActionLockIds.VICTORY_SELF_CHARGE);
        restoreSelfCharge(player, charge);
        sendSelfChargeEnd(player, charge);
        if (stopUsing && player.isUsingItem()) {
            player.stopUsingItem();
        }
    }

    private static void restoreSelfCharge(ServerPlayer player, SelfCharge charge) {
        GravityHoldManager.release(player, "victory.self_charge");
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
    }

    private static void sendSelfChargeEnd(ServerPlayer player, SelfCharge charge) {
        sendVisual(
                player,
                (byte) 10,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                castDirection(player),
                0.0F,
                1,
                charge.seed);
    }

    /**
     * FAIL as the result reports the interaction as handled and unsuccessful to the caller.
     */
    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Adds +0.5 knockback resistance for the protection window. Calling it again replaces the
     * modifier and extends the window.
     */
    private static void beginSwingProtection(ServerPlayer player, long expiresAt) {
        SWING_PROTECTION.put(player.getUUID(), expiresAt);
        addModifier(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE),
                new AttributeModifier(
                        SWING_KNOCKBACK_ID,
                        "Victory no retreat",
                        0.50D,
                        AttributeModifier.Operation.ADDITION));
    }

    /**
     * Remove-then-add turns a repeat call into a replacement. A null attribute is ignored.
     */
    private static void addModifier(AttributeInstance attribute, AttributeModifier modifier) {
        if (attribute == null) {
            return;
        }
        removeModifier(attribute, modifier.getId());
        attribute.addTransientModifier(modifier);
    }

    /**
     * The existence check keeps removal a no-op for entities without the modifier or attribute.
     */
    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute != null && attribute.getModifier(id) != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Removes only the modifiers; the MARKS entry is handled by the caller.
     */
    private static void clearScar(LivingEntity target) {
        removeModifier(target.getAttribute(Attributes.ARMOR), SCAR_ARMOR_ID);
        removeModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), SCAR_SLOW_ID);
    }

    /**
     * Clearing the persistent key as well ends the damage bonus in onLivingHurt immediately.
     */
    private static void clearLoserModifier(LivingEntity target) {
        removeModifier(target.getAttribute(Attributes.MOVEMENT_SPEED), LOSER_SLOW_ID);
        target.getPersistentData().remove(LOSER_EXPIRES_KEY);
    }

    /**
     * The record expires 600 ticks after the latest hit and is overwritten by each new hit from
     * any player using these paths.
     */
    private static void markLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        data.putUUID(LAST_ATTACKER_KEY, player.getUUID());
        data.putLong(LAST_ATTACKER_EXPIRES_KEY, player.serverLevel().getGameTime() + 600L);
    }

    /**
     * Only the record for this player is removed, so a refused hit does not erase another player's
     * credit.
     */
    private static void clearLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag data = target.getPersistentData();
        if (data.hasUUID(LAST_ATTACKER_KEY)
                && data.getUUID(LAST_ATTACKER_KEY).equals(player.getUUID())) {
            data.remove(LAST_ATTACKER_KEY);
            data.remove(LAST_ATTACKER_EXPIRES_KEY);
        }
    }

    /**
     * Search order is main hand, offhand, then the main inventory list; the first match wins.
     * Returns ItemStack.EMPTY when none is found.
     */
    private static ItemStack findVictoryStack(Player player) {
        if (player.getMainHandItem().is(MyMod.VICTORY.get())) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().is(MyMod.VICTORY.get())) {
            return player.getOffhandItem();
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(MyMod.VICTORY.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Excludes the attacker, dead or unpickable entities, anything GoldenRushCombat rejects, and
     * members of the player's owned legion.
     */
    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.isAlive()
                && target.isPickable()
                && GoldenRushCombat.isValidTarget(player, target)
                && !VictoryCombatRelations.isFriendly(player, target);
    }

    /**
     * Projects the target onto the slash line. It accepts targets from 0.5 behind the origin to 20
     * ahead and within 2.5 of the nearest line point. Facing +z from the origin: (2, 0, 10) has
     * along 10 and distance 2, so it is accepted. (0, 0, -0.4) clamps to the origin at distance
     * 0.4, also accepted.
     */
    private static boolean isOnScarLine(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 relative = target.position().subtract(origin);
        double along = relative.dot(direction);
        if (along < -0.50D || along > ULTIMATE_RANGE) {
            return false;
        }
        Vec3 nearest = origin.add(direction.scale(Math.max(0.0D, along)));
        return target.position().subtract(nearest).length() <= 2.5D;
    }

    /**
     * Broad-phase box for the shapes. The line box is swept 20 blocks ahead and padded. The fan
     * box is a 14-block square around the player.
     */
    private static AABB ultimateBounds(ServerPlayer player, Vec3 direction, boolean fan) {
        if (fan) {
            return player.getBoundingBox().inflate(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
        }
        return player.getBoundingBox()
                .expandTowards(direction.scale(ULTIMATE_RANGE))
                .inflate(1.8D, 2.2D, 1.8D);
    }

    /**
     * Uses the stored origin instead of the player's box, so the area stays where the slash landed
     * after the owner moves.
     */
    private static AABB scarBounds(ScarArea area) {
        if (!area.fan) {
            return new AABB(area.origin, area.origin)
                    .expandTowards(area.direction.scale(ULTIMATE_RANGE))
                    .inflate(1.8D, 2.2D, 1.8D);
        }
        return new AABB(area.origin, area.origin).inflate(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE);
    }

    /**
     * The fan test uses the bounding-box centre. It allows 4 blocks vertically and 14 plus half
     * the target width horizontally, and within 0.25 blocks anything is inside regardless of
     * angle. Beyond that the target must be within 85° of the direction.
     */
    private static boolean isInUltimateShape(
            Vec3 origin,
            Vec3 direction,
            LivingEntity target,
            boolean fan) {
        if (!fan) {
            return isOnScarLine(origin, direction, target);
        }
        Vec3 relative = target.getBoundingBox().getCenter().subtract(origin);
        if (Math.abs(relative.y) > 4.0D) {
            return false;
        }
        Vec3 horizontal = new Vec3(relative.x, 0.0D, relative.z);
        double distance = horizontal.length();
        if (distance > FOLLOW_UP_RANGE + target.getBbWidth() * 0.5D) {
            return false;
        }
        if (distance < 0.25D) {
            return true;
        }
        return horizontal.scale(1.0D / distance).dot(direction) >= FOLLOW_UP_HALF_ANGLE_COS;
    }

    /**
     * Direction scales only the horizontal push; the vertical lift is absolute. hurtMarked sends
     * the new velocity to clients.
     */
    private static void pushAway(LivingEntity target, Vec3 direction, double horizontal, double vertical) {
        target.push(direction.x * horizontal, vertical, direction.z * horizontal);
        target.hurtMarked = true;
    }

    private static Vec3 castDirection(Player player) {
        return horizontalDirection(player.getLookAngle());
    }

    /**
     * Flattens a look vector onto the horizontal plane. Looking straight up or down has no
     * horizontal part, so +z is used instead of normalizing a near-zero vector.
     */
    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        return horizontal.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    /**
     * Sends the effect to the player and every client tracking them. Direction is narrowed to
     * floats for the packet.
     */
    private static void sendVisual(
            ServerPlayer player,
            byte effect,
            double x,
            double y,
            double z,
            Vec3 direction,
            float strength,
            int duration,
            long seed) {
        ModMessages.sendToTrackingAndSelf(
                new VictoryVisualPacket(
                        effect,
                        player.getId(),
                        x,
                        y,
                        z,
                        (float) direction.x,
                        (float) direction.y,
                        (float) direction.z,
                        strength,
                        duration,
                        seed),
                player);
    }

    /**
     * Wraps the dimension so LOSERS can look the entity up in the right level.
     */
    private record ResourceKeyHolder(ResourceKey<Level> dimension) {
    }

    /**
     * expiresAt is an absolute game tick, compared with the current tick in applyScar and
     * tickStatuses.
     */
    private record VictoryMark(UUID ownerId, ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * fan selects the shape: false for the line slash, true for the follow-up. armorReduction is
     * reapplied to entities that enter later.
     */
    private record ScarArea(
            long id,
            UUID ownerId,
            ResourceKey<Level> dimension,
            Vec3 origin,
            Vec3 direction,
            boolean fan,
            long expiresAt,
            int armorReduction) {
    }

    /**
     * Holds the launch state of one wave. struck is mutated as the wave advances, so each target
     * is hit at most once.
     */
    private record HolyWave(
            UUID ownerId,
            ResourceKey<Level> dimension,
            Vec3 origin,
            Vec3 direction,
            ItemStack stack,
            long startTick,
            int ticks,
            double reach,
            Set<UUID> struck) {
    }

    /**
     * State of one ultimate. Only direction, phase, phaseStartedAt and pendingFollowUp change
     * after creation; the rest pins the player to the starting position and slot.
     */
    private static final class UltimateCast {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private Vec3 direction;
        private final double x;
        private final double y;
        private final double z;
        private final long seed;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        /**
         * phaseStartedAt begins at the start tick, so FIRST_CHARGE is measured from when the cast
         * started.
         */
        private UltimatePhase phase = UltimatePhase.FIRST_CHARGE;
        private long phaseStartedAt;
        /**
         * Set by the first slash's result and read when POST_FIRST_WAIT ends.
         */
        private boolean pendingFollowUp;

        private UltimateCast(
                UUID playerId,
                ResourceKey<Level> dimension,
                long startTick,
                Vec3 direction,
                double x,
                double y,
                double z,
                long seed,
                int hotbarSlot,
                boolean baseNoGravity) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.direction = direction;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.phaseStartedAt = startTick;
        }
    }

    /**
     * State of one self-charge. nextGainAt and raisedBlade change as it ticks.
     */
    private static final class SelfCharge {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        private final long seed;
        /**
         * Absolute game tick of the next scheduled gain, advanced in multiples of
         * SELF_CHARGE_INTERVAL_TICKS.
         */
        private long nextGainAt;
        /**
         * Set once the raised state has been announced, so it is never announced twice.
         */
        private boolean raisedBlade;

        private SelfCharge(
                UUID playerId,
                ResourceKey<Level> dimension,
                long startTick,
                double x,
                double y,
                double z,
                int hotbarSlot,
                boolean baseNoGravity,
                long seed) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.seed = seed;
            this.nextGainAt = startTick + SELF_CHARGE_INTERVAL_TICKS;
        }
    }

    /**
     * Phases run in declaration order, except that POST_FIRST_WAIT can end the cast without a
     * follow-up.
     */
    private enum UltimatePhase {
        FIRST_CHARGE,
        POST_FIRST_WAIT,
        FOLLOW_UP_CHARGE,
        SECOND_RECOVERY
    }

    /**
     * Temporarily lowers a target's resistance effect by one level and restores the captured
     * original later. NONE is the no-op case.
     */
    private static final class ResistanceOverride {
        private static final ResistanceOverride NONE = new ResistanceOverride(null, null);
        private final LivingEntity target;
        private final MobEffectInstance original;

        private ResistanceOverride(LivingEntity target, MobEffectInstance original) {
            this.target = target;
            this.original = original;
        }

        private static ResistanceOverride lowerOneLevel(LivingEntity target, boolean enabled) {
            MobEffectInstance current = enabled
                    ? target.getEffect(MobEffects.DAMAGE_RESISTANCE)
                    : null;
            if (current == null) {
                return NONE;
            }
            MobEffectInstance original = new MobEffectInstance(current);
            target.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            if (current.getAmplifier() > 0) {
                target.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE,
                        current.getDuration(),
                        current.getAmplifier() - 1,
                        current.isAmbient(),
                        current.isVisible(),
                        current.showIcon()));
            }
            return new ResistanceOverride(target, original);
        }

        /**
         * Replaces whatever resistance is present with the captured original, including its
         * duration as it was before the hit.
         */
        private void restore() {
            if (target == null || original == null) {
                return;
            }
            target.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            target.addEffect(original);
        }
    }

    /**
     * Friendliness is decided solely by whether the target belongs to the player's owned legion.
     */
    private static final class VictoryCombatRelations {
        private static boolean isFriendly(ServerPlayer player, LivingEntity target) {
            return LegionRelations.isOwnedLegionMember(player, target);
        }
    }
}
