/*
 * Runs a timed mounted charge skill shared by players and NPC riders. A start call builds a
 * temporary barded horse, mounts the actor on it and stores a Cast in a static map keyed by the
 * actor's UUID. Each server tick moves every cast through its phases: a stand with an opening
 * stomp, a steerable run where strikes and re-stomps can be requested, a braking stretch and a
 * finisher. The cast is then removed and the rider restored. Player input only queues or starts
 * windups inside the cast, and hits are resolved during the tick. Forge event handlers shield
 * active riders and cancel casts on logout, login, death, dimension change, level unload and
 * server stop.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.OldKingdomCombat;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Shared mounted-glaive execution for the player, Old Kingdom NPCs, and the New King.
 * Player input only requests actions; all damage is resolved on the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryHandler {
    /**
     * Persistent-data flag put on each horse this class spawns. onMount, onKnockback, onEntityJoin
     * and canHarm read it to tell the temporary mount apart from ordinary horses.
     */
    public static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:iron_cavalry_mount";

    /**
     * Persistent-data key holding the game time at which the actor may cast next.
     * isSkillCooldownReady writes it on the first query and Cast.start writes it when a cast
     * begins.
     */
    private static final String NEXT_CAST_KEY = "fantasyweapons:iron_cavalry_ready_at";
    /**
     * Timeline in cast ticks, counted by Cast.age, which is incremented before the phase code
     * runs, so the first tick is age 1. The horse stands until age 35 and stomps at 32, runs from
     * 36 and brakes from 380. The finisher starts at 400, stomps at 406 and may sweep at 412, and
     * the cast ends on the tick age reaches 422.
     */
    private static final int TOTAL_TICKS = 400;
    private static final int STOMP_TICK = 32;
    private static final int RUN_START_TICK = 36;
    private static final int BRAKE_START_TICK = 380;
    private static final int FINISH_STOMP_TICK = 406;
    private static final int FINISH_SWEEP_TICK = 412;
    private static final int FINISH_END_TICK = 422;
    /**
     * Ticks from a resolved strike or re-stomp to the next allowed one, counted from the resolving
     * tick: 40 for NPC riders and 30 for players.
     */
    private static final int GLAIVE_CHARGE_TICKS = 40;
    public static final int PLAYER_GLAIVE_CHARGE_TICKS = 30;
    /**
     * Window before the glaive becomes ready in which a player's press is stored instead of
     * refused; see buffer.
     */
    private static final int PLAYER_INPUT_BUFFER_TICKS = 8;
    private static final int GLAIVE_WINDUP_TICKS = 10;
    private static final int RE_STOMP_WINDUP_TICKS = 8;
    /**
     * Both cooldowns start when the cast starts. With a 422-tick cast, a player or the king can
     * cast again 78 ticks after it ends, and other commanders 178 ticks after.
     */
    private static final int PLAYER_AND_KING_COOLDOWN_TICKS = 500;
    private static final int COMMANDER_COOLDOWN_TICKS = 600;
    /**
     * Damage taken by an active rider is scaled by this in onDamage, so a hit of 20 becomes 12.
     */
    private static final float DAMAGE_MULTIPLIER = 0.6F;
    /**
     * Minimum number of ticks between two trample hits on the same target.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 15;
    /**
     * Base and full-straight run speeds in blocks per tick. The speed blends from the first toward
     * the second as straightRunTicks climbs to 40.
     */
    private static final double RUN_SPEED = 0.59D;
    private static final double MAX_RUN_SPEED = 0.66D;
    /**
     * Step height given to the rider and the horse during the cast. clearAhead also probes up to
     * this many whole blocks.
     */
    private static final float SKILL_STEP_HEIGHT = 5.0F;
    private static final double COLLISION_RADIUS = 1.35D;
    private static final double GLAIVE_RADIUS = 6.5D;

    /**
     * Live casts keyed by actor UUID; a present entry is what isActive means. The tick loop,
     * createCast and cancelMatching remove with remove(key, cast), so only the exact cast they
     * inspected is dropped.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * UUIDs of horses while createCast is adding them to the level. onEntityJoin lets these
     * through, and the set is emptied again in every outcome of that attempt.
     */
    private static final Set<UUID> SPAWNING_MOUNTS = new HashSet<>();
    /**
     * Actors whose cleanup is dismounting them right now. onMount lets that dismount through
     * instead of cancelling it.
     */
    private static final Set<UUID> CLEANING_ACTORS = new HashSet<>();
    /**
     * Action lock registered for player riders on start and again on every tick. It reports the
     * hotbar slot captured when the cast was built, and stays valid only while a cast exists for
     * that player.
     */
    private static final ActionLockSource PLAYER_ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.IRON_CAVALRY; }
        @Override public int priority() { return 100; }
        @Override public int lockedHotbarSlot(ServerPlayer player) {
            Cast cast = CASTS.get(player.m_20148_());
            return cast == null ? -1 : cast.lockedHotbarSlot;
        }
        @Override public boolean isStillValid(ServerPlayer player) { return isActive(player); }
    };

    /**
     * Dust colours used for warning lines, the stomp ring, hit sparks and the closing burst.
     */
    private static final DustParticleOptions IRON = new DustParticleOptions(new Vector3f(0.48F, 0.50F, 0.52F), 1.15F);
    private static final DustParticleOptions DARK_GOLD = new DustParticleOptions(new Vector3f(0.72F, 0.43F, 0.10F), 1.35F);
    private static final DustParticleOptions BRIGHT_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.73F, 0.20F), 1.45F);

    private IronCavalryHandler() {}

    /**
     * Refuses in any of these cases: the Blazing Sun checks on the player fail, this skill or a
     * player meteor fall is running, the mounted-ultimate lock is not ready, or the action lock
     * manager says no. The cast joins the player's New King encounter when there is one.
     * RoyalSpearPin is told only after the cast has started.
     */
    public static boolean tryStartPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || player.m_36335_().m_41519_(MyMod.BLAZING_SUN.get())
                || isActive(player) || PlayerMeteorFallHandler.isActive(player) || !MountedUltimateLock.isReady(player)
                || !ActionLockManager.canStart(player, ActionLockIds.IRON_CAVALRY)) return false;
        Cast cast = createCast(player.m_284548_(), player, null,
                NewKingEncounterManager.encounterId(player).orElse(null), true);
        if (cast == null) return false;
        start(cast);
        RoyalSpearPin.onEscapeStarted(player);
        return true;
    }

    /**
     * Only high-rank skeletons whose LegionType tag is exactly jinjun can start, and only against
     * a living target they may attack. canStartNpc runs last and seeds the first delay, so the
     * first call on a fresh commander that passes everything else still fails.
     */
    public static boolean tryStartLegion(Skeleton commander, LivingEntity target) {
        if (!(commander.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(commander) || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(commander, target) || !canStartNpc(commander)) return false;
        Cast cast = createCast(level, commander, target.m_20148_(), null, false);
        if (cast == null) return false;
        start(cast);
        GuardVoiceHandler.playRandomAttackVoice(commander);
        return true;
    }

    /**
     * Reserves the encounter's major-action slot for FINISH_END_TICK ticks before the horse is
     * created, and gives it back if createCast returns null. After a successful start, cleanup
     * releases it. The king switches to its cavalry weapon before mounting.
     */
    static boolean tryStartBoss(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
        if (target == null || !target.m_6084_() || !canStartNpc(actor) || !encounter.majorAvailable()) return false;
        if (!encounter.tryReserveMajor(actor, FINISH_END_TICK)) return false;
        if (actor instanceof NewKingBossEntity boss) NewKingWeapons.equip(boss, RoyalDuelMove.CAVALRY);
        Cast cast = createCast(encounter.level(), actor, target.m_20148_(), encounter.id(), false);
        if (cast == null) { encounter.releaseMajor(actor); return false; }
        start(cast);
        if (actor instanceof OldKingdomLegionEntity legion && legion.isChampion()) GuardVoiceHandler.playRandomAttackVoice(legion);
        return true;
    }

    /**
     * Considered only in the THRONE_UNSTEADY phase, with the major slot free, and only when the
     * boss's f_19797_ is a multiple of 10. MountedUltimateSelector must choose the iron charge
     * over the meteor ability. The target comes from NewKingCombatAi within 52.0 of the boss.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY || !encounter.majorAvailable()) return;
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || boss.f_19797_ % 10 != 0 || !canStartNpc(boss)) return;
        if (!MountedUltimateSelector.selectsIron(boss, true, DungeonMeteorFallAbility.isCooldownReady(boss))) return;
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 52.0D, boss.m_5448_());
        // Only charge at targets far enough away for a run-up.
        if (target != null && boss.m_20270_(target) >= 7.0D) tryStartBoss(encounter, boss, target);
    }

    public static boolean isActive(LivingEntity actor) { return CASTS.containsKey(actor.m_20148_()); }

    /**
     * Unlike canStartNpc, this skips the alive, riding, super-armor and leap checks. It still ends
     * with isSkillCooldownReady, so a call that gets that far can seed the first delay.
     */
    public static boolean isReadyForLegion(Skeleton commander) {
        return !isActive(commander) && !isMeteorActive(commander)
                && MountedUltimateLock.isReady(commander) && isSkillCooldownReady(commander);
    }

    /** The first query seeds a random initial delay instead of allowing an immediate cast. */
    static boolean isSkillCooldownReady(LivingEntity actor) {
        long now = actor.m_9236_().m_46467_();
        if (!actor.getPersistentData().m_128441_(NEXT_CAST_KEY)) {
            // Seeds a delay of 100 plus a random offset from m_188503_(101). At game time 1000,
            // the stored time is 1100 plus that offset, and this first query always answers false.
            actor.getPersistentData().m_128356_(NEXT_CAST_KEY, now + 100L + actor.m_217043_().m_188503_(101));
            return false;
        }
        return now >= actor.getPersistentData().m_128454_(NEXT_CAST_KEY);
    }

    /**
     * Input entry points for players. They return false when the player has no cast or the cast
     * refuses, and true both when a windup starts and when the press is only buffered.
     */
    public static boolean requestPlayerStrike(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStrike(player);
    }

    public static boolean requestPlayerStomp(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStomp(player);
    }

    /**
     * Cancellation helpers built on cancelMatching. Each matching cast is removed and cleaned up
     * with its closing effects.
     */
    public static void cancelEncounter(UUID encounterId) {
        cancelMatching(cast -> encounterId.equals(cast.encounterId));
    }

    public static void cancelInArea(ServerLevel level, AABB area) {
        // Both positions are tested because the rider is tracked only through the position
        // recorded on its last successful tick.
        cancelMatching(cast -> cast.level == level && (area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.lastActorPosition)));
    }

    public static void cancelOwnedBy(UUID ownerId) {
        cancelMatching(cast -> ownerId.equals(cast.ownerId));
    }

    /**
     * Runs once per server tick, at END. It iterates over a copy because hurt calls and cleanup
     * can fire events that change CASTS. The player lock is re-registered each tick. A cast whose
     * tick returns false is cleaned only if this loop is the one that removed it.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) return;
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            // Skip entries that were removed or replaced since the snapshot was taken.
            if (CASTS.get(actorId) != cast) continue;
            LivingEntity actor = cast.actor();
            if (actor instanceof ServerPlayer player) ActionLockManager.register(player, PLAYER_ACTION_LOCK);
            if (!cast.tick() && CASTS.remove(actorId, cast)) cast.cleanup(false);
        }
    }

    /**
     * Vanilla attacks, block breaking and left clicks are cancelled at highest priority for active
     * player riders, so their damage comes only through the cast's own strike paths.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    /**
     * Right-click use of items, blocks and entities is cancelled the same way through
     * cancelInteraction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) { cancelInteraction(event); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) { cancelInteraction(event); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) { cancelInteraction(event); }

    /**
     * Only dismount events matter. A rider leaving a tagged temporary horse while its cast is
     * active is held in place, unless CLEANING_ACTORS shows that cleanup itself is doing the
     * dismount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting()) return;
        if (event.getEntityMounting() instanceof LivingEntity rider
                && event.getEntityBeingMounted() instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY) && isActive(rider)
                && !CLEANING_ACTORS.contains(rider.m_20148_())) event.setCanceled(true);
    }

    /**
     * Both the active rider and every tagged temporary horse ignore knockback, so the run follows
     * only the heading the cast sets.
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (isActive(entity) || (entity instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY))) event.setCanceled(true);
    }

    /**
     * HIGH priority makes the reduction apply before normal-priority listeners see the amount.
     * True damage and the OCHOKOCHI_TOLL type keep their full value.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingHurtEvent event) {
        if (!isActive(event.getEntity()) || TrueDamageService.isTrueDamage(event.getSource())
                || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) return;
        event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
    }

    /**
     * Server side only. A tagged horse is refused from the level unless it is the horse of a cast
     * in CASTS or its UUID is in SPAWNING_MOUNTS.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Horse horse)
                || !horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) return;
        boolean activeMount = CASTS.values().stream()
                .anyMatch(cast -> cast.horse.m_20148_().equals(horse.m_20148_()));
        if (!activeMount && !SPAWNING_MOUNTS.contains(horse.m_20148_())) event.setCanceled(true);
    }

    /**
     * Logout, login, dimension change and death each end the entity's cast straight away through
     * cancelActor.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        cancelActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        cancelActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancelActor(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        cancelActor(event.getEntity());
    }

    /**
     * Casts in an unloading level are cleaned silently. They get no sounds, particles, state
     * packets or markFinished call, the same as at server stop.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            cancelMatching(cast -> cast.level == level, true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs before the levels are saved, so riders are stored unmounted with their own AI.
        // Copy the values and clear the map first, so cleanup of each cast sees no live entries.
        List<Cast> casts = new ArrayList<>(CASTS.values());
        CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
        SPAWNING_MOUNTS.clear();
        CLEANING_ACTORS.clear();
    }

    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    /**
     * The conditions are tested in order, so the cooldown check, which seeds the first delay, runs
     * only once every other condition passes.
     */
    private static boolean canStartNpc(LivingEntity actor) {
        return actor.m_6084_() && !actor.m_20159_() && !isActive(actor) && !NewKingAbilityRuntime.hasSuperArmor(actor)
                && !BlazingSunLeapHandler.isActive(actor) && !isMeteorActive(actor)
                && MountedUltimateLock.isReady(actor) && isSkillCooldownReady(actor);
    }

    /**
     * Players consult only the player meteor handler. Skeletons are checked against the legion
     * meteor handler first, and then, like every other entity, against the dungeon meteor ability.
     */
    private static boolean isMeteorActive(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) {
            return PlayerMeteorFallHandler.isActive(player);
        }
        if (actor instanceof Skeleton skeleton && MeteorFallHandler.isActive(skeleton)) return true;
        return DungeonMeteorFallAbility.isActive(actor);
    }

    /**
     * Builds and mounts the temporary horse, returning null on any refusal. The cast goes into
     * CASTS before the horse is added to the level, so onEntityJoin accepts the horse. If a cast
     * already exists for the actor, putIfAbsent fails and the new horse is discarded.
     */
    private static Cast createCast(ServerLevel level, LivingEntity actor, UUID targetId, UUID encounterId,
                                   boolean playerControlled) {
        if (actor.m_20159_() || !MountedUltimateLock.isReady(actor)) return null;
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) return null;
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        if (horse.m_21051_(Attributes.f_22276_) != null) {
            horse.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
            horse.m_21153_(60.0F);
        }
        // Tagged so that stray copies of the temporary mount are rejected when they join a level.
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        // Players own their own horse. Other actors take the legion owner when LegionRelations
        // reports one; otherwise the horse stays unowned and formationPoint has no owner to
        // follow.
        UUID ownerId = resolveOwner(actor);
        if (ownerId != null) {
            horse.m_30586_(ownerId);
            horse.getPersistentData().m_128379_("IsKingGuard", true);
            horse.getPersistentData().m_128362_("OwnerUUID", ownerId);
        }
        if (encounterId != null) horse.getPersistentData().m_128362_("fantasyweapons:new_king_encounter", encounterId);
        // Spawns at the actor's position and facing. If that box already overlaps block collision
        // (the same query hasBlockCollision uses), the attempt stops before anything is
        // registered.
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        if (level.m_186434_(horse, horse.m_20191_()).iterator().hasNext()) return null;
        Cast cast = new Cast(level, actor, horse, targetId, encounterId, ownerId, playerControlled);
        if (CASTS.putIfAbsent(actor.m_20148_(), cast) != null) { horse.m_146870_(); return null; }
        SPAWNING_MOUNTS.add(horse.m_20148_());
        boolean added = false;
        boolean mounted = false;
        // If adding or mounting throws, the cast and the horse are removed and the exception is
        // rethrown. SPAWNING_MOUNTS loses the UUID in every outcome.
        try {
            added = level.m_7967_(horse);
            mounted = added && actor.m_7998_(horse, true);
        } catch (RuntimeException exception) {
            CASTS.remove(actor.m_20148_(), cast);
            if (!horse.m_213877_()) horse.m_146870_();
            throw exception;
        } finally {
            SPAWNING_MOUNTS.remove(horse.m_20148_());
        }
        if (!mounted) {
            // Never leave an unmounted temporary horse or a stale cast behind.
            CASTS.remove(actor.m_20148_(), cast);
            horse.m_146870_();
            return null;
        }
        return cast;
    }

    /**
     * Players get the action lock at once, so it applies before the first server tick of the cast.
     */
    private static void start(Cast cast) {
        cast.start();
        LivingEntity actor = cast.actor();
        if (actor instanceof ServerPlayer player) ActionLockManager.register(player, PLAYER_ACTION_LOCK);
    }

    private static UUID resolveOwner(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return player.m_20148_();
        return LegionRelations.ownerId(actor).orElse(null);
    }

    /**
     * Uses a plain remove, so whatever cast is stored for the actor is dropped and then cleaned up
     * with its effects.
     */
    private static void cancelActor(LivingEntity actor) {
        Cast cast = CASTS.remove(actor.m_20148_());
        if (cast == null) return;
        // Pass the event's actor directly; it may no longer be resolvable through the level.
        cast.cleanup(false, actor);
    }

    private static void cancelMatching(Predicate<Cast> test) {
        cancelMatching(test, false);
    }

    /**
     * Works on a snapshot. remove(key, cast) fails when the entry was removed or replaced
     * meanwhile, which keeps this loop from cleaning a cast that someone else already took out.
     */
    private static void cancelMatching(Predicate<Cast> test, boolean silent) {
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            if (!test.test(cast) || !CASTS.remove(actorId, cast)) continue;
            cast.cleanup(silent);
        }
    }

    /**
     * Shared filter for every hit. It excludes dead targets, the actor itself, an entity whose
     * m_20202_() is the actor and any temporary mount. It then defers to the faction rule for the
     * actor's kind, and the last fallback is the actor's own m_6779_ check.
     */
    private static boolean canHarm(LivingEntity actor, LivingEntity target) {
        if (!target.m_6084_() || target == actor || target.m_20202_() == actor
                || target instanceof Horse horse && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) {
            return false;
        }
        if (actor instanceof ServerPlayer player) return OldKingdomCombat.canHarm(player, target);
        if (actor instanceof Skeleton skeleton && LegionRelations.isLegionMember(skeleton)) {
            return LegionRelations.canTarget(skeleton, target);
        }
        if (actor instanceof BossFactionEntity faction) return NewKingCombatRules.canBossHarm(faction, target);
        return actor.m_6779_(target);
    }

    /**
     * Heavy targets still take damage, but the opening stomp, trample, re-stomps and glaive
     * knockback never push them.
     */
    private static boolean isHeavyTarget(LivingEntity target) {
        return target instanceof NewKingBossEntity
                || (target instanceof OldKingdomLegionEntity legion && legion.isChampion())
                || (target instanceof ExpeditionLegionEntity expedition && expedition.isCaptain())
                || target instanceof EnderDragon || target instanceof WitherBoss
                || target instanceof ElderGuardian || target instanceof Warden
                || (target instanceof Skeleton skeleton && LegionManager.isHighRank(skeleton));
    }

    /**
     * Picks the damage source by actor kind: one for players, one for mobs and a generic one for
     * any other living entity.
     */
    private static DamageSource physicalSource(ServerLevel level, LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return level.m_269111_().m_269075_(player);
        if (actor instanceof net.minecraft.world.entity.Mob mob) return level.m_269111_().m_269333_(mob);
        return level.m_269111_().m_269264_();
    }

    private static SoundSource soundSource(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Per-cast state owned by one entry in CASTS. It captures the rider's original settings so
     * cleanup can restore them. tick then drives the phase methods, which share the age, speed,
     * heading and attack-timing fields below.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final UUID actorId;
        private final int actorEntityId;
        private final Horse horse;
        private final UUID targetId;
        private final UUID encounterId;
        private final UUID ownerId;
        private final boolean playerControlled;
        private final boolean originalNoAi;
        private final float originalActorStepHeight;
        private final float originalHorseStepHeight;
        /**
         * Age of the last trample hit per target UUID. Entries older than 80 ticks are purged on
         * each trample pass.
         */
        private final Map<UUID, Integer> collisionHits = new HashMap<>();

        /**
         * Ticks since start, incremented at the top of tick before the phase code runs.
         */
        private int age;
        /**
         * First age at which a strike or re-stomp may begin. It starts at RUN_START_TICK and moves
         * forward by the charge time after each one resolves.
         */
        private int glaiveReadyAt = RUN_START_TICK;
        /**
         * Age at which a prepared strike or re-stomp resolves, or -1 when none is prepared. Input
         * gating, speed and route code all test strikeAt >= 0.
         */
        private int strikeAt = -1;
        /**
         * Swing side, 0 or 1. strikeSequence counts glaive strikes, picks the side when none is
         * requested, and drives the mount's lunge pattern.
         */
        private int strikeVariant = -1;
        private int strikeSequence;
        private int strikeRecoveryUntil = -1;

        /**
         * Hotbar slot captured when the cast is built, or -1 for non-players.
         */
        private final int lockedHotbarSlot;
        /**
         * 0 means nothing stored, 1 a strike and 2 a re-stomp.
         */
        private int bufferedAction;
        /**
         * Age until which the horse keeps rearing during the run.
         */
        private int rearUntil = -1;
        /**
         * blockedTicks rises on each blocked tick and falls by 2 on clear ones. routeFailures
         * counts forced escape routes, and the third one aborts an NPC cast.
         */
        private int blockedTicks;
        private int routeFailures;
        /**
         * Ranges from 0 to 40. It grows while the turn gap stays within 10 degrees and sets the
         * straight-run speed boost.
         */
        private int straightRunTicks;
        /**
         * Ages for the next NPC tactics update and route probe. noEnemyTicks adds 5 per quiet
         * update, and actionCommitUntil blocks new NPC decisions until that age.
         */
        private int nextTacticalUpdate;
        private int nextRouteSafetyCheck;
        private int noEnemyTicks;
        private int actionCommitUntil;
        private IronCavalryTactics.Snapshot tacticalSnapshot;
        /**
         * Updated on every successful tick. cancelInArea uses it, and so does formationPoint as
         * its fallback.
         */
        private Vec3 lastActorPosition;
        private Vec3 npcRoutePoint;
        private float desiredYaw;
        /**
         * Horizontal speed, moved toward each tick's target speed by approachSpeed. The cast
         * begins at 0.16.
         */
        private double currentSpeed;
        /**
         * Vertical speed that the cast simulates itself; see updateVerticalPhysics.
         */
        private double verticalSpeed;
        private boolean routeSafeAhead = true;
        private boolean stomped;
        private boolean preparingReStomp;
        private boolean returningToFormation;
        private boolean waitingAtFormation;
        /**
         * Set when an NPC route fails a third time. tick then reports the cast as finished.
         */
        private boolean abortRequested;
        /**
         * Set first thing in cleanup. The attack loops check it after every hurt call and stop,
         * because a hurt call can fire events that end this cast.
         */
        private boolean cleaned;
        /**
         * finisherEmpowered records whether the sweep was earned. The other three flags mark
         * one-time finisher steps so each runs once.
         */
        private boolean finisherStarted;
        private boolean finisherEmpowered;
        private boolean finisherStomped;
        private boolean finisherSwept;

        /**
         * Only records state; nothing changes in the world until start. The original noAi flag and
         * both step heights are kept so cleanup can put them back.
         */
        private Cast(ServerLevel level, LivingEntity actor, Horse horse, UUID targetId,
                     UUID encounterId, UUID ownerId, boolean playerControlled) {
            this.level = level;
            this.actorId = actor.m_20148_();
            this.actorEntityId = actor.m_19879_();
            this.horse = horse;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.ownerId = ownerId;
            this.playerControlled = playerControlled;
            this.originalNoAi = actor instanceof Mob mob && mob.m_21525_();
            this.originalActorStepHeight = actor.m_274421_();
            this.originalHorseStepHeight = horse.m_274421_();
            this.lockedHotbarSlot = actor instanceof ServerPlayer player ? player.m_150109_().f_35977_ : -1;
            this.lastActorPosition = actor.m_20182_();
            this.desiredYaw = actor.m_146908_();
            this.currentSpeed = 0.16D;

            // With a known target, the first heading points at it and the route point lies 6
            // blocks beyond it, so an NPC charges through the target. For an actor at (0,0,0) and
            // a target at (10,0,0), the direction is (1,0,0) and the route point is (16,0,0).
            LivingEntity initialTarget = targetId == null ? null : living(targetId);
            if (initialTarget != null) {
                Vec3 direction = horizontal(initialTarget.m_20182_().m_82546_(actor.m_20182_()));
                if (direction.m_82556_() > 0.01D) {
                    desiredYaw = yaw(direction);
                    npcRoutePoint = initialTarget.m_20182_().m_82549_(direction.m_82490_(6.0D));
                }
            }
        }

        /**
         * Stores the cooldown before any effect, so it counts from the start of the cast. For
         * players, the same cooldownTicks is also passed for Blazing Sun.
         */
        private void start() {
            LivingEntity actor = actor();
            if (actor == null) return;
            int cooldownTicks = cooldownTicks(actor);
            actor.getPersistentData().m_128356_(NEXT_CAST_KEY, level.m_46467_() + cooldownTicks);
            if (actor instanceof ServerPlayer player) {
                player.m_36335_().m_41524_(MyMod.BLAZING_SUN.get(), cooldownTicks);
            }
            // Warning state 4 marks the boss as casting the cavalry charge; cleared again on cleanup.
            if (actor instanceof NewKingBossEntity boss) boss.setWarning(4);
            // Mob riders have their navigation stopped and m_21557_(true) set. Cleanup restores
            // the stored originalNoAi value.
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
            actor.m_5810_();
            actor.m_20256_(Vec3.f_82478_);
            // The raised step height lets the charge climb ledges. Cleanup restores both stored
            // heights.
            actor.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_30665_(true);
            horse.m_247525_();
            horse.m_20242_(false);
            horse.m_20256_(Vec3.f_82478_);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_, soundSource(actor), 1.45F, 0.82F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_, soundSource(actor), 1.25F, 0.68F);
            renderFormationWarning(actor);
            visual(IronCavalryVisualPacket.Visual.START, horse.m_20182_(), horse.m_146908_());
            if (actor instanceof ServerPlayer player) sync(player, IronCavalryStatePacket.State.START);
        }

        /**
         * Returns false, which ends the cast, when the rider or the horse is gone, dead, or in
         * another level, when the rider no longer rides this horse, or when the rider is more than
         * 16 blocks below m_141937_().
         */
        private boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || actor.m_9236_() != level
                    || horse.m_213877_() || horse.m_9236_() != level || actor.m_20202_() != horse
                    || actor.m_20186_() < level.m_141937_() - 16.0D) return false;
            lastActorPosition = actor.m_20182_();
            age++;
            actor.f_19789_ = 0.0F;
            actor.m_5810_();
            // Forces the captured hotbar slot back and tells the client, so the player keeps the
            // slot they started with for the whole cast.
            if (actor instanceof ServerPlayer player && lockedHotbarSlot >= 0
                    && player.m_150109_().f_35977_ != lockedHotbarSlot) {
                player.m_150109_().f_35977_ = lockedHotbarSlot;
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(lockedHotbarSlot));
            }
            // Phase by age: stand below 36, run from 36 through 399, finisher from 400.
            if (age < RUN_START_TICK) tickStand(actor);
            else if (age < TOTAL_TICKS) tickRun(actor);
            else tickFinisher(actor);
            // The cast ends after the tick on which age reaches 422, or earlier once cleaned or
            // aborted.
            return !cleaned && !abortRequested && age < FINISH_END_TICK;
        }

        /** Final stop: a re-stomp, followed by a full sweep if the glaive was charged when braking ended. */
        private void tickFinisher(LivingEntity actor) {
            // One-time setup. The sweep is earned only if the glaive was charged when the finisher
            // began; any pending windup is dropped, and the horse stops and rears. A player strike
            // resolved at age 369 makes glaiveReadyAt 399, which earns the sweep. An NPC strike at
            // 379 makes it 419, which does not.
            if (!finisherStarted) {
                finisherStarted = true;
                finisherEmpowered = age >= glaiveReadyAt;
                strikeAt = -1;
                preparingReStomp = false;
                currentSpeed = 0.0D;
                verticalSpeed = 0.0D;
                horse.m_30665_(true);
                horse.m_247525_();
                horse.m_20256_(Vec3.f_82478_);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_, soundSource(actor), 1.15F, 0.74F);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_, soundSource(actor), 1.0F, 0.62F);
                visual(IronCavalryVisualPacket.Visual.FINISHER_WINDUP, horse.m_20182_(), horse.m_146908_(),
                        finisherEmpowered ? 1 : 0);
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
                }
            }

            // Only vertical motion applies here; horizontal speed stays at zero.
            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) verticalSpeed = 0.0D;
            // The horse's stored motion is overwritten with just the simulated vertical part, so
            // no horizontal drift carries over between ticks.
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            actor.f_19789_ = 0.0F;

            // The finisher stomp comes at 406, then the sweep at 412 if it was earned. A stomp
            // that cleans the cast stops before the sweep.
            if (!finisherStomped && age >= FINISH_STOMP_TICK) {
                finisherStomped = true;
                performSecondaryStomp(actor);
                if (cleaned) return;
            }
            if (finisherEmpowered && !finisherSwept && age >= FINISH_SWEEP_TICK) {
                finisherSwept = true;
                performFinisherSweep(actor);
            }
        }

        private void tickStand(LivingEntity actor) {
            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) verticalSpeed = 0.0D;
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            horse.m_30665_(true);
            // Every 5 ticks a ground puff. From age 16, a heading line every 3 ticks shows where
            // the run will go.
            if (age % 5 == 0) {
                level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.15D, horse.m_20189_(),
                        7, 0.80D, 0.08D, 0.80D, 0.01D);
                level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.35D, horse.m_20189_(),
                        4, 0.55D, 0.28D, 0.55D, 0.01D);
            }
            if (age >= 16 && age % 3 == 0) renderDirectionWarning(actor);
            // The opening stomp fires once, at age 32, and the horse stops rearing for it.
            if (!stomped && age >= STOMP_TICK) {
                stomped = true;
                horse.m_30665_(false);
                stomp(actor);
                if (cleaned) return;
            }
        }

        private void tickRun(LivingEntity actor) {
            // The horse rears while a re-stomp is prepared or while rearUntil lies ahead.
            horse.m_30665_(age < rearUntil || preparingReStomp);
            if (age == RUN_START_TICK) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
                if (actor instanceof ServerPlayer player) sync(player, IronCavalryStatePacket.State.GLAIVE_READY);
            }

            // Players steer by looking around, while NPCs get their heading from tickNpcRoute.
            if (playerControlled) desiredYaw = actor.m_146908_();
            else tickNpcRoute(actor);
            // The horse turns toward desiredYaw by at most turnRate degrees per tick. With a
            // 60-degree gap, a player's horse turns 8.75 degrees this tick and an NPC's 5.6.
            float turnAngle = Math.abs(Mth.m_14177_(desiredYaw - horse.m_146908_()));
            float turnRate = turnRate(turnAngle);
            float yaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, turnRate);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), yaw, 9.0F));
            if (!playerControlled) {
                // Players steer with their own view; only NPC riders are rotated by the server.
                actor.m_146922_(yaw);
                actor.m_5618_(yaw);
                actor.m_5616_(Mth.m_14148_(actor.m_6080_(), yaw, 12.0F));
            } else actor.m_5618_(yaw);

            Vec3 forward = forward(yaw);
            // The NPC route probe looks 3.6 blocks ahead and is refreshed every 3 ticks; between
            // probes the last result stands.
            if (!playerControlled && age >= nextRouteSafetyCheck) {
                nextRouteSafetyCheck = age + 3;
                // Periodically check that the ground ahead is safe to run on.
                routeSafeAhead = waitingAtFormation
                        || IronCavalryTactics.routeSafe(level, horse, forward, 3.6D);
            }
            // Waiting at the formation point is an intentional stop, not an obstacle.
            boolean blocked = !waitingAtFormation && (!clearAhead(forward, 1.15D) || !routeSafeAhead);
            // The counters are reset while waiting, so a deliberate stop never counts toward
            // giving up.
            if (waitingAtFormation) {
                blockedTicks = 0;
                routeFailures = 0;
                straightRunTicks = 0;
            } else if (blocked) {
                blockedTicks++;
                straightRunTicks = 0;
                // An NPC blocked for 2 ticks drops its windup instead of resolving it against the
                // obstacle.
                if (!playerControlled && strikeAt >= 0 && blockedTicks >= 2) {
                    cancelPreparedAttack();
                }
                adjustAroundObstacle(actor, yaw);
                // For NPCs the response escalates. An escape route is chosen at 10 blocked ticks,
                // and another at each 25, which also counts a failure and resets blockedTicks. The
                // third failure aborts the cast, so under continuous blocking that happens on the
                // 75th tick at the earliest.
                if (!playerControlled && blockedTicks == 10) {
                    // Keep any longer commitment that is already in place.
                    chooseEscapeRoute(actor, yaw);
                    actionCommitUntil = Math.max(actionCommitUntil, age + 12);
                }
                if (!playerControlled && blockedTicks > 24) {
                    routeFailures++;
                    blockedTicks = 0;
                    chooseEscapeRoute(actor, yaw);
                    if (routeFailures >= 3) { abortRequested = true; return; }
                }
            } else {
                // Clear ticks wear blockedTicks down by 2. Failures are forgiven only once it
                // reaches zero.
                blockedTicks = Math.max(0, blockedTicks - 2);
                if (blockedTicks == 0) routeFailures = 0;
                if (turnAngle <= 10.0F) straightRunTicks = Math.min(40, straightRunTicks + 1);
                else straightRunTicks = Math.max(0, straightRunTicks - 3);
            }

            // Braking scales speed from 1.0 at age 380 down by 0.05 per tick, with a floor of
            // 0.10: 0.5 at 390 and 0.10 from 398 onward.
            double progress = age >= BRAKE_START_TICK
                    ? Math.max(0.10D, (TOTAL_TICKS - age) / 20.0D)
                    : 1.0D;
            // After 40 straight ticks with no turn, the target speed is 0.66. The same run is
            // 0.462 during a strike windup and about 0.079 during a re-stomp windup.
            double straightBoost = Mth.m_14139_(straightRunTicks / 40.0D, RUN_SPEED, MAX_RUN_SPEED);
            double targetSpeed = straightBoost * progress * turnSpeedMultiplier(turnAngle);
            if (waitingAtFormation) targetSpeed = 0.0D;
            if (blockedTicks > 0) targetSpeed *= 0.24D;
            if (strikeAt >= 0) targetSpeed *= preparingReStomp ? 0.12D : 0.70D;
            else if (age < strikeRecoveryUntil) targetSpeed *= 0.82D;
            // approachSpeed limits the change per tick, so speed reaches its target gradually.
            currentSpeed = approachSpeed(currentSpeed, targetSpeed);
            updateVerticalPhysics();
            // Horizontal motion comes from the heading and currentSpeed and is applied by a move
            // call. Afterwards the stored motion keeps only the vertical part.
            Vec3 movement = new Vec3(forward.f_82479_ * currentSpeed, verticalSpeed, forward.f_82481_ * currentSpeed);
            horse.m_6478_(MoverType.SELF, movement);
            if (horse.f_19863_ || horse.m_20096_() && verticalSpeed < 0.0D) verticalSpeed = 0.0D;
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            horse.f_19864_ = true;
            actor.f_19789_ = 0.0F;

            // Attacks only happen before braking starts.
            if (age < BRAKE_START_TICK) {
                collisionAttack(actor, forward);
                if (cleaned) return;

                // Resolve a prepared strike once its windup has ended.
                tickGlaive(actor, forward);
                if (cleaned) return;

                // Fire an action that was pressed shortly before the glaive became ready.
                releaseBuffered(actor);
            }
            if (age % 8 == 0) level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11977_, soundSource(actor),
                    0.72F, 0.84F + actor.m_217043_().m_188501_() * 0.08F);
            // A RUN visual every 20 ticks between ages 37 and 379 refreshes client effects; age 36
            // sent the first one above.
            if (age > RUN_START_TICK && age < BRAKE_START_TICK && age % 20 == 0) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
            }
            if (age == BRAKE_START_TICK) level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_, soundSource(actor), 1.0F, 0.78F);
        }

        private boolean requestStrike(LivingEntity actor) {
            return requestStrike(actor, -1);
        }

        /**
         * A press that lands in the buffer window returns true without starting anything.
         * Otherwise a strike starts only during the run, before braking, with the glaive charged
         * and no windup pending, and tickGlaive resolves it 10 ticks later. A requested variant
         * keeps only its low bit; without one, the side alternates with strikeSequence.
         */
        private boolean requestStrike(LivingEntity actor, int requestedVariant) {
            if (buffer(1)) return true;
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK || age < glaiveReadyAt || strikeAt >= 0) return false;
            bufferedAction = 0;
            strikeAt = age + GLAIVE_WINDUP_TICKS;
            preparingReStomp = false;
            strikeVariant = requestedVariant >= 0 ? requestedVariant & 1 : strikeSequence & 1;
            strikeSequence++;
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12516_, soundSource(actor), 1.0F, 0.72F);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, horse.m_20182_(), horse.m_146908_(), strikeVariant);
            return true;
        }

        /**
         * Same gates as a strike, but with an 8-tick windup, and the horse rears until 2 ticks
         * after it resolves. A request at age 100 resolves at 108 and rears until 110.
         * strikeSequence is left unchanged.
         */
        private boolean requestStomp(LivingEntity actor) {
            if (buffer(2)) return true;
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK || age < glaiveReadyAt || strikeAt >= 0) return false;
            bufferedAction = 0;
            strikeAt = age + RE_STOMP_WINDUP_TICKS;
            preparingReStomp = true;
            rearUntil = strikeAt + 2;
            horse.m_30665_(true);
            horse.m_247525_();
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_, soundSource(actor), 1.35F, 0.76F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_, soundSource(actor), 1.05F, 0.62F);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP, horse.m_20182_(), horse.m_146908_());
            return true;
        }

        /**
         * Player-only, and only before braking. readyIn counts the ticks until both the run and
         * the charge allow an action. At age 30 with glaiveReadyAt 36, readyIn is 6 and the press
         * is stored. At age 20 it is 16, so nothing is stored and the request is refused. A later
         * press in the window replaces the stored one.
         */
        private boolean buffer(int action) {
            if (!playerControlled || age >= BRAKE_START_TICK) return false;
            // Only buffer player input that arrives shortly before the glaive becomes ready.
            int readyIn = Math.max(glaiveReadyAt, age < RUN_START_TICK ? RUN_START_TICK : 0) - age;
            boolean early = strikeAt < 0 && readyIn > 0 && readyIn <= PLAYER_INPUT_BUFFER_TICKS;
            if (!early) return false;
            bufferedAction = action;
            return true;
        }

        /**
         * Called on every run tick before braking. It replays the stored press through the normal
         * request path once the window has passed; buffer no longer matches there because readyIn
         * is 0 or less.
         */
        private void releaseBuffered(LivingEntity actor) {
            if (bufferedAction == 0 || strikeAt >= 0 || age < glaiveReadyAt || age < RUN_START_TICK) return;
            int action = bufferedAction;
            bufferedAction = 0;
            if (action == 1) requestStrike(actor); else requestStomp(actor);
        }

        /**
         * Drops a pending windup without resolving it. glaiveReadyAt is left unchanged, so a new
         * request may follow at once.
         */
        private void cancelPreparedAttack() {
            strikeAt = -1;
            preparingReStomp = false;
            rearUntil = -1;
            horse.m_30665_(false);
        }

        /**
         * Resolves the windup when its age arrives, then sets 8 ticks of slower recovery and the
         * next ready age. An NPC strike resolved at age 120 allows the next one at 160, and a
         * player's at 150.
         */
        private void tickGlaive(LivingEntity actor, Vec3 forward) {
            if (strikeAt < 0) return;
            int remaining = strikeAt - age;
            if (remaining <= 0) {
                strikeAt = -1;
                if (preparingReStomp) {
                    preparingReStomp = false;
                    performSecondaryStomp(actor);
                } else {
                    performGlaiveStrike(actor, forward);
                }
                if (cleaned) return;
                strikeRecoveryUntil = age + 8;
                glaiveReadyAt = age + (playerControlled ? PLAYER_GLAIVE_CHARGE_TICKS : GLAIVE_CHARGE_TICKS);
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.STRIKE_RECOVER);
                }
            }
        }

        /** Opening stomp: damages nearby enemies and throws light targets away from the horse. */
        private void stomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource source = physicalSource(level, actor);
            // Unlike the later stomps, there is no ground or line-of-sight test. Every harmable
            // entity in the actor's box, grown 5.25 sideways and 4 up and down, is hit for 5.0
            // through RoyalDamage.fixed.
            for (LivingEntity target : enemies(actor, 5.25D)) {
                if (!allowsAttack(actor, horse, target)) continue;
                target.f_19802_ = 0;
                // A refused hurt call skips the push, and a call that cleaned the cast ends the
                // loop.
                if (!target.m_6469_(source, RoyalDamage.fixed(actor, 5.0F))) continue;
                if (cleaned) return;
                if (!isHeavyTarget(target)) {
                    Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                    // Targets close to the hooves are thrown higher.
                    double distance = target.m_20182_().m_82554_(center);
                    // A light target 1.5 blocks away is lifted by 0.48 and one at 4 blocks by
                    // 0.22. Both are pushed 0.9 outward from the horse.
                    double lift = distance < 2.2D ? 0.48D : 0.22D;
                    target.m_5997_(push.f_82479_ * 0.90D, lift, push.f_82481_ * 0.90D);
                }
            }
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11668_, soundSource(actor), 1.7F, 0.62F);
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, soundSource(actor), 1.05F, 0.55F);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_, 2, 1.0D, 0.1D, 1.0D, 0.0D);
            ring(center.m_82520_(0.0D, 0.12D, 0.0D), 5.2D, 56, DARK_GOLD);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.1D, center.f_82481_, 42, 2.8D, 0.22D, 2.8D, 0.05D);
            visual(IronCavalryVisualPacket.Visual.STOMP, center, horse.m_146908_());
        }

        /**
         * Trample runs on each run tick before braking, over the horse's box grown 1.35 sideways
         * and 0.65 up and down. A target hit at age 100 can be hit again from age 115. Unseen
         * targets default to -1000, so their first contact always passes the cooldown test.
         */
        private void collisionAttack(LivingEntity actor, Vec3 forward) {
            AABB area = horse.m_20191_().m_82377_(COLLISION_RADIUS, 0.65D, COLLISION_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                    candidate -> canHarm(actor, candidate))) {
                int lastHit = collisionHits.getOrDefault(target.m_20148_(), -1000);
                if (age - lastHit < COLLISION_COOLDOWN_TICKS || !allowsAttack(actor, horse, target)) continue;
                // Recorded before the hurt call, so a refused hit still uses up the cooldown.
                collisionHits.put(target.m_20148_(), age);
                target.f_19802_ = 0;
                if (!target.m_6469_(physicalSource(level, actor), RoyalDamage.fixed(actor, 2.0F))) continue;
                if (cleaned) return;
                if (!isHeavyTarget(target)) {
                    // The push goes sideways, away from the horse's line. A target dead on the
                    // centre goes along (-forward.z, 0, forward.x) instead.
                    Vec3 side = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    if (side.m_82556_() < 0.01D) side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
                    side = side.m_82541_();
                    target.m_5997_(side.f_82479_ * 0.48D, 0.12D, side.f_82481_ * 0.48D);
                }
            }
            // Purging keeps the map limited to targets hit within the last 80 ticks.
            collisionHits.entrySet().removeIf(entry -> age - entry.getValue() > 80);
        }

        /**
         * Each target in the arc takes a physical hit and then a magic hit of 8.0, and counts as
         * hit if either call succeeds. The physical part is 10.0, plus a tenth of m_21223_() when
         * the actor is a player: a value of 20 gives 12.0.
         */
        private void performGlaiveStrike(LivingEntity actor, Vec3 forward) {
            DamageSource physical = physicalSource(level, actor);
            float physicalDamage = 10.0F + (actor instanceof ServerPlayer ? actor.m_21223_() * 0.10F : 0.0F);
            int hits = 0;
            // sweep is the perpendicular of forward, flipped for variant 1. It shapes only the
            // knockback, which only player-driven strikes give to light targets.
            Vec3 sweep = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82490_(strikeVariant == 0 ? 1.0D : -1.0D);
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                if (!inGlaiveArc(target, forward) || !allowsAttack(actor, actor, target)) continue;
                target.f_19802_ = 0;
                // A physical hit followed by a separate magic hit.
                boolean damaged = target.m_6469_(physical, RoyalDamage.fixed(actor, physicalDamage));
                if (cleaned) return;
                target.f_19802_ = 0;
                damaged |= target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, 8.0F));
                if (cleaned) return;
                if (!damaged) continue;
                hits++;
                struck(target);
                if (playerControlled && !isHeavyTarget(target)) {
                    target.m_5997_(sweep.f_82479_ * 0.55D + forward.f_82479_ * 0.20D, 0.18D,
                            sweep.f_82481_ * 0.55D + forward.f_82481_ * 0.20D);
                    target.f_19864_ = true;
                }
            }
            // Hit confirmation, the swing, and the mount's small lunge follow the damage loop, so
            // they happen even when nothing was hit.
            confirm(actor, hits);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            performMountStrikeStep(forward);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, soundSource(actor), 1.8F, 0.52F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_, soundSource(actor), 1.25F, 0.72F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_12035_, soundSource(actor), 1.15F, 0.68F);
            // The debris effects land 3.2 blocks ahead of the horse.
            Vec3 debrisCenter = horse.m_20182_().m_82549_(forward.m_82490_(3.2D));
            level.m_8767_(ParticleTypes.f_123797_, debrisCenter.f_82479_, debrisCenter.f_82480_ + 0.18D, debrisCenter.f_82481_,
                    10, 2.2D, 0.14D, 2.2D, 0.035D);
            level.m_8767_(ParticleTypes.f_123759_, debrisCenter.f_82479_, debrisCenter.f_82480_ + 0.08D, debrisCenter.f_82481_,
                    7, 1.8D, 0.08D, 1.8D, 0.018D);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, horse.m_20182_(), horse.m_146908_(), strikeVariant);
        }

        /**
         * Serves both the run re-stomp and the finisher stomp. It deals 5.0 physical plus 3.0
         * magic and calls m_20254_(4) on each target hit. Light targets are thrown 1.35 outward
         * with 0.34 lift, and a target right on the hooves is pushed along the horse's heading.
         */
        private void performSecondaryStomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource physical = physicalSource(level, actor);
            int hits = 0;
            for (LivingEntity target : enemies(actor, 5.0D)) {
                // Only targets near ground level with a clear line from the hooves are hit.
                if (!canGroundStompTarget(target, center) || !allowsAttack(actor, horse, target)) continue;
                target.f_19802_ = 0;
                boolean damaged = target.m_6469_(physical, RoyalDamage.fixed(actor, 5.0F));
                if (cleaned) return;
                target.f_19802_ = 0;
                damaged |= target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, 3.0F));
                if (cleaned) return;
                if (!damaged) continue;
                hits++;
                struck(target);
                target.m_20254_(4);
                if (!isHeavyTarget(target)) {
                    Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                    if (push.m_82556_() < 0.01D) push = forward(horse.m_146908_());
                    target.m_5997_(push.f_82479_ * 1.35D, 0.34D, push.f_82481_ * 1.35D);
                    target.f_19864_ = true;
                }
            }
            confirm(actor, hits);
            // Landing ends the rearing pose of the re-stomp windup.
            horse.m_30665_(false);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11668_, soundSource(actor), 1.75F, 0.58F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_, soundSource(actor), 1.15F, 0.72F);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.12D, center.f_82481_,
                    24, 2.3D, 0.16D, 2.3D, 0.04D);
            level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_,
                    14, 2.0D, 0.20D, 2.0D, 0.025D);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP, center, horse.m_146908_());
        }

        /**
         * Same damage pair as a glaive strike, but with no arc test. Every harmable target in the
         * actor's box, grown 6.5 sideways and 4 up and down, is hit, and nobody is pushed.
         */
        private void performFinisherSweep(LivingEntity actor) {
            DamageSource physical = physicalSource(level, actor);
            float physicalDamage = 10.0F + (actor instanceof ServerPlayer ? actor.m_21223_() * 0.10F : 0.0F);
            int hits = 0;
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                if (!allowsAttack(actor, actor, target)) continue;
                target.f_19802_ = 0;
                boolean damaged = target.m_6469_(physical, RoyalDamage.fixed(actor, physicalDamage));
                if (cleaned) return;
                target.f_19802_ = 0;
                damaged |= target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, 8.0F));
                if (cleaned) return;
                if (!damaged) continue;
                hits++;
                struck(target);
            }
            confirm(actor, hits);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_, soundSource(actor), 2.0F, 0.42F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_, soundSource(actor), 1.5F, 0.62F);
            level.m_8767_(BRIGHT_GOLD, horse.m_20185_(), horse.m_20186_() + 1.05D, horse.m_20189_(),
                    34, 3.4D, 0.45D, 3.4D, 0.025D);
            level.m_8767_(ParticleTypes.f_123797_, horse.m_20185_(), horse.m_20186_() + 0.9D, horse.m_20189_(),
                    30, 3.8D, 0.35D, 3.8D, 0.06D);
            visual(IronCavalryVisualPacket.Visual.FINISHER_SWEEP, horse.m_20182_(), horse.m_146908_());
        }

        /**
         * Hit effects appear at the centre of the target's box.
         */
        private void struck(LivingEntity target) {
            Vec3 at = target.m_20191_().m_82399_();
            level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.30D, 0.40D, 0.30D, 0.25D);
            level.m_8767_(BRIGHT_GOLD, at.f_82479_, at.f_82480_, at.f_82481_, 5, 0.25D, 0.35D, 0.25D, 0.02D);
        }

        /**
         * Runs only when something was hit. It plays one sound, a second one at 3 or more hits,
         * and sends a HIT packet to players.
         */
        private void confirm(LivingEntity actor, int hits) {
            if (hits <= 0) return;
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12316_, soundSource(actor), 1.3F, 0.62F);
            if (hits >= 3) level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12313_, soundSource(actor), 1.1F, 0.72F);
            if (actor instanceof ServerPlayer player) sync(player, IronCavalryStatePacket.State.HIT);
        }

        /**
         * Every damage path passes this sanctuary check. The executor is the horse for stomps and
         * trample, and the actor for glaive strikes and the sweep.
         */
        private boolean allowsAttack(LivingEntity actor, Entity executor, LivingEntity target) {
            return DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(actor), executor, target).allowed();
        }

        /**
         * Rejects targets more than 2.6 blocks above or below the horse. It then traces from 0.55
         * above the hooves to the target's box centre against block colliders, ignoring fluids,
         * and any block hit blocks the stomp.
         */
        private boolean canGroundStompTarget(LivingEntity target, Vec3 center) {
            if (Math.abs(target.m_20186_() - center.f_82480_) > 2.6D) return false;
            Vec3 start = center.m_82520_(0.0D, 0.55D, 0.0D);
            Vec3 end = target.m_20191_().m_82399_();
            return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, horse)).m_6662_() == HitResult.Type.MISS;
        }

        /** Small forward and sideways lunge of the mount; every third strike rears or hops. */
        private void performMountStrikeStep(Vec3 forward) {
            Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            double lateral = strikeVariant == 0 ? 0.16D : -0.16D;
            // requestStrike has already incremented strikeSequence. So the 1st, 4th and 7th
            // strikes rear for 4 ticks, the 3rd and 6th hop 0.28 when grounded, and the 2nd and
            // 5th only lunge. The step is 0.28 forward and 0.16 to the swing side.
            double lift = horse.m_20096_() && strikeSequence % 3 == 0 ? 0.28D : 0.0D;
            if (strikeSequence % 3 == 1) {
                rearUntil = age + 4;
                horse.m_30665_(true);
                horse.m_247525_();
            }
            // A hop also raises the simulated vertical speed, so updateVerticalPhysics keeps it
            // instead of zeroing it.
            if (lift > 0.0D) verticalSpeed = Math.max(verticalSpeed, lift);
            Vec3 step = forward.m_82490_(0.28D).m_82549_(side.m_82490_(lateral)).m_82520_(0.0D, lift, 0.0D);
            horse.m_6478_(MoverType.SELF, step);
            horse.f_19864_ = true;
        }

        /**
         * External vertical motion is adopted when it exceeds the cast's own by more than 0.02,
         * which keeps launches from other sources. On the ground and not rising, the speed stops.
         * Otherwise gravity applies: from 0, one tick gives -0.0784 and the next about -0.155,
         * with a floor of -1.5.
         */
        private void updateVerticalPhysics() {
            double external = horse.m_20184_().f_82480_;
            if (Math.abs(external) > Math.abs(verticalSpeed) + 0.02D) verticalSpeed = external;
            if (horse.m_20096_() && !(verticalSpeed > 0.0D)) verticalSpeed = 0.0D;
            else {
                verticalSpeed = (verticalSpeed - 0.08D) * 0.98D;
                verticalSpeed = Math.max(verticalSpeed, -1.50D);
            }
        }

        /**
         * Horizontal test around the horse. The target must be within 6.5 blocks and not on top of
         * it, and its dot product with forward must be at least -0.22. That covers the front, both
         * sides and a little behind, about 103 degrees either way of the heading.
         */
        private boolean inGlaiveArc(LivingEntity target, Vec3 forward) {
            Vec3 offset = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            double distance = offset.m_82553_();
            return distance <= GLAIVE_RADIUS && distance > 0.05D
                    && forward.m_82526_(offset.m_82541_()) >= -0.22D;
        }

        /**
         * The box is built around the actor's bounds, so its corners reach past radius.
         * inGlaiveArc and canGroundStompTarget narrow it further.
         */
        private List<LivingEntity> enemies(LivingEntity actor, double radius) {
            AABB area = actor.m_20191_().m_82377_(radius, 4.0D, radius);
            return level.m_6443_(LivingEntity.class, area, target -> canHarm(actor, target));
        }

        /**
         * No re-evaluation happens while a windup is pending. Each update captures a snapshot and
         * tracks how long no enemies and no threats are seen. When the rider is not returning and
         * no commitment is running, it applies IronCavalryTactics.decide.
         */
        private void tickNpcRoute(LivingEntity actor) {
            if (age >= nextTacticalUpdate && strikeAt < 0) {
                // Re-evaluate tactics every few ticks with a little jitter.
                nextTacticalUpdate = age + 5 + actor.m_217043_().m_188503_(2);
                Vec3 forward = forward(horse.m_146908_());
                Predicate<LivingEntity> candidate = target -> canHarm(actor, target);
                tacticalSnapshot = IronCavalryTactics.capture(level, actor, horse, candidate, forward,
                        currentSpeed, blockedTicks);
                if (!tacticalSnapshot.hasEnemies()) {
                    if (tacticalSnapshot.incomingProjectile()
                            || tacticalSnapshot.attackDirection().m_82556_() >= 0.01D) {
                        // Still under threat; do not count toward returning to formation.
                        noEnemyTicks = 0;
                    } else {
                        noEnemyTicks += 5;
                    }
                    // Eight quiet updates, about 40 to 48 ticks, start the return to formation.
                    if (noEnemyTicks >= 40) returningToFormation = true;
                } else {
                    noEnemyTicks = 0;
                    if (returningToFormation && tacticalSnapshot.shouldInterruptReturn()) {
                        returningToFormation = false;
                        waitingAtFormation = false;
                    }
                }
                if (!returningToFormation && age >= actionCommitUntil) {
                    IronCavalryTactics.Decision decision = IronCavalryTactics.decide(tacticalSnapshot);
                    if (decision.routePoint() != null) npcRoutePoint = decision.routePoint();
                    switch (decision.action()) {
                        case SLASH_LEFT, SLASH_RIGHT -> {
                            // An attack decision takes effect only when the glaive is charged. A
                            // started one commits the NPC until 8 ticks after it resolves.
                            if (age >= glaiveReadyAt && requestStrike(actor, decision.strikeVariant()))
                                actionCommitUntil = strikeAt + 8;
                        }
                        case RE_STOMP -> {
                            if (age >= glaiveReadyAt && requestStomp(actor))
                                actionCommitUntil = strikeAt + 8;
                        }
                        // A reroute commits for 14 ticks. It picks an escape route when no route
                        // point came back or the one given is already near the horse.
                        case REROUTE -> {
                            actionCommitUntil = age + 14;
                            if (decision.routePoint() == null
                                    || decision.routePoint().m_82557_(horse.m_20182_()) < 2.0D)
                                chooseEscapeRoute(actor, horse.m_146908_());
                        }
                        case HOLD -> actionCommitUntil = age + 8;
                        default -> { }
                    }
                }
            }
            // While returning, the route point is the formation point, and the horse stops within
            // 4 blocks of it horizontally.
            if (returningToFormation) {
                Vec3 formation = formationPoint(actor);
                if (formation != null) {
                    npcRoutePoint = formation;
                    waitingAtFormation = horizontalDistance(formation, horse.m_20182_()) <= 4.0D;
                }
            } else waitingAtFormation = false;
            // With no route point, the rider aims 10 blocks ahead on its current heading, so the
            // run carries on straight.
            if (npcRoutePoint == null) {
                npcRoutePoint = horse.m_20182_().m_82549_(forward(horse.m_146908_()).m_82490_(10.0D));
            }
            Vec3 direction = horizontal(npcRoutePoint.m_82546_(horse.m_20182_()));
            if (!waitingAtFormation && direction.m_82556_() > 0.01D) desiredYaw = yaw(direction);
        }

        /**
         * Encounter casts return to the throne; riders other than the king use an offset of -4 on
         * x and -1.5 on z from it. Owned riders take a place 4.2 blocks behind their online owner
         * in the same level and 2.4 to one side, with the side fixed by the parity of the actor
         * UUID hash. In every other case, lastActorPosition is used, which lies within 4 blocks,
         * so the rider stops where it is.
         */
        private Vec3 formationPoint(LivingEntity actor) {
            if (encounterId != null) {
                return NewKingEncounterManager.encounter(encounterId).map(encounter ->
                        actor instanceof NewKingBossEntity ? encounter.thronePosition()
                                : encounter.thronePosition().m_82520_(-4.0D, 0.0D, -1.5D)).orElse(lastActorPosition);
            }
            if (ownerId != null) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
                if (owner != null && owner.m_9236_() == level) {
                    Vec3 ownerForward = forward(owner.m_146908_());
                    Vec3 side = new Vec3(-ownerForward.f_82481_, 0.0D, ownerForward.f_82479_);
                    double sideSign = (actorId.hashCode() & 1) == 0 ? 1.0D : -1.0D;
                    return owner.m_20182_().m_82546_(ownerForward.m_82490_(4.2D)).m_82549_(side.m_82490_(sideSign * 2.4D));
                }
            }
            return lastActorPosition;
        }

        /**
         * Probes 32 degrees to each side at 1.35 blocks. If only one side is clear it wins, and if
         * both are clear a coin flip decides. With neither clear, an NPC blocked for more than 12
         * ticks swings 70 degrees instead; players keep their heading.
         */
        private void adjustAroundObstacle(LivingEntity actor, float yaw) {
            float left = yaw - 32.0F;
            float right = yaw + 32.0F;
            boolean leftClear = clearAhead(forward(left), 1.35D);
            boolean rightClear = clearAhead(forward(right), 1.35D);
            if (leftClear || rightClear) {
                desiredYaw = leftClear && rightClear ? (actor.m_217043_().m_188499_() ? left : right)
                        : leftClear ? left : right;
            } else if (!playerControlled && blockedTicks > 12) {
                desiredYaw = yaw + (actor.m_217043_().m_188499_() ? 70.0F : -70.0F);
            }
        }

        /**
         * Tries 70 and then 110 degrees on both sides, starting on a random side, each with a
         * 2.4-block probe. The first clear one sets the heading and a route point 10 blocks out.
         * If none is clear, the route point is cleared and tickNpcRoute later places a new one 10
         * blocks ahead.
         */
        private void chooseEscapeRoute(LivingEntity actor, float yaw) {
            float[] offsets = actor.m_217043_().m_188499_()
                    ? new float[]{70.0F, -70.0F, 110.0F, -110.0F}
                    : new float[]{-70.0F, 70.0F, -110.0F, 110.0F};
            for (float offset : offsets) {
                float candidateYaw = yaw + offset;
                Vec3 direction = forward(candidateYaw);
                if (clearAhead(direction, 2.4D)) {
                    desiredYaw = candidateYaw;
                    npcRoutePoint = horse.m_20182_().m_82549_(direction.m_82490_(10.0D));
                    return;
                }
            }
            npcRoutePoint = null;
        }

        /**
         * Shifts the horse's box by distance along the direction and 0.1 up. If that collides, it
         * retries from 1 up to 5 blocks higher.
         */
        private boolean clearAhead(Vec3 direction, double distance) {
            AABB moved = horse.m_20191_().m_82386_(direction.f_82479_ * distance, 0.1D, direction.f_82481_ * distance);
            if (!hasBlockCollision(moved)) return true;
            // The horse can step up to the skill step height, so a higher free slot still counts as clear.
            for (int step = 1; step <= Mth.m_14143_(SKILL_STEP_HEIGHT); step++) {
                if (!hasBlockCollision(moved.m_82386_(0.0D, step, 0.0D))) return true;
            }
            return false;
        }

        private boolean hasBlockCollision(AABB area) {
            return level.m_186434_(horse, area).iterator().hasNext();
        }

        /**
         * Degrees per tick grow with the gap and saturate at 120 degrees: 6.5 to 11 for players
         * and 4.2 to 7 for NPCs.
         */
        private float turnRate(float turnAngle) {
            float slowed = Mth.m_14036_(turnAngle / 120.0F, 0.0F, 1.0F);
            return playerControlled
                    ? Mth.m_14179_(slowed, 6.5F, 11.0F)
                    : Mth.m_14179_(slowed, 4.2F, 7.0F);
        }

        /**
         * Piecewise speed factor by turn gap: 1.0 up to 28 degrees, down to 0.78 at 75, 0.47 at
         * 125, and 0.38 at 180 and beyond. A 100-degree gap gives 0.625.
         */
        private double turnSpeedMultiplier(float turnAngle) {
            if (turnAngle <= 28.0F) return 1.0D;
            if (turnAngle <= 75.0F) {
                return Mth.m_14139_((turnAngle - 28.0F) / 47.0F, 1.0D, 0.78D);
            }
            if (turnAngle <= 125.0F) {
                return Mth.m_14139_((turnAngle - 75.0F) / 50.0F, 0.78D, 0.47D);
            }
            return Mth.m_14139_(Mth.m_14036_((turnAngle - 125.0F) / 55.0F, 0.0F, 1.0F), 0.47D, 0.38D);
        }

        /**
         * Acceleration is capped at 0.034 per tick for players and 0.024 for NPCs, and slowing at
         * 0.055 for both. From the initial 0.16, a player reaches 0.59 after 13 ticks.
         */
        private double approachSpeed(double current, double target) {
            double change = target - current;
            double limit = change >= 0.0D
                    ? (playerControlled ? 0.034D : 0.024D)
                    : 0.055D;
            return current + Mth.m_14008_(change, -limit, limit);
        }

        /**
         * Eight puffs, one every 1.4 blocks along the actor's facing when the cast starts, in
         * alternating colours.
         */
        private void renderFormationWarning(LivingEntity actor) {
            Vec3 forward = forward(actor.m_146908_());
            for (int step = 1; step <= 8; step++) {
                Vec3 point = horse.m_20182_().m_82549_(forward.m_82490_(step * 1.4D));
                level.m_8767_(step % 2 == 0 ? IRON : DARK_GOLD, point.f_82479_, point.f_82480_ + 0.12D, point.f_82481_,
                        2, 0.12D, 0.02D, 0.12D, 0.0D);
            }
        }

        /**
         * Points from 2.5 to 11.25 blocks ahead, along the player's view or the NPC's desired
         * heading.
         */
        private void renderDirectionWarning(LivingEntity actor) {
            Vec3 direction = playerControlled ? forward(actor.m_146908_()) : forward(desiredYaw);
            for (int step = 2; step <= 9; step++) {
                Vec3 point = horse.m_20182_().m_82549_(direction.m_82490_(step * 1.25D));
                level.m_8767_(step % 3 == 0 ? BRIGHT_GOLD : IRON, point.f_82479_, point.f_82480_ + 0.08D, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        /**
         * Evenly spaced single particles; the opening stomp uses 56 points on a 5.2 radius.
         */
        private void ring(Vec3 center, double radius, int points, DustParticleOptions particle) {
            for (int index = 0; index < points; index++) {
                double angle = 6.2831855F * index / points;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                        center.f_82481_ + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        /**
         * Looked up by UUID on each call, so it yields null once the level no longer finds the
         * rider; callers check for null.
         */
        private LivingEntity actor() {
            Entity entity = level.m_8791_(actorId);
            return entity instanceof LivingEntity living ? living : null;
        }

        private LivingEntity living(UUID id) {
            Entity entity = level.m_8791_(id);
            return entity instanceof LivingEntity living ? living : null;
        }

        /**
         * Marks the cast cleaned before doing anything else, so events fired during the dismount
         * cannot run it twice. With serverStopping true, it skips effects, packets and
         * markFinished, but it still dismounts, restores the rider, releases the encounter slot
         * and removes the horse.
         */
        private void cleanup(boolean serverStopping) {
            cleanup(serverStopping, null);
        }

        private void cleanup(boolean serverStopping, LivingEntity actorHint) {
            if (cleaned) return;
            cleaned = true;
            // The hint is used only when its UUID matches this cast's actor.
            LivingEntity actor = actorHint != null && actorId.equals(actorHint.m_20148_())
                    ? actorHint : actor();
            if (actor != null) {
                if (actor instanceof ServerPlayer player) ActionLockManager.remove(player, ActionLockIds.IRON_CAVALRY);
                CLEANING_ACTORS.add(actorId);
                // Dismounts only if the rider is still on this horse. CLEANING_ACTORS lets onMount
                // allow it, and the entry is removed even if dismounting throws.
                try { if (actor.m_20202_() == horse) actor.m_8127_(); }
                finally { CLEANING_ACTORS.remove(actorId); }
                if (actor instanceof Mob mob) {
                    mob.m_21557_(originalNoAi);
                    mob.m_21561_(false);
                }
                // The warning is reset only if it still shows 4, leaving any other warning set
                // meanwhile in place.
                if (actor instanceof NewKingBossEntity boss && boss.getWarning() == 4) {
                    boss.setWarning(0);
                }
                actor.f_19789_ = 0.0F;
                actor.m_274367_(originalActorStepHeight);
                actor.m_20256_(Vec3.f_82478_);
                actor.f_19864_ = true;
                if (!serverStopping) MountedUltimateLock.markFinished(actor);
                if (!serverStopping) {
                    if (actor instanceof ServerPlayer player) {
                        sync(player, IronCavalryStatePacket.State.END);
                    }
                    visual(IronCavalryVisualPacket.Visual.END, horse.m_20182_(), horse.m_146908_());
                }
            }
            // The encounter's major slot is released even when the rider can no longer be found.
            if (encounterId != null) {
                NewKingEncounterManager.encounter(encounterId).ifPresent(encounter -> encounter.releaseMajor(actorId));
            }
            // This cast's horse is restored and removed whether or not the rider was found.
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                horse.m_274367_(originalHorseStepHeight);
                if (!serverStopping) {
                    level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_,
                            actor == null ? SoundSource.HOSTILE : soundSource(actor), 1.0F, 0.72F);
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.7D, horse.m_20189_(),
                            22, 0.80D, 0.65D, 0.80D, 0.035D);
                    level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            28, 0.90D, 0.70D, 0.90D, 0.02D);
                    level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            16, 0.75D, 0.60D, 0.75D, 0.02D);
                }
                horse.m_146870_();
            }
        }

        private static int cooldownTicks(LivingEntity actor) {
            return actor instanceof ServerPlayer || actor instanceof NewKingBossEntity
                    ? PLAYER_AND_KING_COOLDOWN_TICKS
                    : COMMANDER_COOLDOWN_TICKS;
        }

        private void sync(ServerPlayer player, IronCavalryStatePacket.State state) {
            ModMessages.sendToPlayer(new IronCavalryStatePacket(state), player);
        }

        /**
         * The default seed mixes the actor UUID hash with age, so each packet differs from tick to
         * tick.
         */
        private void visual(IronCavalryVisualPacket.Visual visual, Vec3 position, float yaw) {
            visual(visual, position, yaw, actorId.hashCode() ^ age);
        }

        /**
         * Sent to clients within 192 blocks in this level, carrying both the rider's and the
         * horse's entity ids.
         */
        private void visual(IronCavalryVisualPacket.Visual visual, Vec3 position, float yaw, int seed) {
            ModMessages.sendToAllAround(
                    new IronCavalryVisualPacket(actorEntityId, horse.m_19879_(), visual,
                            position.f_82479_, position.f_82480_, position.f_82481_, yaw, seed),
                    level.m_46472_(), position.f_82479_, position.f_82480_, position.f_82481_, 192.0D);
        }
    }

    /**
     * Unit heading for a yaw in degrees: yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
     */
    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Inverse of forward for a horizontal direction: (0,0,1) gives 0 and (-1,0,0) gives 90. The
     * constant converts radians to degrees.
     */
    private static float yaw(Vec3 direction) {
        return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
    }

    /**
     * Flattened unit vector, or the zero vector for near-zero input, which callers treat as having
     * no direction.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() < 0.0001D ? Vec3.f_82478_ : horizontal.m_82541_();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.f_82479_ - second.f_82479_;
        double z = first.f_82481_ - second.f_82481_;
        return Math.sqrt(x * x + z * z);
    }
}
