/*
 * Server-side handling of the consecration menu and of blessings that change hands. openMenu
 * checks the item in the chosen hand and sends Sanctuary owners to the resonance screen. Other
 * players get a DoriaRelicMenu tied to the source slot, the source id and a fresh session id.
 * handleMenuAction throttles each player, revalidates the menu through isMenuValid, and then
 * consecrates a target slot or clears the active Relic. Both of these change saved data and item
 * tags before finishMutation resyncs the player. revokeTransferredBlessing and
 * releaseTransferredSource remove records and markers when blessed items or sources reach another
 * player.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/** Authoritative Relic-menu validation and reversible consecration/clear. */
public final class DoriaRelicService {
    /**
     * Holds each player's last action time in level game time. It is kept in memory only, and only
     * clearRuntimeState removes entries.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();

    private DoriaRelicService() { }

    public static void openMenu(ServerPlayer player, InteractionHand hand) {
        // The main hand maps to the inventory field f_35977_, and any other hand maps to slot 40.
        int sourceSlot = hand == InteractionHand.MAIN_HAND
                ? player.m_150109_().f_35977_ : 40;
        ItemStack source = player.m_150109_().m_8020_(sourceSlot);
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            return;
        }
        // Reconciling may change the inventory, so the stack is read and checked again before its
        // source id is taken.
        DoriaPersistenceService.reconcileInventory(player);
        source = player.m_150109_().m_8020_(sourceSlot);
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            return;
        }
        // This id travels with the menu, and isMenuValid and consecrate compare it with the item
        // in the source slot to make sure it is still the same source.
        UUID sourceId = DoriaItemIdentity.ensureSourceId(source);
        DoriaConsecrationRecord active = DoriaConsecrationSavedData.get(player.f_8924_)
                .findByOwner(player.m_20148_()).orElse(null);
        // A SANCTUARY owner gets the resonance screen and skips the cooldown check below.
        if (active != null && active.mode() == DoriaConsecrationMode.SANCTUARY) {
            DoriaSanctuaryService.openResonance(player);
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        if (DoriaSanctuaryService.cooldownUntil(player) > now) {
            feedback(player, "message.fantasyweapons.doria.cooldown");
            return;
        }
        boolean hasActiveRelic = active != null
                && active.mode() == DoriaConsecrationMode.RELIC;
        UUID menuSessionId = UUID.randomUUID();
        MenuProvider provider = new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new DoriaRelicMenu(
                containerId, inventory, sourceSlot, sourceId, hasActiveRelic,
                menuSessionId),
                Component.m_237115_("gui.fantasyweapons.doria.relic.title"));
        // The client side must read these four values in this exact order: slot, source id, flag,
        // session id.
        NetworkHooks.openScreen(player, provider, buffer -> {
            buffer.m_130130_(sourceSlot);
            buffer.m_130077_(sourceId);
            buffer.writeBoolean(hasActiveRelic);
            buffer.m_130077_(menuSessionId);
        });
        player.f_36095_.m_38946_();
    }

    /**
     * The recorded slot must be in range and still hold a consecration item with the same source
     * id, and the owner must have no record or a RELIC one. Moving the source to another slot or
     * entering Sanctuary therefore invalidates an open menu.
     */
    public static boolean isMenuValid(ServerPlayer player, DoriaRelicMenu menu) {
        if (menu.sourceInventorySlot() < 0
                || menu.sourceInventorySlot() >= player.m_150109_().m_6643_()) {
            return false;
        }
        ItemStack source = player.m_150109_().m_8020_(menu.sourceInventorySlot());
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get())) return false;
        if (DoriaItemIdentity.readSourceId(source)
                .filter(menu.sourceId()::equals).isEmpty()) return false;
        DoriaConsecrationRecord active = DoriaConsecrationSavedData.get(player.f_8924_)
                .findByOwner(player.m_20148_()).orElse(null);
        return active == null || active.mode() == DoriaConsecrationMode.RELIC;
    }

    public static void handleMenuAction(ServerPlayer player, DoriaRelicMenu menu,
                                        DoriaMenuActionPacket packet) {
        long now = player.f_8924_.m_129783_().m_46467_();
        // The time is stored before the check, so a dropped action still refreshes it, and an
        // action less than 2 ticks after the previous one is ignored. For example, actions at
        // ticks 100, 101 and 102 keep only the first, while actions at 100 and 102 both pass.
        Long previous = LAST_ACTION.put(player.m_20148_(), now);
        if (previous != null && now - previous < 2L) return;
        if (!isMenuValid(player, menu)) { player.m_6915_(); return; }
        if (DoriaSanctuaryService.cooldownUntil(player) > now) {
            feedback(player, "message.fantasyweapons.doria.cooldown");
            player.m_6915_();
            return;
        }
        // Any action value other than these two is ignored.
        if (packet.action() == DoriaMenuActionPacket.Action.CONSECRATE_SLOT) {
            consecrate(player, menu, packet.value());
        } else if (packet.action() == DoriaMenuActionPacket.Action.CLEAR_RELIC) {
            clear(player, menu);
        }
    }

    private static void consecrate(ServerPlayer player, DoriaRelicMenu menu,
                                   int targetSlot) {
        Inventory inventory = player.m_150109_();
        // The target must be a real slot other than the source slot.
        if (targetSlot < 0 || targetSlot >= inventory.m_6643_()
                || targetSlot == menu.sourceInventorySlot()) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }
        DoriaPersistenceService.reconcileInventory(player);
        ItemStack source = inventory.m_8020_(menu.sourceInventorySlot());
        ItemStack target = inventory.m_8020_(targetSlot);
        // A target that passes m_41619_, has m_41613_ other than 1, or is itself a consecration
        // item is refused.
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get()) || target.m_41619_()
                || target.m_41613_() != 1
                || target.m_150930_(MyMod.DORIAS_CONSECRATION.get())) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }
        // The id is read again after reconciling, because the item now in the slot must still
        // carry the id the menu was opened with.
        UUID sourceId = DoriaItemIdentity.readSourceId(source).orElse(null);
        if (sourceId == null || !sourceId.equals(menu.sourceId())) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return;
        }
        // DENIED gets its own message. After that check, the only type left that eligible()
        // rejects is INELIGIBLE.
        DoriaRelicType type = DoriaRelicClassifier.classify(target);
        if (type == DoriaRelicType.DENIED) {
            feedback(player, "message.fantasyweapons.doria.no_response");
            return;
        }
        if (!type.eligible()) {
            feedback(player, "message.fantasyweapons.doria.invalid_relic");
            return;
        }

        DoriaConsecrationSavedData worldData =
                DoriaConsecrationSavedData.get(player.f_8924_);
        DoriaConsecrationRecord sourceClaim = worldData.findBySource(sourceId)
                .orElse(null);
        // A source already claimed by another player's record cannot consecrate anything for this
        // player.
        if (sourceClaim != null && !sourceClaim.ownerId().equals(player.m_20148_())) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return;
        }
        DoriaConsecrationRecord previous = worldData.findByOwner(player.m_20148_())
                .orElse(null);
        if (previous != null && previous.mode() == DoriaConsecrationMode.SANCTUARY) {
            feedback(player, "message.fantasyweapons.doria.already_active");
            return;
        }

        // A target already carrying the active blessing from this source is
        // not consecrated again.
        DoriaBlessingIdentity presented = DoriaItemIdentity.readBlessing(target)
                .orElse(null);
        if (previous != null
                && presented != null
                && previous.blessingIdentity().accepts(presented)
                && previous.sourceRelicId().equals(sourceId)) {
            feedback(player, "message.fantasyweapons.doria.already_relic");
            return;
        }

        // This backup is what goes back into the target slot if activation fails.
        ItemStack targetBackup = target.m_41777_();
        // The old record is removed before activation and activated again on failure, so a failed
        // consecration leaves the earlier Relic in place.
        if (previous != null) {
            worldData.remove(previous.recordId());
        }
        if (DoriaItemIdentity.hasBlessingMarker(target)) {
            DoriaItemIdentity.stripBlessing(target);
        }
        // The revision counter is only written back to the source once
        // activation succeeds.
        long revision = DoriaItemIdentity.nextRevision(source);
        // Each consecration gets a fresh record id and a fresh blessed-item id. Its blessing
        // identity is written onto the target and is also the identity the sweep below keeps.
        UUID blessedItemId = UUID.randomUUID();
        DoriaConsecrationRecord created = DoriaConsecrationRecord.relic(
                UUID.randomUUID(), player.m_20148_(), player.m_36316_().getName(),
                sourceId, revision, player.f_8924_.m_129783_().m_46467_(),
                blessedItemId);
        DoriaItemIdentity.writeBlessing(target, created.blessingIdentity());
        target.m_41784_().m_128379_("Unbreakable", true);
        // On failure the target slot is restored and the old record comes back, and the source's
        // revision counter stays unchanged.
        if (!worldData.activate(created)) {
            inventory.m_6836_(targetSlot, targetBackup);
            if (previous != null) {
                worldData.activate(previous);
            }
            feedback(player, "message.fantasyweapons.doria.relic_failed");
            return;
        }
        DoriaItemIdentity.setRevisionCounter(source, revision);
        // Any other inventory item whose marker the new identity does not accept is stripped,
        // which leaves one live relic in this inventory.
        stripOtherInventoryBlessings(player, targetSlot,
                created.blessingIdentity());
        finishMutation(player);
        feedback(player, "message.fantasyweapons.doria.relic_established");
        player.m_6915_();
    }

    private static void clear(ServerPlayer player, DoriaRelicMenu menu) {
        DoriaConsecrationSavedData worldData =
                DoriaConsecrationSavedData.get(player.f_8924_);
        DoriaConsecrationRecord record = worldData.findByOwner(player.m_20148_())
                .orElse(null);
        // Only a RELIC record can be cleared here, and only from the menu of the same source item
        // that created it.
        if (record == null || record.mode() != DoriaConsecrationMode.RELIC) {
            feedback(player, "message.fantasyweapons.doria.no_active_relic");
            return;
        }
        if (!record.sourceRelicId().equals(menu.sourceId())) {
            feedback(player, "message.fantasyweapons.doria.invalid_source");
            return;
        }
        worldData.remove(record.recordId());
        stripBlessingIdentity(player, record.blessingIdentity());
        finishMutation(player);
        feedback(player, "message.fantasyweapons.doria.relic_cleared");
        player.m_6915_();
    }

    /**
     * Strips a blessing held by someone other than its owner. If the owner no
     * longer holds a canonical copy, the matching Relic record is revoked.
     */
    public static void revokeTransferredBlessing(ServerPlayer recipient, ItemStack stack) {
        DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
        // Nothing happens when the stack has no readable blessing or the recipient is its owner.
        if (identity == null || identity.ownerId().equals(recipient.m_20148_())) {
            return;
        }
        DoriaConsecrationSavedData worldData = DoriaConsecrationSavedData.get(recipient.f_8924_);
        // The record is revoked only when the blessing is canonical and the owner is offline or
        // holds no accepted copy. An online owner is then resynced.
        if (worldData.isCanonical(identity)
                && !ownerStillHasCanonicalCopy(recipient, identity)) {
            worldData.findBySource(identity.sourceRelicId())
                    .filter(record -> record.mode() == DoriaConsecrationMode.RELIC)
                    .filter(record -> record.blessingIdentity().accepts(identity))
                    .ifPresent(record -> worldData.remove(record.recordId()));
            ServerPlayer owner = recipient.f_8924_.m_6846_().m_11259_(identity.ownerId());
            if (owner != null) {
                DoriaPersistenceService.repairPlayerSummary(owner);
                DoriaRelicEffectService.refreshAttributes(owner);
                DoriaSanctuaryService.syncState(owner);
            }
        }
        // Reached whenever the stack's blessing belongs to someone else, whether or not a record
        // was revoked.
        DoriaItemIdentity.stripBlessing(stack);
    }

    /**
     * Revokes another player's Relic record for a source that has changed
     * hands, stripping the old owner's blessed copies if they are online.
     */
    public static boolean releaseTransferredSource(ServerPlayer recipient, UUID sourceId) {
        DoriaConsecrationSavedData worldData =
                DoriaConsecrationSavedData.get(recipient.f_8924_);
        DoriaConsecrationRecord record = worldData.findBySource(sourceId).orElse(null);
        // Returns false unless another player owns a RELIC record for this source and remove
        // reports that it actually removed it.
        if (record == null
                || record.ownerId().equals(recipient.m_20148_())
                || record.mode() != DoriaConsecrationMode.RELIC) {
            return false;
        }
        if (worldData.remove(record.recordId()).isEmpty()) {
            return false;
        }
        ServerPlayer oldOwner = recipient.f_8924_.m_6846_()
                .m_11259_(record.ownerId());
        // An offline old owner's items are not touched here; only the record is gone.
        if (oldOwner != null) {
            stripBlessingIdentity(oldOwner, record.blessingIdentity());
            DoriaPersistenceService.repairPlayerSummary(oldOwner);
            DoriaRelicEffectService.refreshAttributes(oldOwner);
            oldOwner.f_36096_.m_38946_();
            oldOwner.f_36095_.m_38946_();
            DoriaSanctuaryService.syncState(oldOwner);
        }
        return true;
    }

    /**
     * Scans every slot of the online owner's inventory. An offline owner counts as holding no
     * copy.
     */
    private static boolean ownerStillHasCanonicalCopy(ServerPlayer observer,
                                                      DoriaBlessingIdentity identity) {
        ServerPlayer owner = observer.f_8924_.m_6846_()
                .m_11259_(identity.ownerId());
        if (owner == null) {
            return false;
        }
        for (int slot = 0; slot < owner.m_150109_().m_6643_(); slot++) {
            if (DoriaItemIdentity.readBlessing(owner.m_150109_().m_8020_(slot))
                    .filter(identity::accepts).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /** Strips every blessing marker in the inventory except the retained one. */
    private static void stripOtherInventoryBlessings(ServerPlayer player,
                                                     int retainedSlot,
                                                     DoriaBlessingIdentity retained) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (slot == retainedSlot) continue;
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!DoriaItemIdentity.hasBlessingMarker(stack)) continue;
            DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
            // A marker whose blessing cannot be read gives a null identity and is stripped as
            // well.
            if (identity == null || !retained.accepts(identity)) {
                DoriaItemIdentity.stripBlessing(stack);
            }
        }
    }

    /** Strips every inventory copy of the given blessing. */
    private static void stripBlessingIdentity(ServerPlayer player,
                                              DoriaBlessingIdentity identity) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (DoriaItemIdentity.readBlessing(stack)
                    .filter(identity::accepts).isPresent()) {
                DoriaItemIdentity.stripBlessing(stack);
            }
        }
    }

    /**
     * This is the shared tail of consecrate and clear, run only after saved data and item tags
     * have both changed, so attributes and the summary are rebuilt from the final state.
     */
    private static void finishMutation(ServerPlayer player) {
        DoriaPersistenceService.repairPlayerSummary(player);
        DoriaRelicEffectService.refreshAttributes(player);
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
        DoriaSanctuaryService.syncState(player);
    }

    private static void feedback(ServerPlayer player, String key) {
        player.m_240418_(Component.m_237115_(key), true);
    }

    /**
     * Empties the per-player throttle times. It is package-private, so only code in this package
     * can reset them.
     */
    static void clearRuntimeState() { LAST_ACTION.clear(); }
}
