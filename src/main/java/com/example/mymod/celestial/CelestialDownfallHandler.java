/*
 * Tracks a single marked target per player for the Celestial Downfall bow and applies the bow's
 * damage effects through Forge events. A hit from a projectile carrying the bow's persistent flag
 * marks the victim through setMark, which records the mark in two shared static maps, starts a
 * 200-tick countdown driven by onServerTick, and sends visual and HUD packets. While a mark holds,
 * onMarkedTargetHurt raises the damage the victim takes. The bow asks getMarkedTarget for the
 * target before calling executeObliteration to spawn a CelestialArrowEntity. Marks end on expiry,
 * on the target's death, on the owner's logout or dimension change, or when a server lookup fails,
 * and server stop wipes them all.
 */
package com.example.mymod.celestial;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.CelestialDownfallHudStatePacket;
import com.example.mymod.networking.CelestialMarkVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class CelestialDownfallHandler {

    // Map<玩家UUID, 目标UUID>
    private static final Map<UUID, UUID> markedTargets = new HashMap<>();
    // 用于记录剩余标记时间
    private static final Map<UUID, Integer> markDurations = new HashMap<>();

    @SubscribeEvent
    public static void onEntityAttackedByArrow(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity sourceEntity = source.m_7639_();
        Entity projectile = source.m_7640_();

        if (!source.m_269014_()) {
            return;
        }

        // Only hits whose causing entity is a Player and whose direct entity is a flagged
        // Projectile can place a mark.
        if (sourceEntity instanceof Player player && projectile instanceof Projectile) {
            if (projectile.getPersistentData().m_128471_("mymod:from_celestial_downfall")) {
                LivingEntity target = event.getEntity();
                // Hits on the shooter's own legion members are cancelled outright.
                if (LegionRelations.isOwnedLegionMember(player, target)) {
                    event.setCanceled(true);
                    return;
                }
                // A mark is set only when the player has none, so later hits neither move it to a
                // new target nor restart its 200 ticks.
                if (!markedTargets.containsKey(player.m_20148_())) {
                    setMark(player, target);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onBlackArrowImpact(ProjectileImpactEvent event) {
        if (event.getProjectile().getPersistentData().m_128471_("mymod:from_celestial_downfall")) {
            // A flagged arrow hitting a living member of its owner's legion gets SKIP_ENTITY and
            // passes through instead of striking.
            if (event.getRayTraceResult() instanceof EntityHitResult entityHit
                    && event.getProjectile().m_19749_() instanceof Player player
                    && entityHit.m_82443_() instanceof LivingEntity living
                    && LegionRelations.isOwnedLegionMember(player, living)) {
                event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                return;
            }
            // Any other impact of a flagged projectile, whether on an entity or a block, calls
            // m_146870_ on it when m_5776_ is false on its level.
            if (!event.getProjectile().m_9236_().m_5776_()) {
                event.getProjectile().m_146870_();
            }
        }
    }

    /**
     * Ten entity types that count as flying for the attunement-1 bonus, alongside anything
     * TrainingTargetRules.isFlying accepts.
     */
    private static final Set<EntityType<?>> FLYING_TARGETS = Set.of(
            EntityType.f_217014_,
            EntityType.f_20549_,
            EntityType.f_20508_,
            EntityType.f_20550_,
            EntityType.f_20551_,
            EntityType.f_20453_,
            EntityType.f_20509_,
            EntityType.f_20491_,
            EntityType.f_20565_,
            EntityType.f_20496_
    );

    @SubscribeEvent
    public static void onBlackArrowDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity projectile = source.m_7640_();
        // Runs for any flagged projectile whoever shot it; only the flying bonus needs a Player
        // owner.
        if (projectile != null && projectile.getPersistentData().m_128471_("mymod:from_celestial_downfall")) {
            LivingEntity target = event.getEntity();
            EntityType<?> type = target.m_6095_();

            if (source.m_7639_() instanceof Player player) {
                if (CelestialDownfallBowItem.hasAttunement(player, 1)
                        && (FLYING_TARGETS.contains(type) || TrainingTargetRules.isFlying(target))) {
                    float original = event.getAmount();
                    event.setAmount(original * 1.25f);
                }
            }
            // f_20565_ is also in FLYING_TARGETS, so an attuned hit on it stacks both bonuses:
            // 1.25 × 1.5 = 1.875 times the original amount.
            if (type == EntityType.f_20565_) {
                float amount = event.getAmount();
                event.setAmount(amount * 1.5f);
            }
        }
    }

    /**
     * Computes obliteration damage and spawns a CelestialArrowEntity set up against the target. It
     * does nothing for an owned legion member.
     */
    public static void executeObliteration(Player player, LivingEntity target, ItemStack bowStack) {
        if (LegionRelations.isOwnedLegionMember(player, target)) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            TrainingGroundManager.recordCast(
                    serverPlayer,
                    "celestial_downfall.obliteration");
        }

        Level level = player.m_9236_();

        // Worked example: a base of 10 plus enchantment f_44988_ at level 2 adds 1.5 for 11.5, and
        // an attuned flying target raises that to 14.375.
        float damage = 10.0f;

        int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bowStack);
        if (powerLevel > 0) {
            damage += (powerLevel * 0.5f + 0.5f);
        }

        EntityType<?> type = target.m_6095_();
        if (CelestialDownfallBowItem.hasAttunement(player, 1)
                && (FLYING_TARGETS.contains(type) || TrainingTargetRules.isFlying(target))) {
            damage *= 1.25f;
        }
        if (type == EntityType.f_20565_) {
            damage *= 1.5f;
        }

        boolean firstRing = CelestialDownfallBowItem.hasAttunement(player, 6);
        // Share of the damage passed on as true damage: 0.15 with attunement 6, otherwise 0.08.
        float trueDamageRatio = firstRing ? 0.15f : 0.08f;

        CelestialArrowEntity arrow = new CelestialArrowEntity(ModEntityTypes.CELESTIAL_ARROW.get(), level);
        // The arrow starts at the player's x and z, 0.1 below the height m_20188_ returns, and
        // m_5602_ sets the player on it.
        arrow.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        arrow.m_5602_(player);

        // The last argument is the bow's instance id, the same value findOwnedStack matches on.
        arrow.setup(target, damage, trueDamageRatio,
                CelestialDownfallBowItem.hasAttunement(player, 4),
                firstRing,
                CelestialDownfallBowItem.ensureInstanceId(bowStack));

        level.m_7967_(arrow);
    }

    @SubscribeEvent
    public static void onMarkedTargetHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Every hurt event on a server level, whatever its source, starts from the training-ground
        // vulnerability for the victim, even when no marks exist.
        float increase = TrainingGroundManager.configuredLogosVulnerability(victim);
        if (markedTargets.isEmpty()) {
            if (increase > 0.0F) {
                event.setAmount(event.getAmount() * (1.0f + increase));
            }
            return;
        }
        // Each online player marking the victim offers 0.25, plus 0.25 for each of attunement
        // levels 3 and 5, and offline owners are skipped. The largest of these and the base is
        // used, not their sum: an owner with both levels gives 0.75, turning 20 damage into 35.
        for (Map.Entry<UUID, UUID> entry : markedTargets.entrySet()) {
            if (entry.getValue().equals(victim.m_20148_())) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(entry.getKey());
                if (owner == null) {
                    continue;
                }

                float extra = 0.25f;
                if (CelestialDownfallBowItem.hasAttunement(owner, 3)) {
                    extra += 0.25f;
                }
                if (CelestialDownfallBowItem.hasAttunement(owner, 5)) {
                    extra += 0.25f;
                }
                increase = Math.max(increase, extra);
            }
        }
        if (increase > 0.0F) {
            event.setAmount(event.getAmount() * (1.0f + increase));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting runs once per tick at the END phase and is skipped while no marks exist.
        if (event.phase != TickEvent.Phase.END || markedTargets.isEmpty()) {
            return;
        }

        // Iterates over a copy of the keys because clearMarkByPlayerId removes entries. Starting
        // from 200, the value reaches 0 on the 200th tick and the mark is cleared.
        for (UUID playerId : new ArrayList<>(markDurations.keySet())) {
            int duration = markDurations.get(playerId) - 1;
            if (duration <= 0) {
                clearMarkByPlayerId(playerId);
            } else {
                markDurations.put(playerId, duration);
            }
        }
    }

    public static void setMark(Player player, LivingEntity target) {
        if (LegionRelations.isOwnedLegionMember(player, target)) {
            return;
        }
        // put returns the player's earlier target, which is used below to drop its visual. The
        // duration resets to 200 on every call.
        UUID previousTarget = markedTargets.put(player.m_20148_(), target.m_20148_());
        markDurations.put(player.m_20148_(), 200);

        // The old visual is cleared only if the target changed and no other player still marks the
        // old entity.
        if (previousTarget != null
                && !previousTarget.equals(target.m_20148_())
                && !markedTargets.containsValue(previousTarget)) {
            clearVisual(previousTarget);
        }

        // Packets go out only when m_5776_ is false on the target's level. The visual goes to
        // entities tracking the target and directly to the marking player, and the HUD state goes
        // only to that player, all with the same 200 ticks.
        if (!target.m_9236_().m_5776_()) {
            CelestialMarkVisualPacket visualPacket =
                    new CelestialMarkVisualPacket(target.m_19879_(), target.m_20148_(), 200);
            ModMessages.sendToTrackingEntity(
                    visualPacket,
                    target
            );
            if (player instanceof ServerPlayer serverPlayer) {
                ModMessages.sendToPlayer(visualPacket, serverPlayer);
                ModMessages.sendToPlayer(
                        new CelestialDownfallHudStatePacket(target.m_19879_(), target.m_20148_(), 200),
                        serverPlayer);
            }
        }
    }

    private static void clearMarkByPlayerId(UUID playerId) {
        // Works for a player with no mark: the removes return null and no visual is cleared,
        // though the HUD clear is still sent.
        UUID targetId = markedTargets.remove(playerId);
        markDurations.remove(playerId);
        sendOwnerHudClear(playerId);
        if (targetId != null && !markedTargets.containsValue(targetId)) {
            clearVisual(targetId);
        }
    }

    /**
     * Sends the owner's HUD a state with -1 and 0 where setMark sends the entity id and tick
     * count. Nothing is sent when there is no server or the player is not online.
     */
    private static void sendOwnerHudClear(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            ModMessages.sendToPlayer(
                    new CelestialDownfallHudStatePacket(-1, new UUID(0L, 0L), 0),
                    player);
        }
    }

    /**
     * Looks up the target by UUID in each level of m_129785_ and sends a 0-tick visual to those
     * tracking the first match. If the target is loaded in no level, no packet goes out.
     */
    private static void clearVisual(UUID targetId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity target = level.m_8791_(targetId);
            if (target != null) {
                ModMessages.sendToTrackingEntity(
                        new CelestialMarkVisualPacket(target.m_19879_(), targetId, 0),
                        target
                );
                return;
            }
        }
    }

    /**
     * Lets a player who starts tracking an entity see an existing mark, using the longest
     * remaining duration among all marks on it: marks with 50 and 120 ticks left send 120.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        UUID targetId = event.getTarget().m_20148_();
        int remaining = 0;
        for (Map.Entry<UUID, UUID> entry : markedTargets.entrySet()) {
            if (entry.getValue().equals(targetId)) {
                remaining = Math.max(remaining, markDurations.getOrDefault(entry.getKey(), 0));
            }
        }
        if (remaining > 0) {
            ModMessages.sendToPlayer(
                    new CelestialMarkVisualPacket(event.getTarget().m_19879_(), targetId, remaining),
                    player);
        }
    }

    @SubscribeEvent
    public static void onMarkedTargetDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        UUID deadId = dead.m_20148_();
        // Every player marking the dead entity loses that mark. The loop walks a copy because
        // clearing removes keys.
        for (UUID playerId : new ArrayList<>(markedTargets.keySet())) {
            if (markedTargets.get(playerId).equals(deadId)) {
                clearMarkByPlayerId(playerId);
            }
        }
    }

    /**
     * Returns the marked living entity or null. The m_5776_ branch searches entities within 256 of
     * the player's box and returns null without clearing when none matches. The server branch
     * resolves the UUID through the ServerLevel and clears the mark when the entity is missing
     * there, is not a LivingEntity, or is now an owned legion member.
     */
    public static LivingEntity getMarkedTarget(Player player) {
        UUID targetUUID = markedTargets.get(player.m_20148_());
        if (targetUUID == null) return null;

        Level level = player.m_9236_();
        if (level.m_5776_()) {
            for (Entity e : level.m_45933_(player, player.m_20191_().m_82400_(256.0))) {
                if (e.m_20148_().equals(targetUUID) && e instanceof LivingEntity livingTarget) {
                    if (LegionRelations.isOwnedLegionMember(player, livingTarget)) {
                        clearMarkByPlayerId(player.m_20148_());
                        return null;
                    }
                    return livingTarget;
                }
            }
            return null;
        }
        Entity e = ((ServerLevel) level).m_8791_(targetUUID);
        if (e instanceof LivingEntity livingTarget && !LegionRelations.isOwnedLegionMember(player, livingTarget)) {
            return livingTarget;
        }
        clearMarkByPlayerId(player.m_20148_());
        return null;
    }

    /**
     * Clears only the mark this player owns; marks other players hold on this player stay until
     * they expire or the player dies.
     */
    public static void clearRuntimeData(UUID playerId) {
        clearMarkByPlayerId(playerId);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        markedTargets.clear();
        markDurations.clear();
    }
}
