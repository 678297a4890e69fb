/*
 * Keeps per-player Superlight bow state on the server and sends its visual packets. A tagged
 * arrow's impact opens a 40-tick teleport window at the hit point and, on an entity hit when no
 * mark resolves, marks that entity for 200 ticks. The server tick counts marks and windows down,
 * clears them when they run out, and resends live marks every eighth tick. Public entry points run
 * arrow volleys, chain strikes that jump between nearby hostile targets with damage falloff, and a
 * timed return teleport with a delayed area volley. All state sits in static maps keyed by player
 * UUID, which are emptied on logout, on server stop or through clearRuntimeData.
 */
package com.example.mymod.Superlight;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightVisualPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SuperlightBowHandler {
    /**
     * Caps the total arrows queued by fireVolley and the number of targets picked by
     * fireImperialVolley.
     */
    private static final int MAX_VOLLEY_ARROWS = 8;
    /**
     * Stored squared so it can be compared directly with squared distances, which gives a 50-block
     * reach.
     */
    private static final double MAX_TARGET_DISTANCE_SQR = 50.0 * 50.0;
    /**
     * Length of the return window, turned into an absolute game-time expiry in ReturnState.
     */
    private static final int RETURN_WINDOW_TICKS = 100;
    /**
     * Ticks a passage point stays open. Each END tick counts it down, and at zero the bow's
     * teleport data is cleared.
     */
    private static final int PASSAGE_WINDOW_TICKS = 40;
    /**
     * Mark lifetime, also used as the upper clamp for the remaining-time field in mark sync
     * packets.
     */
    public static final int MARK_DURATION_TICKS = 200;
    /**
     * Half-width of a box grown around the player's bounding box, so the search area is a cube
     * rather than a sphere.
     */
    private static final double IMPERIAL_VOLLEY_RADIUS = 16.0;

    /**
     * Player UUID to marked entity UUID. setMark, clearMark and the tick loop update it together
     * with markDurations and markProfiles.
     */
    public static final Map<UUID, UUID> markedTargets = new HashMap<>();
    private static final Map<UUID, Integer> teleportTimers = new HashMap<>();
    public static final Map<UUID, Integer> markDurations = new HashMap<>();
    /**
     * Visual profile checked at mark time and reused by every periodic resync of that mark.
     */
    private static final Map<UUID, Integer> markProfiles = new HashMap<>();
    /**
     * At most one pending return per player. It is removed on use, expiry, a new mark, loss of
     * attunement 6, logout or server stop.
     */
    private static final Map<UUID, ReturnState> returnStates = new HashMap<>();

    /**
     * Uses the appearance profile of the stack from player.m_21205_().
     */
    public static void setMark(Player player, LivingEntity target) {
        setMark(player, target, SuperlightAppearanceResolver.visualProfile(player.m_21205_()));
    }

    /**
     * Replaces any existing mark and resets its timer to 200 ticks. An invalid profile falls back
     * to pack(0, 0, 0, 0). Only server players get packets, but the maps are updated for any
     * player.
     */
    public static void setMark(Player player, LivingEntity target,
                               int visualProfile) {
        int stable = SuperlightAppearanceResolver.validProfile(visualProfile)
                ? visualProfile : SuperlightAppearanceResolver.pack(0, 0, 0, 0);
        markedTargets.put(player.m_20148_(), target.m_20148_());
        markDurations.put(player.m_20148_(), MARK_DURATION_TICKS);
        markProfiles.put(player.m_20148_(), stable);
        // A new mark cancels a pending return even for non-server players; only server players are
        // told to clear their type-1 anchor.
        if (returnStates.remove(player.m_20148_()) != null
                && player instanceof ServerPlayer serverPlayer) {
            sendAnchorClear(serverPlayer, 1);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            sendMarkSync(serverPlayer, target, stable, MARK_DURATION_TICKS);
        }
    }

    public static void clearMark(Player player) {
        clearMark(player, 0);
    }

    /**
     * The reason travels as the last field of the kind-1 clear packet. The one-argument overload
     * and a timeout both send 0.
     */
    public static void clearMark(Player player, int reason) {
        markedTargets.remove(player.m_20148_());
        markDurations.remove(player.m_20148_());
        markProfiles.remove(player.m_20148_());
        sendMarkClear(player, reason);
    }

    /**
     * Returns null when there is no mark or the stored UUID does not resolve to a LivingEntity. It
     * does not check whether the target is alive.
     */
    public static LivingEntity getMarkedTarget(Player player) {
        if (!markedTargets.containsKey(player.m_20148_())) return null;
        UUID targetUUID = markedTargets.get(player.m_20148_());
        Level level = player.m_9236_();
        // Non-server branch: scans every entity in the player's box grown by 256 blocks and
        // compares UUIDs, so a target farther away is not found.
        if (level.f_46443_) {
            AABB searchBox = player.m_20191_().m_82400_(256.0);
            for (Entity entity : level.m_45933_(player, searchBox)) {
                if (entity.m_20148_().equals(targetUUID) && entity instanceof LivingEntity livingEntity) {
                    return livingEntity;
                }
            }
            return null;
        } else {
            // The cast holds because this branch is only reached on the server. The lookup covers
            // only the player's current level, so a target in another dimension gives null.
            Entity entity = ((ServerLevel) level).m_8791_(targetUUID);
            return (entity instanceof LivingEntity livingEntity) ? livingEntity : null;
        }
    }

    /**
     * Acts only on arrows owned by a player and tagged mymod:from_superlight_bow, and only on the
     * server.
     */
    @SubscribeEvent
    public static void onArrowHit(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(arrow.m_19749_() instanceof Player player)) return;
        if (!arrow.getPersistentData().m_128471_(
                "mymod:from_superlight_bow")) return;
        if (player.m_9236_().f_46443_) return;

        HitResult result = event.getRayTraceResult();
        // Owned legion members are not hit. SKIP_ENTITY lets the arrow continue, and no window or
        // mark is set.
        if (result instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living
                && LegionRelations.isOwnedLegionMember(player, living)) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }

        // Any other impact, block or entity, opens a passage at the hit location. A timer that is
        // already running restarts at 40 rather than adding up.
        SuperLightBowItem.setCanTeleport(player, result.m_82450_());
        teleportTimers.put(player.m_20148_(), PASSAGE_WINDOW_TICKS);
        if (player instanceof ServerPlayer serverPlayer) {
            sendAnchor(serverPlayer, 0, SuperLightBowItem.landingPoint(result.m_82450_()),
                    PASSAGE_WINDOW_TICKS, arrow.getPersistentData().m_128451_(
                            "mymod:superlight_appearance_profile"));
        }

        if (result.m_6662_() == HitResult.Type.ENTITY) {
            Entity hitEntity = ((EntityHitResult) result).m_82443_();
            // A new mark is set only when getMarkedTarget gives null, which includes an old mark
            // whose entity can no longer be found.
            if (hitEntity instanceof LivingEntity livingEntity && getMarkedTarget(player) == null) {
                // A missing profile tag reads as 0; setMark checks it and falls back to the
                // default profile if it is invalid.
                int profile = arrow.getPersistentData().m_128451_(
                        "mymod:superlight_appearance_profile");
                setMark(player, livingEntity, profile);
            }
        }
        arrow.m_146870_();
    }

    /**
     * Runs once per server tick, in the END phase.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        List<UUID> toRemove = new ArrayList<>();

        // Iterates a copy of the keys and collects expired ids, which are removed in a second
        // pass. A fresh mark at 200 is cleared at the END of its 200th tick.
        for (UUID playerId : new ArrayList<>(markDurations.keySet())) {
            int remaining = markDurations.get(playerId) - 1;
            if (remaining <= 0) {
                toRemove.add(playerId);
            } else {
                markDurations.put(playerId, remaining);
            }
        }

        for (UUID playerId : toRemove) {
            markedTargets.remove(playerId);
            markDurations.remove(playerId);
            markProfiles.remove(playerId);
            // The maps are cleaned even for offline players; only the clear packet needs the
            // player to be online.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            if (player != null) sendMarkClear(player, 0);
        }
        // Runs after expiry removal, so a mark that just ran out is not resent.
        syncMarkEffects(event);

        if (event.phase == TickEvent.Phase.END) {
            if (!teleportTimers.isEmpty()) {
                for (UUID playerId : new ArrayList<>(teleportTimers.keySet())) {
                    // Teleport data is cleared only for online players, but the timer entry is
                    // dropped either way.
                    int remaining = teleportTimers.get(playerId) - 1;
                    if (remaining <= 0) {
                        teleportTimers.remove(playerId);
                        Player player = event.getServer().m_6846_().m_11259_(playerId);
                        if (player != null) SuperLightBowItem.clearTeleportData(player);
                    } else {
                        teleportTimers.put(playerId, remaining);
                    }
                }
            }
            if (!returnStates.isEmpty()) {
                // Return states expire lazily. The strict less-than keeps a state alive through
                // the tick equal to its expiresAt.
                long now = event.getServer().m_129783_().m_46467_();
                returnStates.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
            }
        }
    }

    /**
     * Acts only when the low three bits of the game time are zero. At times 80 and 88 it sends; at
     * 81 through 87 it does nothing.
     */
    private static void syncMarkEffects(TickEvent.ServerTickEvent event) {
        if ((event.getServer().m_129783_().m_46467_() & 7L) != 0L) return;
        for (Map.Entry<UUID, UUID> entry
                : new ArrayList<>(markedTargets.entrySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            Entity entity = player.m_284548_().m_8791_(entry.getValue());
            // Skips marks whose player is offline, whose target is not in the player's level, or
            // whose target fails the m_6084_() check. These marks are left for the timer to
            // expire.
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) continue;
            int profile = markProfiles.getOrDefault(entry.getKey(),
                    SuperlightAppearanceResolver.pack(0, 0, 0, 0));
            sendMarkSync(player, target, profile,
                    markDurations.getOrDefault(entry.getKey(), 0));
        }
    }

    /**
     * Kind-0 packet sent to everyone within 96 blocks of the target. The target position fills
     * both endpoints. The seed mixes the player UUID's low bits with the target id times a fixed
     * constant.
     */
    private static void sendMarkSync(ServerPlayer player, LivingEntity target,
                                     int profile, int remaining) {
        ModMessages.sendToAllAround(new SuperlightVisualPacket(
                0, player.m_20148_(), target.m_19879_(),
                target.m_20182_(), target.m_20182_(), profile,
                player.m_20148_().getLeastSignificantBits()
                        ^ ((long) target.m_19879_() * 0x9E3779B1L),
                Math.max(0, Math.min(MARK_DURATION_TICKS, remaining))),
                player.m_9236_().m_46472_(), target.m_20185_(), target.m_20186_(),
                target.m_20189_(), 96.0);
    }

    /**
     * Does nothing for non-server players. Otherwise sends a kind-1 packet centred on the player,
     * with target id -1, the current game time and the cleanup reason.
     */
    private static void sendMarkClear(Player player, int cleanup) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        ModMessages.sendToAllAround(new SuperlightVisualPacket(
                1, player.m_20148_(), -1,
                player.m_20182_(), player.m_20182_(), 0,
                player.m_9236_().m_46467_(), cleanup),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(),
                player.m_20189_(), 96.0);
    }

    /**
     * Kind-5 shot beam. It starts 0.45 along m_20154_() from m_146892_(), lowered by 0.28, and
     * ends at half the target's m_20206_() height. The last field is 1 for a perfect shot.
     */
    public static void sendShotEffect(ServerPlayer player, LivingEntity target,
                                      boolean perfect, int visualProfile) {
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45))
                .m_82492_(0.0, 0.28, 0.0);
        Vec3 end = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        SuperlightVisualPacket packet = new SuperlightVisualPacket(
                5, player.m_20148_(), target.m_19879_(),
                start, end, visualProfile,
                player.m_9236_().m_46467_() * 31L + target.m_19879_(),
                perfect ? 1 : 0);
        ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 128.0);
        // Viewers near a far target would be outside the 128-block radius. Past 96 blocks (squared
        // 9216; a 100-block shot gives 10000) the packet is sent again within 64 of the end.
        // Players near both points can receive it twice.
        if (end.m_82557_(player.m_20182_()) > 96.0 * 96.0) {
            ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(),
                    end.f_82479_, end.f_82480_, end.f_82481_, 64.0);
        }
    }

    /**
     * Sent only to the owning player. The duration goes in the long field and the type in the last
     * field; callers use type 0 for passage points and 1 for return points.
     */
    private static void sendAnchor(ServerPlayer player, int type, Vec3 position,
                                   int duration, int profile) {
        int stable = SuperlightAppearanceResolver.validProfile(profile)
                ? profile : SuperlightAppearanceResolver.pack(0, 0, 0, 0);
        ModMessages.sendToPlayer(new SuperlightVisualPacket(
                6, player.m_20148_(), -1, position,
                position, stable, duration, type), player);
    }

    /**
     * Kind-7 packet to the owner alone, removing the anchor of the given type.
     */
    private static void sendAnchorClear(ServerPlayer player, int type) {
        ModMessages.sendToPlayer(new SuperlightVisualPacket(
                7, player.m_20148_(), -1,
                player.m_20182_(), player.m_20182_(), 0, 0L, type), player);
    }

    /**
     * Needs the Superlight item in m_21205_(). Damage is 5, plus the attunement bonus, plus 0.5
     * per Power-style enchantment level. With attunements 3 and 5 and level 3 that gives 5 + 2 +
     * 1.5 = 8.5.
     */
    public static void fireVolley(ServerPlayer player, Map<Integer, Integer> targetCounts) {
        Level level = player.m_9236_();
        if (!player.m_21205_().m_150930_(MyMod.SUPER_LIGHT.get())) return;

        float lightArrowFlatDamage = 5.0f + attunementDamageBonus(player);
        ItemStack bowStack = player.m_21205_();
        if (bowStack.m_41720_() != MyMod.SUPER_LIGHT.get()) bowStack = player.m_21206_();
        if (bowStack.m_41720_() == MyMod.SUPER_LIGHT.get()) {
            int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
            if (powerLevel > 0) lightArrowFlatDamage += powerLevel * 0.5f;
        }
        final float finalDamage = lightArrowFlatDamage;
        final float speedMultiplier = SuperLightBowItem.projectileSpeedMultiplier(player);
        final int visualProfile = SuperlightAppearanceResolver.visualProfile(bowStack);

        List<LivingEntity> launchQueue = new ArrayList<>();
        int totalArrowsToFire = 0;
        // Keys are entity ids and values are arrow counts, read in the map's iteration order. An
        // entry below 1 or above the remaining budget is skipped whole, not trimmed. With counts 5
        // then 4, the 4 is dropped because only 3 remain, but a later 3 still fits.
        for (Map.Entry<Integer, Integer> entry : targetCounts.entrySet()) {
            int count = entry.getValue();
            if (count < 1 || count > (MAX_VOLLEY_ARROWS - totalArrowsToFire)) continue;
            Entity entity = level.m_6815_(entry.getKey());
            if (!isValidVolleyTarget(player, entity)) continue;
            for (int i = 0; i < count; i++) launchQueue.add((LivingEntity) entity);
            totalArrowsToFire += count;
        }

        // Arrow i is scheduled with delay argument i. The player and target are checked again when
        // it fires, and the sound pitch rises by 0.1 per arrow.
        for (int i = 0; i < launchQueue.size(); i++) {
            final LivingEntity target = launchQueue.get(i);
            final int delay = i;
            DelayedTaskScheduler.schedulePlayerTask(player, i, () -> {
                if (player.m_6084_() && isValidVolleyTarget(player, target)) {
                    spawnSingleLightArrow(player, target, level, finalDamage,
                            speedMultiplier, false, 0.0f, 0, false, visualProfile);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11687_,
                            SoundSource.PLAYERS, 0.5f, 1.2f + (delay * 0.1f));
                }
            });
        }
    }

    /**
     * False for null or non-living entities, for entities CombatTargetingService refuses, for
     * anything beyond 50 blocks, and for anything failing player.m_142582_.
     */
    private static boolean isValidVolleyTarget(ServerPlayer player, Entity entity) {
        return entity instanceof LivingEntity living
                && CombatTargetingService.canHarm(player, living)
                && living.m_20280_(player) <= MAX_TARGET_DISTANCE_SQR
                && player.m_142582_(living);
    }

    /**
     * Drops all five maps' entries for the player without sending clear packets or touching
     * SuperLightBowItem's teleport data.
     */
    public static void clearRuntimeData(java.util.UUID playerId) {
        markedTargets.remove(playerId);
        teleportTimers.remove(playerId);
        markDurations.remove(playerId);
        markProfiles.remove(playerId);
        returnStates.remove(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the bow's teleport data while the player object is still available, then drops
        // the map entries.
        SuperLightBowItem.clearTeleportData(event.getEntity());
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears teleport data for players still listed, then empties every static map, so no
        // state carries over into a later server in the same JVM.
        event.getServer().m_6846_().m_11314_()
                .forEach(SuperLightBowItem::clearTeleportData);
        markedTargets.clear();
        teleportTimers.clear();
        markDurations.clear();
        markProfiles.clear();
        returnStates.clear();
    }

    /**
     * Spawns a homing LightArrowEntity. It starts within ±0.4 of the player on the x axis only, at
     * half the player's height ±0.25. Chain settings apply only when triggerChain is set.
     */
    private static void spawnSingleLightArrow(ServerPlayer player,
                                              LivingEntity target, Level level,
                                              float damage, float speedMultiplier,
                                              boolean triggerChain, float chainDamage,
                                              int chainPunch, boolean chainNoFalloff,
                                              int visualProfile) {
        LightArrowEntity lightArrow =
                new LightArrowEntity(ModEntityTypes.LIGHT_ARROW.get(), level);
        double spawnOffsetHorizontal =
                (player.m_217043_().m_188500_() - 0.5) * 0.8;
        double spawnOffsetVertical = player.m_20206_() / 2.0f
                + (player.m_217043_().m_188500_() - 0.5) * 0.5;
        lightArrow.m_6034_(player.m_20185_() + spawnOffsetHorizontal,
                player.m_20186_() + spawnOffsetVertical, player.m_20189_());
        lightArrow.m_5602_(player);
        lightArrow.setTarget(target);
        lightArrow.setDamage(damage);
        lightArrow.setSpeedMultiplier(speedMultiplier);
        lightArrow.setAppearanceProfile(visualProfile);
        if (triggerChain) {
            lightArrow.configureDelayedChain(chainDamage, chainPunch, chainNoFalloff);
        }
        level.m_7967_(lightArrow);
    }

    /**
     * Base 7 plus the attunement bonus. An enchantment level above zero adds 0.5 per level plus
     * 0.5, so level 5 with no bonus gives 7 + 3 = 10.
     */
    public static float superlightDamage(Player player, ItemStack bowStack) {
        float damage = 7.0F + attunementDamageBonus(player);
        int power = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
        if (power > 0) {
            damage += power * 0.5F + 0.5F;
        }
        return damage;
    }

    /**
     * Refuses client-side calls, a target failing m_6084_(), and owned legion members. The
     * enchantment level read into punch sets knockback strength.
     */
    public static void performChainAttack(Player player, LivingEntity initialTarget,
                                          float initialDamage, ItemStack bowStack,
                                          boolean noFalloff) {
        if (player.m_9236_().f_46443_
                || !initialTarget.m_6084_()
                || LegionRelations.isOwnedLegionMember(player, initialTarget)) {
            return;
        }
        int punch = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bowStack);
        performChainAttack(player, initialTarget, initialDamage, punch, noFalloff,
                SuperlightAppearanceResolver.visualProfile(bowStack));
    }

    /**
     * Hits the initial target, then makes up to four jumps, so at most five entities are struck.
     * Each jump goes to the unhit chain-eligible entity nearest the previous target, within its
     * box grown by 4.
     */
    private static void performChainAttack(Player player, LivingEntity initialTarget,
                                           float initialDamage, int punch,
                                           boolean noFalloff, int visualProfile) {
        if (player instanceof ServerPlayer serverPlayer) {
            TrainingGroundManager.recordCast(serverPlayer, "superlight.chain");
        }
        List<LivingEntity> hitList = new ArrayList<>();
        hitList.add(initialTarget);
        float currentDamage = initialDamage;

        // The first hit counts the player as executor for the sanctuary rules; later hits count
        // the previous target.
        if (!dealDamageAndEffects(player, player, initialTarget, currentDamage, punch)) return;
        LivingEntity current = initialTarget;

        for (int i = 0; i < 4; i++) {
            LivingEntity previous = current;
            AABB searchBox = current.m_20191_().m_82400_(4.0);
            LivingEntity next = player.m_9236_().m_6443_(LivingEntity.class, searchBox,
                            e -> isChainTarget(player, e) && !hitList.contains(e))
                    .stream()
                    .min(Comparator.comparingDouble(e
                            -> e.m_20280_(previous)))
                    .orElse(null);
            // The chain stops at the first step with no candidate, a sanctuary refusal or a
            // rejected hit. It does not skip ahead.
            if (next == null) break;
            if (!DoriaSanctuaryRules.checkEntities(player, previous, next).allowed()) break;
            Vec3 from = previous.m_20182_().m_82520_(0.0,
                    previous.m_20206_() * 0.5, 0.0);
            Vec3 to = next.m_20182_().m_82520_(0.0,
                    next.m_20206_() * 0.5, 0.0);
            // Kind-2 beam from the previous target's mid-height to the next one's, sent within 64
            // blocks of the previous target. The last field is the jump index.
            ModMessages.sendToAllAround(new SuperlightVisualPacket(
                    2, player.m_20148_(),
                    next.m_19879_(), from, to, visualProfile,
                    player.m_9236_().m_46467_() * 7L + i * 31L + next.m_19879_(), i),
                    player.m_9236_().m_46472_(), previous.m_20185_(),
                    previous.m_20186_(), previous.m_20189_(), 64.0);

            // Falloff is applied before each jump's hit. Starting at 10, the jumps deal 7, 4.9,
            // 3.43 and 2.401.
            if (!noFalloff) currentDamage *= 0.7F;
            if (!dealDamageAndEffects(player, previous, next, currentDamage, punch)) break;
            // A target joins hitList only after a successful hit, so the contains check prevents
            // revisiting it.
            hitList.add(next);
            current = next;
        }
    }

    /**
     * Returns false if the sanctuary rules forbid the pair or the hurt call is rejected. The
     * caller then ends the chain.
     */
    private static boolean dealDamageAndEffects(Player player, Entity executor,
                                                LivingEntity target, float damage,
                                                int punch) {
        if (!DoriaSanctuaryRules.checkEntities(player, executor, target).allowed()) {
            return false;
        }
        boolean hurt;
        if (player instanceof ServerPlayer serverPlayer) {
            // The training scope tags this damage as superlight.chain, and try-with-resources
            // closes it even if the hurt call throws.
            try (TrainingDamageContext.Scope ignored
                         = TrainingDamageContext.push(serverPlayer, "superlight.chain")) {
                hurt = target.m_6469_(
                        player.m_269291_().m_269418_(null, player), damage);
            }
        } else {
            hurt = target.m_6469_(player.m_269291_().m_269418_(null, player), damage);
        }
        if (!hurt) return false;
        // The player position minus the target position is normalised and scaled by -punch * 0.6,
        // which pushes the target away from the player. Punch 2 gives a horizontal strength of
        // 1.2, plus a fixed vertical 0.1.
        if (punch > 0) {
            Vec3 kb = player.m_20182_().m_82546_(target.m_20182_()).m_82541_()
                    .m_82490_(-punch * 0.6);
            target.m_5997_(kb.f_82479_, 0.1, kb.f_82481_);
        }
        player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.7f, 1.8f);
        return true;
    }

    /**
     * Excludes entities failing m_6084_(), the player itself and owned legion members. Non-player
     * targets qualify only as Enemy or EnderDragon.
     */
    private static boolean isChainTarget(Player player, LivingEntity target) {
        if (!target.m_6084_() || target == player
                || LegionRelations.isOwnedLegionMember(player, target)) {
            return false;
        }
        if (target instanceof Player otherPlayer) {
            // 다른 플레이어는 서버 PvP가 켜져 있고 공격이 허용될 때만 대상이 된다.
            return player instanceof ServerPlayer serverPlayer
                    && (serverPlayer.m_20194_() != null
                    && serverPlayer.m_20194_().m_129799_()
                    && serverPlayer.m_7099_(otherPlayer));
        }
        return target instanceof Enemy || target instanceof EnderDragon;
    }

    /**
     * Needs attunement 6. Stores the return point, rotation, dimension and an expiry 100 ticks
     * ahead, shows a message with the overlay flag set, and sends a type-1 anchor.
     */
    public static void activateTeleportAttunements(ServerPlayer player,
                                                   ItemStack bowStack,
                                                   Vec3 returnWorld) {
        if (!SuperLightBowItem.hasAttunement(player, 6)) return;
        long expiry = player.m_9236_().m_46467_() + RETURN_WINDOW_TICKS;
        int visualProfile = SuperlightAppearanceResolver.visualProfile(bowStack);
        returnStates.put(player.m_20148_(), new ReturnState(player.m_9236_().m_46472_(),
                returnWorld, player.m_146908_(), player.m_146909_(), expiry,
                visualProfile));
        player.m_5661_(Component.m_237115_(
                "message.fantasyweapons.superlight.return_ready"), true);
        sendAnchor(player, 1, returnWorld, RETURN_WINDOW_TICKS, visualProfile);

        // 지연 발사에는 지금 시점의 활을 복사해서 쓴다.
        MinecraftServer server = player.m_20194_();
        // Without a server the return state is still stored, but no volley is scheduled.
        if (server == null) return;
        UUID playerId = player.m_20148_();
        ResourceKey<Level> dimension = player.m_9236_().m_46472_();
        ItemStack capturedBow = bowStack.m_41777_();
        // The task looks the caster up again by UUID after 5 ticks. It fires only if the caster is
        // online, passes m_6084_(), is in the same dimension and still has attunement 6.
        DelayedTaskScheduler.schedulePlayerTask(player, 5L, () -> {
            ServerPlayer caster = server.m_6846_().m_11259_(playerId);
            if (caster == null || !caster.m_6084_()
                    || !caster.m_9236_().m_46472_().equals(dimension)
                    || !SuperLightBowItem.hasAttunement(caster, 6)) return;
            fireImperialVolley(caster, capturedBow);
        });
    }

    /**
     * Picks up to 8 chain-eligible targets nearest the player inside the 16-block box. Each arrow
     * carries a delayed chain using superlightDamage, the punch level, and no falloff when
     * attunement 1 is present.
     */
    private static void fireImperialVolley(ServerPlayer player, ItemStack bowStack) {
        List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(IMPERIAL_VOLLEY_RADIUS),
                        candidate -> isChainTarget(player, candidate))
                .stream().sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(MAX_VOLLEY_ARROWS).toList();
        if (targets.isEmpty()) return;

        // Same arrow damage formula as fireVolley: 5 plus the bonus plus 0.5 per level.
        float arrowDamage = 5.0F + attunementDamageBonus(player);
        int power = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bowStack);
        if (power > 0) arrowDamage += power * 0.5F;
        float chainDamage = superlightDamage(player, bowStack);
        int chainPunch = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bowStack);
        boolean chainNoFalloff
                = SuperLightBowItem.hasAttunement(player, 1);
        float speedMultiplier = SuperLightBowItem.projectileSpeedMultiplier(player);
        int visualProfile = SuperlightAppearanceResolver.visualProfile(bowStack);
        for (LivingEntity target : targets) {
            // Targets refused by the sanctuary rules get no arrow, but the sound below still plays
            // once if any target was found.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            spawnSingleLightArrow(player, target, player.m_9236_(), arrowDamage,
                    speedMultiplier, true, chainDamage, chainPunch,
                    chainNoFalloff, visualProfile);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /**
     * Keeps only UUIDs and the target's dimension, so no entity reference is held through the
     * 10-tick delay.
     */
    public static void scheduleDelayedChain(ServerPlayer owner, LivingEntity target,
                                             float damage, int punch,
                                             boolean noFalloff,
                                             int visualProfile) {
        MinecraftServer server = owner.m_20194_();
        if (server == null) return;
        UUID ownerId = owner.m_20148_();
        UUID targetId = target.m_20148_();
        ResourceKey<Level> dimension = target.m_9236_().m_46472_();
        DelayedTaskScheduler.schedulePlayerTask(owner, 10L, () -> {
            ServerPlayer realOwner = server.m_6846_().m_11259_(ownerId);
            ServerLevel level = server.m_129880_(dimension);
            // The owner must be online and standing in the same level object as the target's
            // original dimension.
            if (realOwner == null || level == null
                    || realOwner.m_9236_() != level) return;
            Entity raw = level.m_8791_(targetId);
            if (!(raw instanceof LivingEntity living) || !living.m_6084_()) return;
            // Calls the private overload, so the public overload's client, alive and legion checks
            // are not repeated here. The target's alive check above and isChainTarget on later
            // jumps still apply.
            performChainAttack(realOwner, living, damage, punch, noFalloff,
                    visualProfile);
        });
    }

    /**
     * The state is removed first, so a call that fails any check still uses it up. A mark that
     * still resolves blocks the return.
     */
    public static boolean tryReturn(ServerPlayer player) {
        ReturnState state = returnStates.remove(player.m_20148_());
        if (state == null || !SuperLightBowItem.hasAttunement(player, 6)
                || state.expiresAt() < player.m_9236_().m_46467_()
                || !player.m_9236_().m_46472_().equals(state.dimension())
                || getMarkedTarget(player) != null) return false;

        Vec3 from = player.m_20182_();
        // Teleports to the stored point and restores the stored yaw and pitch. It then sends a
        // kind-3 effect with kind 1 and plays a sound at the arrival point.
        player.m_6021_(state.position().f_82479_, state.position().f_82480_,
                state.position().f_82481_);
        player.m_146922_(state.yaw());
        player.m_146926_(state.pitch());
        sendTeleportEffect(player, from, state.position(), state.visualProfile(), 1);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0F, 1.35F);
        return true;
    }

    /**
     * Kind-3 packet sent within 96 blocks of the destination, and also within 64 of the origin
     * when the two are more than 96 blocks apart.
     */
    public static void sendTeleportEffect(ServerPlayer player, Vec3 from, Vec3 to,
                                          int visualProfile, int kind) {
        SuperlightVisualPacket packet = new SuperlightVisualPacket(
                3, player.m_20148_(), -1, from,
                to, visualProfile, player.m_9236_().m_46467_(), kind);
        ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(),
                to.f_82479_, to.f_82480_, to.f_82481_, 96.0);
        if (from.m_82557_(to) > 96.0 * 96.0) {
            ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(),
                    from.f_82479_, from.f_82480_, from.f_82481_, 64.0);
        }
    }

    /**
     * Drops a pending return and clears its type-1 anchor only when attunement 6 is gone and a
     * state existed.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (!SuperLightBowItem.hasAttunement(player, 6)
                && returnStates.remove(player.m_20148_()) != null) {
            sendAnchorClear(player, 1);
        }
    }

    /**
     * Gives 0, 1 or 2: one point each for attunements 3 and 5.
     */
    private static float attunementDamageBonus(Player player) {
        float bonus = 0.0F;
        if (SuperLightBowItem.hasAttunement(player, 3)) bonus += 1.0F;
        if (SuperLightBowItem.hasAttunement(player, 5)) bonus += 1.0F;
        return bonus;
    }

    /**
     * expiresAt is an absolute game time, compared with the current game time in tryReturn and in
     * the tick loop.
     */
    private record ReturnState(ResourceKey<Level> dimension, Vec3 position,
                               float yaw, float pitch, long expiresAt,
                               int visualProfile) {}
}
