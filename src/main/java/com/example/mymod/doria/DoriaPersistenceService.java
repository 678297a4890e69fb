/*
 * Keeps player inventories and per-player data in line with the world-level
 * DoriaConsecrationSavedData. repairPlayerSummary copies the world's record id for the player into
 * player data. reconcileInventory scans each slot: it gives source relics ids, removes
 * sanctuary-mode sources the player owns, and handles sources owned by others. It also makes
 * duplicate ids unique and strips blessings that are foreign-owned, non-canonical or duplicated.
 * reconcileTransferredSource applies the foreign-owner rule to one stack, and repairOnlinePlayers
 * runs both repairs for each online player.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class DoriaPersistenceService {
    private DoriaPersistenceService() {
    }

    /**
     * canonical is null when the player owns no record, which clears any stale id in player data.
     * The update is written only when the value differs.
     */
    public static void repairPlayerSummary(ServerPlayer player) {
        DoriaConsecrationSavedData worldData = DoriaConsecrationSavedData.get(player.server);
        UUID canonical = worldData.findByOwner(player.getUUID())
                .map(DoriaConsecrationRecord::recordId)
                .orElse(null);
        PlayerDataAccess.update(player, data -> {
            if (!Objects.equals(data.getDoriaActiveRecordId(), canonical)) {
                data.setDoriaActiveRecordId(canonical);
            }
        }, true);
    }

    /**
     * After one pass, each source id occurs on at most one stack. Each canonical blessing is kept
     * on only the first stack in slot order; later copies are stripped. Changes are broadcast only
     * when something changed, but attributes are refreshed every time.
     */
    public static void reconcileInventory(ServerPlayer player) {
        DoriaConsecrationSavedData worldData = DoriaConsecrationSavedData.get(player.server);
        Set<UUID> sourceIds = new HashSet<>();
        Set<DoriaBlessingIdentity> retainedBlessings = new HashSet<>();
        boolean changed = false;

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            if (stack.is(MyMod.DORIAS_CONSECRATION.get())) {
                boolean hadSourceId = DoriaItemIdentity.readSourceId(stack).isPresent();
                UUID sourceId = DoriaItemIdentity.ensureSourceId(stack);
                if (!hadSourceId) {
                    changed = true;
                }
                DoriaConsecrationRecord sourceRecord = worldData.findBySource(sourceId).orElse(null);
                // A source whose record is in sanctuary mode and owned by this player is removed
                // from the slot, and the rest of the loop is skipped for it.
                if (sourceRecord != null) {
                    if (sourceRecord.mode() == DoriaConsecrationMode.SANCTUARY
                            && sourceRecord.ownerId().equals(player.getUUID())) {
                        player.getInventory().setItem(slot, ItemStack.EMPTY);
                        changed = true;
                        continue;
                    }
                    // The record belongs to someone else. If the release fails, a new id detaches
                    // this stack from that record.
                    if (!sourceRecord.ownerId().equals(player.getUUID())) {
                        if (!DoriaRelicService.releaseTransferredSource(player, sourceId)) {
                            sourceId = DoriaItemIdentity.replaceSourceId(stack);
                        }
                        changed = true;
                    }
                }
                // add returns false for an id already seen, so the second stack with that id gets
                // a fresh one.
                if (!sourceIds.add(sourceId)) {
                    DoriaItemIdentity.replaceSourceId(stack);
                    changed = true;
                }
            }

            if (DoriaItemIdentity.hasBlessingMarker(stack)) {
                DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
                // A blessing owned by another player is revoked, and the stack skips the checks
                // below.
                if (identity != null && !identity.ownerId().equals(player.getUUID())) {
                    DoriaRelicService.revokeTransferredBlessing(player, stack);
                    changed = true;
                    continue;
                }

                // An unreadable blessing gives a null identity, which counts as illegal and is
                // stripped. retainedBlessings.add runs only for canonical identities because of
                // short-circuiting, so a non-canonical stack never claims the slot.
                boolean legal = identity != null
                        && worldData.isCanonical(identity)
                        && retainedBlessings.add(identity);
                if (!legal) {
                    DoriaItemIdentity.stripBlessing(stack);
                    changed = true;
                } else if (!stack.getOrCreateTag().getBoolean("Unbreakable")) {
                    stack.getOrCreateTag().putBoolean("Unbreakable", true);
                    changed = true;
                }
            }
        }

        if (changed) {
            player.inventoryMenu.broadcastChanges();
        }
        DoriaRelicEffectService.refreshAttributes(player);
    }

    /**
     * Handles one stack without de-duplication or the sanctuary check. A stack with no source id
     * is left alone rather than given one.
     */
    public static void reconcileTransferredSource(ServerPlayer player, ItemStack stack) {
        if (stack == null || !stack.is(MyMod.DORIAS_CONSECRATION.get())) {
            return;
        }
        UUID sourceId = DoriaItemIdentity.readSourceId(stack).orElse(null);
        if (sourceId == null) {
            return;
        }
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.server)
                .findBySource(sourceId)
                .orElse(null);
        if (record != null && !record.ownerId().equals(player.getUUID())) {
            if (!DoriaRelicService.releaseTransferredSource(player, sourceId)) {
                DoriaItemIdentity.replaceSourceId(stack);
            }
        }
    }

    public static void repairOnlinePlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            repairPlayerSummary(player);
            reconcileInventory(player);
        }
    }
}
