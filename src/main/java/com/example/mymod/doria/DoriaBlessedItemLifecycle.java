/*
 * Reacts to Forge events around blessed relic items. It reconciles sources on pickup and on
 * equipment change, keeps canonical relic drops from expiring, and checks tracked blessed drops on
 * every level tick. Two static maps hold state for the server's lifetime: item entity ids tracked
 * per dimension, and, for each blessed item id, the single item entity allowed to carry that
 * blessing. Joins add entries, while leaves and the tick sweep remove them. Server stop clears
 * both maps along with DoriaRelicService's runtime state.
 */
package com.example.mymod.doria;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaBlessedItemLifecycle {
    /**
     * Entity ids of blessed canonical drops, grouped by dimension. A set that the sweep empties is
     * removed from the map.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED_DROPS = new HashMap<>();
    /**
     * Blessed item id to the id of the item entity that currently holds that blessing on the
     * ground. Entries are removed by value when the holder leaves or dies.
     */
    private static final Map<UUID, UUID> CLAIMED_DROP_BY_BLESSING = new HashMap<>();

    private DoriaBlessedItemLifecycle() {
    }

    /**
     * Runs after handlers of higher priority and only for server-side players. Source
     * reconciliation happens before the transferred blessing is revoked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItem().m_32055_();
        DoriaPersistenceService.reconcileTransferredSource(player, stack);
        DoriaRelicService.revokeTransferredBlessing(player, stack);
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Any equipment change on a server player triggers a reconcile of that player's whole
        // inventory.
        if (event.getEntity() instanceof ServerPlayer player) {
            DoriaPersistenceService.reconcileInventory(player);
        }
    }

    @SubscribeEvent
    public static void onExpire(ItemExpireEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Client levels and non-canonical stacks are left to expire normally.
        if (!DoriaRelicEffectService.isCanonical(level.m_7654_(), event.getEntity().m_32055_())) {
            return;
        }
        // Canonical relic drops keep getting extra life instead of despawning.
        event.setExtraLife(6000);
        // Cancelling is what keeps the entity alive. The 6000 extra ticks, five minutes at 20
        // ticks per second, are added to its lifespan, and the event fires again once they run
        // out.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        ItemStack stack = item.m_32055_();
        DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
        // Stacks without a readable blessing identity are ignored and never tracked.
        if (identity == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // A blessed stack that is not canonical loses its blessing on joining and is not tracked.
        if (!DoriaRelicEffectService.isCanonical(server, stack)) {
            DoriaItemIdentity.stripBlessing(stack);
            return;
        }
        // Only one live drop may carry a blessing; a second copy loses it.
        UUID existing = CLAIMED_DROP_BY_BLESSING.putIfAbsent(
                identity.blessedItemId(), item.m_20148_());
        // If another entity holds the claim and is still a live item entity, this copy is stripped
        // and left untracked. If the holder is gone or no longer alive, the claim passes to this
        // entity. When the same entity re-joins, it keeps its own claim.
        if (existing != null && !existing.equals(item.m_20148_())) {
            var claimed = level.m_8791_(existing);
            if (claimed instanceof ItemEntity && claimed.m_6084_()) {
                DoriaItemIdentity.stripBlessing(stack);
                return;
            }
            CLAIMED_DROP_BY_BLESSING.put(identity.blessedItemId(), item.m_20148_());
        }
        // Only the claim holder gets here and is added to its dimension's set.
        TRACKED_DROPS.computeIfAbsent(level.m_46472_(),
                ignored -> new HashSet<>()).add(item.m_20148_());
        // Protection is applied at once, so a drop landing in lava is covered before the next
        // sweep.
        updateFireProtection(level, item);
    }

    @SubscribeEvent
    public static void onItemLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        // Leaving untracks the entity and releases any claim it holds, so a later copy of the same
        // blessing can take the claim.
        Set<UUID> tracked = TRACKED_DROPS.get(level.m_46472_());
        if (tracked != null) {
            tracked.remove(item.m_20148_());
        }
        releaseDropClaim(item.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The sweep runs only in the START phase and only on server levels, once per level per
        // tick.
        if (event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<UUID> tracked = TRACKED_DROPS.get(level.m_46472_());
        if (tracked == null || tracked.isEmpty()) {
            return;
        }
        // Returning true untracks the entity. Missing or dead entities release their claims. Drops
        // that stopped being canonical, or whose online owner holds an accepted copy, lose their
        // blessing and their protection flag. Every other drop gets its protection recomputed and
        // stays tracked.
        tracked.removeIf(id -> {
            var entity = level.m_8791_(id);
            if (!(entity instanceof ItemEntity item) || !item.m_6084_()) {
                releaseDropClaim(id);
                return true;
            }
            ItemStack stack = item.m_32055_();
            if (!DoriaRelicEffectService.isCanonical(level.m_7654_(), stack)) {
                // The two-argument remove drops the claim only if it still points at this entity.
                DoriaItemIdentity.readBlessing(stack).ifPresent(identity ->
                        CLAIMED_DROP_BY_BLESSING.remove(identity.blessedItemId(),
                                item.m_20148_()));
                // The strip is guarded by the marker check, not by whether readBlessing produced
                // an identity.
                if (DoriaItemIdentity.hasBlessingMarker(stack)) {
                    DoriaItemIdentity.stripBlessing(stack);
                }
                // Clears the same flag updateFireProtection sets, since the drop is leaving
                // tracking.
                item.m_20331_(false);
                return true;
            }
            DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack)
                    .orElse(null);
            // An offline owner never counts, because ownerHasInventoryCopy returns false when the
            // owner lookup finds no one.
            if (identity != null
                    && ownerHasInventoryCopy(level.m_7654_(), identity)) {
                CLAIMED_DROP_BY_BLESSING.remove(identity.blessedItemId(),
                        item.m_20148_());
                DoriaItemIdentity.stripBlessing(stack);
                item.m_20331_(false);
                return true;
            }
            updateFireProtection(level, item);
            return false;
        });
        // Dropping the empty set sends levels without blessed drops straight to the early return.
        if (tracked.isEmpty()) {
            TRACKED_DROPS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Lines are added only when isOwnedMarkerFor accepts the stack for the viewing entity and
        // the classified type is eligible. The bonus line's key uses the lower-cased type name.
        if (!DoriaRelicEffectService.isOwnedMarkerFor(
                event.getEntity(), event.getItemStack())) {
            return;
        }
        DoriaRelicType type = DoriaRelicClassifier.classify(event.getItemStack());
        if (!type.eligible()) {
            return;
        }
        event.getToolTip().add(Component.m_237115_(
                "tooltip.fantasyweapons.doria.relic")
                .m_130940_(ChatFormatting.AQUA));
        event.getToolTip().add(Component.m_237115_(
                "tooltip.fantasyweapons.doria.relic_bonus." + type.name().toLowerCase())
                .m_130940_(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps would otherwise keep entity ids from this session into the next server
        // started in the same JVM.
        TRACKED_DROPS.clear();
        CLAIMED_DROP_BY_BLESSING.clear();
        DoriaRelicService.clearRuntimeState();
    }

    /**
     * Sets the item's flag to fireOrLava, which is true when any of the four item, fluid or block
     * checks hits. The sweep calls this every tick for tracked drops, so the flag turns back off
     * once none of the checks hold.
     */
    private static void updateFireProtection(ServerLevel level, ItemEntity item) {
        BlockPos pos = item.m_20183_();
        boolean fireOrLava = item.m_20077_()
                || item.m_20094_() > 0
                || level.m_6425_(pos).m_205070_(FluidTags.f_13132_)
                || level.m_8055_(pos).m_204336_(BlockTags.f_13076_);
        item.m_20331_(fireOrLava);
        if (fireOrLava) {
            item.m_20095_();
        }
    }

    /**
     * Only an online owner is searched. Slots are read in order, and the first one whose blessing
     * identity accepts, meaning an exactly equal identity including revision, returns true.
     */
    private static boolean ownerHasInventoryCopy(
            MinecraftServer server, DoriaBlessingIdentity identity) {
        var owner = server.m_6846_().m_11259_(identity.ownerId());
        if (owner == null) {
            return false;
        }
        for (int slot = 0; slot < owner.m_150109_().m_6643_(); slot++) {
            if (DoriaItemIdentity.readBlessing(
                            owner.m_150109_().m_8020_(slot))
                    .filter(identity::accepts)
                    .isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every claim held by this entity id, scanning all claims because they are keyed by
     * blessed item id.
     */
    private static void releaseDropClaim(UUID itemEntityId) {
        CLAIMED_DROP_BY_BLESSING.entrySet()
                .removeIf(entry -> entry.getValue().equals(itemEntityId));
    }
}
