/*
 * Runs the server side of a consecration ritual, a remote recall and the placement menu that
 * follows a finished ritual, all kept per player in static maps keyed by UUID. A start request
 * opens a RitualSession, and each player tick revalidates it. On completion the session becomes a
 * PendingPlacement, and a range menu opens whose packets confirm a sanctuary size and deploy it.
 * Remote recall is a parallel timed session that ends by asking the sanctuary service to finish
 * the recall. Both sessions hold one shared action lock, and hurt, death, logout, dimension
 * change, respawn and server stop events tear the state down.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.doria.menu.DoriaRelicMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRitualManager {
    /**
     * Active rituals per player. A player never gets an entry here while they also have a pending
     * placement or a remote recall, because each start path rejects those cases.
     */
    private static final Map<UUID, RitualSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, RemoteRecallSession> REMOTE_RECALLS = new HashMap<>();
    /**
     * Placements waiting for a size choice after a finished ritual. Each is removed on confirm,
     * timeout, menu close or cancelAll.
     */
    private static final Map<UUID, PendingPlacement> PENDING = new HashMap<>();
    private static final Map<UUID, Long> LAST_START_PACKET = new HashMap<>();
    /**
     * Per player and per action throttle for range menu packets, so one action's timestamp never
     * throttles a different action.
     */
    private static final Map<MenuActionKey, Long> LAST_MENU_ACTION = new HashMap<>();
    /**
     * Lock shared by the ritual and the remote recall. Both register it and both end it by
     * removing the same id.
     */
    private static final ActionLockSource RITUAL_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.DORIA_RITUAL; }
        @Override public int priority() { return 80; }
        // Only a ritual pins a hotbar slot, the one captured at start. A remote recall holds the
        // lock but reports -1, which means no slot is pinned.
        @Override public int lockedHotbarSlot(ServerPlayer player) {
            var session = SESSIONS.get(player.m_20148_());
            return session == null ? -1 : session.hotbarSlot();
        }
        // The lock stays valid while either session map still holds the player.
        @Override public boolean isStillValid(ServerPlayer player) {
            return SESSIONS.containsKey(player.m_20148_()) || REMOTE_RECALLS.containsKey(player.m_20148_());
        }
    };
    private DoriaRitualManager() {}

    /**
     * Entry point for a ritual start request. It throttles, refuses overlapping work, checks the
     * lock and the world, then records the session and tells the client to show the ritual
     * visuals.
     */
    public static void start(ServerPlayer player, BlockPos claimedTarget) {
        long now = player.f_8924_.m_129783_().m_46467_();
        // Ignore start packets arriving within two ticks of the previous one.
        Long last = LAST_START_PACKET.put(player.m_20148_(), now);
        if (last != null && now - last < 2L) return;
        // Any existing ritual, pending placement or remote recall makes the request a silent
        // no-op.
        if (SESSIONS.containsKey(player.m_20148_()) || PENDING.containsKey(player.m_20148_())
                || REMOTE_RECALLS.containsKey(player.m_20148_())) return;
        if (!ActionLockManager.canStart(player, ActionLockIds.DORIA_RITUAL)) {
            feedback(player, "message.fantasyweapons.doria.busy");
            return;
        }
        Validation v = validateStart(player, claimedTarget);
        if (!v.valid()) { feedback(player, v.messageKey()); return; }

        ItemStack source = player.m_21205_();
        // Gives the held item a source id, which validateContinuation later compares so that
        // swapping to another copy of the item cancels the ritual.
        UUID sourceId = DoriaItemIdentity.ensureSourceId(source);
        player.f_36095_.m_38946_();
        // The core position is derived from the target the same way validateStart derives it, so
        // each tick's revalidation checks the pair that was approved.
        RitualSession session = new RitualSession(sourceId, claimedTarget.m_7949_(),
                claimedTarget.m_7494_().m_7949_(), player.m_20182_(),
                player.m_9236_().m_46472_().m_135782_(), player.m_150109_().f_35977_, now);
        SESSIONS.put(player.m_20148_(), session);
        ActionLockManager.register(player, RITUAL_LOCK);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.started(DoriaRules.RITUAL_TICKS), player);
        player.m_240418_(Component.m_237115_("message.fantasyweapons.doria.ritual_started"), true);
    }

    /**
     * Client-requested cancel. It is silent, and it does nothing when no ritual is running.
     */
    public static void cancelInput(ServerPlayer player) {
        cancelRitual(player, false, null);
    }

    /**
     * Returns false without feedback for a missing record, a non-sanctuary record, another owner's
     * record or overlapping work. Only the busy case and the recently-damaged case give a message.
     */
    public static boolean startRemoteRecall(ServerPlayer player, DoriaConsecrationRecord record) {
        if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY
                || !record.ownerId().equals(player.m_20148_())
                || SESSIONS.containsKey(player.m_20148_())
                || PENDING.containsKey(player.m_20148_())
                || REMOTE_RECALLS.containsKey(player.m_20148_())) return false;
        if (!ActionLockManager.canStart(player, ActionLockIds.DORIA_RITUAL)) {
            feedback(player, "message.fantasyweapons.doria.busy");
            return false;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // The same damage check repeats on every tick of the recall, so damage taken mid-recall
        // cancels it.
        if (!DoriaRemoteRecallPolicy.canBegin(now, record.lastIntegrityDamageAt())) {
            feedback(player, "message.fantasyweapons.doria.remote_recall_attacked");
            return false;
        }
        REMOTE_RECALLS.put(player.m_20148_(), new RemoteRecallSession(record.recordId(), player.m_20182_(),
                player.m_9236_().m_46472_().m_135782_(), now));
        ActionLockManager.register(player, RITUAL_LOCK);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.started(
                DoriaRitualVisualPacket.Kind.REMOTE_RECALL, DoriaRules.REMOTE_RECALL_RITUAL_TICKS), player);
        feedback(player, "message.fantasyweapons.doria.remote_recall_started");
        return true;
    }

    /**
     * Server-side validity rule for range menus, chosen by context. RECALL, SANCTUARY and
     * RESONANCE menus defer to the sanctuary service. Any other context is treated as a placement
     * and needs a matching pending entry.
     */
    public static boolean isMenuValid(Player player, DoriaRangeMenu menu) {
        // When this level flag is set, the method returns true without any checks.
        if (player.m_9236_().f_46443_) return true;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        if (menu.context() == DoriaRangeMenu.Context.RECALL) {
            return DoriaSanctuaryService.canRecallFromMenu(serverPlayer, menu.corePos());
        }
        if (menu.context() == DoriaRangeMenu.Context.SANCTUARY) {
            return DoriaSanctuaryService.canInspectFromMenu(serverPlayer, menu.corePos(), menu.recordId());
        }
        if (menu.context() == DoriaRangeMenu.Context.RESONANCE) {
            return DoriaSanctuaryService.canInspectResonance(serverPlayer, menu.recordId());
        }
        PendingPlacement pending = PENDING.get(player.m_20148_());
        // Valid through the expiry tick itself, because the comparison is <=. With expiresAt 500,
        // a check at 500 passes and one at 501 fails.
        return pending != null && pending.corePos().equals(menu.corePos())
                && serverPlayer.f_8924_.m_129783_().m_46467_() <= pending.expiresAt();
    }

    /**
     * Closing a placement menu abandons the placement, but only when the pending entry belongs to
     * the same core, so a stale menu cannot remove a newer entry.
     */
    public static void onMenuClosed(Player player, DoriaRangeMenu menu) {
        if (menu.context() == DoriaRangeMenu.Context.PLACEMENT) {
            PendingPlacement pending = PENDING.get(player.m_20148_());
            if (pending != null && pending.corePos().equals(menu.corePos())) PENDING.remove(player.m_20148_());
        }
    }

    /**
     * Routes menu packets from clients. A packet must name the open container and its current
     * state id, or it is dropped silently.
     */
    public static void handleMenuAction(ServerPlayer player, DoriaMenuActionPacket packet) {
        if (player.f_36096_.f_38840_ != packet.containerId()
                || player.f_36096_.m_182424_() != packet.containerStateId()) return;
        if (player.f_36096_ instanceof DoriaRelicMenu relic) {
            // A session id mismatch or a failed menu check closes the container, so the client
            // cannot keep acting on a stale screen.
            if (!relic.menuSessionId().equals(packet.menuSessionId()) || !relic.m_6875_(player)) {
                player.m_6915_();
                return;
            }
            // Relic menu actions go straight to the relic service and skip the range menu throttle
            // below.
            DoriaRelicService.handleMenuAction(player, relic, packet);
            return;
        }
        if (!(player.f_36096_ instanceof DoriaRangeMenu menu)) return;
        if (!menu.menuSessionId().equals(packet.menuSessionId()) || !menu.m_6875_(player)) {
            player.m_6915_();
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        MenuActionKey rateKey = new MenuActionKey(player.m_20148_(), packet.action());
        Long previous = LAST_MENU_ACTION.put(rateKey, now);
        // The same action from the same player within two ticks is dropped, and the stored time
        // still advances.
        if (previous != null && now - previous < 2L) {
            return;
        }
        switch (packet.action()) {
            case SELECT_SMALL -> select(menu, player, DoriaSanctuarySize.SMALL);
            case SELECT_MEDIUM -> select(menu, player, DoriaSanctuarySize.MEDIUM);
            case SELECT_LARGE -> select(menu, player, DoriaSanctuarySize.LARGE);
            case CONFIRM_RANGE -> confirmPlacement(player, menu, packet.value());
            case CANCEL_RANGE -> player.m_6915_();
            case RECALL_CORE -> DoriaSanctuaryService.recallFromMenu(player, menu);
            case SAVE_SANCTUARY_PROFILE -> DoriaSanctuaryService.updateSanctuaryProfile(
                    player, menu, packet.text());
            case RESIZE_SANCTUARY -> DoriaSanctuaryService.resizeFromMenu(
                    player, menu, packet.value());
            case TOGGLE_BOUNDARY -> DoriaSanctuaryService.toggleBoundaryFromMenu(
                    player, menu, packet.value() != 0);
            case TOGGLE_SANCTUARY_TRACKING -> DoriaSanctuaryService.toggleTrackingFromMenu(
                    player, menu);
            case START_REMOTE_RECALL -> DoriaSanctuaryService.startRemoteRecallFromMenu(
                    player, menu);
        }
    }

    /**
     * Only affects placement menus that match the player's pending core. The size is written to
     * both the menu and the pending entry so they stay in step.
     */
    private static void select(DoriaRangeMenu menu, ServerPlayer player, DoriaSanctuarySize size) {
        if (menu.context() != DoriaRangeMenu.Context.PLACEMENT) return;
        PendingPlacement pending = PENDING.get(player.m_20148_());
        if (pending == null || !pending.corePos().equals(menu.corePos())) return;
        menu.setSelectedSize(size);
        pending.setSelectedSize(size);
    }

    /**
     * The packet value is an ordinal into DoriaSanctuarySize. With three sizes, 2 selects the
     * third and -1 or 3 keeps the current choice. Deploy then runs with whichever size is set.
     */
    private static void confirmPlacement(ServerPlayer player, DoriaRangeMenu menu, int value) {
        if (menu.context() != DoriaRangeMenu.Context.PLACEMENT) return;
        PendingPlacement pending = PENDING.get(player.m_20148_());
        if (pending == null || !pending.corePos().equals(menu.corePos())) return;
        DoriaSanctuarySize[] values = DoriaSanctuarySize.values();
        if (value >= 0 && value < values.length) pending.setSelectedSize(values[value]);
        // A failed deploy leaves the pending entry and the menu open, so the player can retry
        // until the entry expires.
        if (DoriaSanctuaryService.deploy(player, pending)) {
            PENDING.remove(player.m_20148_());
            // The pending entry is removed before the menu closes, so onMenuClosed finds nothing
            // left to clear.
            menu.markCommitted();
            player.m_6915_();
        }
    }

    /**
     * Runs once per server player tick at END phase, in this order: ritual, then remote recall,
     * then pending expiry.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        tickRitual(player);
        tickRemoteRecall(player);
        tickPending(player);
    }

    /**
     * Each tick re-checks every start condition plus liveness, dimension, movement and the record.
     * Any failure cancels the recall with a message.
     */
    private static void tickRemoteRecall(ServerPlayer player) {
        RemoteRecallSession session = REMOTE_RECALLS.get(player.m_20148_());
        if (session == null) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        // A record deleted mid-recall becomes null here, which fails validation.
        DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
                .find(session.recordId()).orElse(null);
        boolean valid = player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().m_135782_().equals(session.dimension())
                && !DoriaRitualPolicy.movedTooFar(
                session.startPosition().f_82479_, session.startPosition().f_82480_, session.startPosition().f_82481_,
                player.m_20185_(), player.m_20186_(), player.m_20189_())
                && record != null
                && record.mode() == DoriaConsecrationMode.SANCTUARY
                && record.ownerId().equals(player.m_20148_())
                && DoriaRemoteRecallPolicy.canBegin(now, record.lastIntegrityDamageAt());
        if (!valid) {
            cancelRemoteRecall(player, true, "message.fantasyweapons.doria.remote_recall_cancelled");
            return;
        }
        // Completes once the elapsed ticks reach REMOTE_RECALL_RITUAL_TICKS. A recall started at
        // tick 1000 finishes on the first tick where now minus 1000 is at least that count.
        if (now - session.startedAt() < DoriaRules.REMOTE_RECALL_RITUAL_TICKS) return;
        // Session and lock are released before completion runs, so the player is free again
        // whatever the service returns.
        REMOTE_RECALLS.remove(player.m_20148_());
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(
                DoriaRitualVisualPacket.Kind.REMOTE_RECALL, DoriaRules.REMOTE_RECALL_RITUAL_TICKS), player);
        if (!DoriaSanctuaryService.completeRemoteRecall(player, session.recordId())) {
            feedback(player, "message.fantasyweapons.doria.remote_recall_cancelled");
        }
    }

    /**
     * Validation runs before the completion check, so the world must still be valid on the final
     * tick for the ritual to finish.
     */
    private static void tickRitual(ServerPlayer player) {
        RitualSession session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        Validation v = validateContinuation(player, session);
        if (!v.valid()) { cancelRitual(player, true, v.messageKey()); return; }
        long now = player.f_8924_.m_129783_().m_46467_();
        if (!DoriaRitualPolicy.isComplete(session.startedAt(), now)) return;

        SESSIONS.remove(player.m_20148_());
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRules.RITUAL_TICKS), player);
        // The preselected size comes from the preset stored on the held item.
        DoriaSanctuarySize rememberedSize = DoriaItemIdentity.readSanctuaryPreset(player.m_21205_()).size();
        PendingPlacement pending = new PendingPlacement(session.sourceId(), session.surfacePos(), session.corePos(),
                player.f_8924_.m_129783_().m_46467_() + DoriaRules.RANGE_MENU_TIMEOUT_TICKS, rememberedSize);
        PENDING.put(player.m_20148_(), pending);
        openPlacementMenu(player, pending);
    }

    /**
     * Expiry removes the entry and closes the menu only when a placement menu is open, then always
     * sends the timeout message.
     */
    private static void tickPending(ServerPlayer player) {
        PendingPlacement pending = PENDING.get(player.m_20148_());
        if (pending == null) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        if (!DoriaRitualPolicy.menuExpired(pending.expiresAt(), now)) return;
        PENDING.remove(player.m_20148_());
        if (player.f_36096_ instanceof DoriaRangeMenu menu
                && menu.context() == DoriaRangeMenu.Context.PLACEMENT) {
            player.m_6915_();
        }
        feedback(player, "message.fantasyweapons.doria.range_timeout");
    }

    /**
     * A fresh random menu session id ties later packets to this one menu. handleMenuAction rejects
     * packets carrying any other id.
     */
    private static void openPlacementMenu(ServerPlayer player, PendingPlacement pending) {
        UUID menuSessionId = UUID.randomUUID();
        MenuProvider provider = new SimpleMenuProvider(
                (id, inv, ply) -> {
                    DoriaRangeMenu menu = new DoriaRangeMenu(
                            id, inv, DoriaRangeMenu.Context.PLACEMENT,
                            pending.corePos(), 0, menuSessionId);
                    menu.setSelectedSize(pending.selectedSize());
                    return menu;
                },
                Component.m_237115_("gui.fantasyweapons.doria.range.title"));
        // The buffer carries the same values given to the server menu: context, core position, the
        // 0, the session id and the selected size.
        NetworkHooks.openScreen(player, provider, buffer -> {
            buffer.m_130068_(DoriaRangeMenu.Context.PLACEMENT);
            buffer.m_130064_(pending.corePos());
            buffer.m_130130_(0);
            buffer.m_130077_(menuSessionId);
            buffer.m_130068_(pending.selectedSize());
        });
    }

    /**
     * Start checks in order: overworld only, the item in hand, no existing consecration owned by
     * the player, cooldown, then the target. The first failure sets the message.
     */
    private static Validation validateStart(ServerPlayer player, BlockPos claimedTarget) {
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_))
            return Validation.fail("message.fantasyweapons.doria.overworld_only");
        if (!player.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get()))
            return Validation.fail("message.fantasyweapons.doria.invalid_source");
        DoriaConsecrationSavedData data = DoriaConsecrationSavedData.get(player.f_8924_);
        if (data.findByOwner(player.m_20148_()).isPresent())
            return Validation.fail("message.fantasyweapons.doria.already_active");
        long cooldownUntil = DoriaSanctuaryService.cooldownUntil(player);
        long now = player.f_8924_.m_129783_().m_46467_();
        if (cooldownUntil > now)
            return Validation.fail("message.fantasyweapons.doria.cooldown");
        return validateTarget(player, claimedTarget, claimedTarget.m_7494_());
    }

    /**
     * Per-tick checks. Death or the other player flag, a dimension change, moving too far, or a
     * different item or source id all cancel the ritual. A consecration that now exists for the
     * owner, or a target that stops qualifying, cancels it too.
     */
    private static Validation validateContinuation(ServerPlayer player, RitualSession session) {
        if (!player.m_6084_() || player.m_5833_())
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        if (!player.m_9236_().m_46472_().m_135782_().equals(session.dimension()))
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        if (DoriaRitualPolicy.movedTooFar(session.startPosition().f_82479_, session.startPosition().f_82480_,
                session.startPosition().f_82481_, player.m_20185_(), player.m_20186_(), player.m_20189_()))
            return Validation.fail("message.fantasyweapons.doria.ritual_cancelled");
        ItemStack source = player.m_21205_();
        if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || DoriaItemIdentity.readSourceId(source).filter(session.sourceId()::equals).isEmpty())
            return Validation.fail("message.fantasyweapons.doria.invalid_source");
        if (DoriaConsecrationSavedData.get(player.f_8924_).findByOwner(player.m_20148_()).isPresent())
            return Validation.fail("message.fantasyweapons.doria.already_active");
        return validateTarget(player, session.surfacePos(), session.corePos());
    }

    /**
     * The player's look ray must hit exactly the recorded surface block on its UP face. Further
     * world checks on the core and surface blocks follow, and any failure gives invalid_target.
     */
    static Validation validateTarget(ServerPlayer player, BlockPos surfacePos, BlockPos corePos) {
        HitResult hit = player.m_19907_(DoriaRules.RITUAL_REACH, 0.0F, false);
        if (!(hit instanceof BlockHitResult block) || block.m_6662_() != HitResult.Type.BLOCK
                || block.m_82434_() != Direction.UP || !block.m_82425_().equals(surfacePos))
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        if (!player.m_9236_().m_6857_().m_61937_(corePos) || player.m_9236_().m_151570_(corePos))
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        if (!player.m_9236_().m_8055_(corePos).m_247087_())
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        BlockState surface = player.m_9236_().m_8055_(surfacePos);
        if (!surface.m_60783_(player.m_9236_(), surfacePos, Direction.UP))
            return Validation.fail("message.fantasyweapons.doria.invalid_target");
        return Validation.ok();
    }

    /**
     * Releases the lock and stops visuals only when a ritual was actually removed. A message is
     * sent only if notify is set and a key is given.
     */
    private static void cancelRitual(ServerPlayer player, boolean notify, String messageKey) {
        RitualSession removed = SESSIONS.remove(player.m_20148_());
        if (removed == null) return;
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRules.RITUAL_TICKS), player);
        if (notify && messageKey != null) feedback(player, messageKey);
    }

    private static void cancelRemoteRecall(ServerPlayer player, boolean notify, String messageKey) {
        RemoteRecallSession removed = REMOTE_RECALLS.remove(player.m_20148_());
        if (removed == null) return;
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(
                DoriaRitualVisualPacket.Kind.REMOTE_RECALL, DoriaRules.REMOTE_RECALL_RITUAL_TICKS), player);
        if (notify && messageKey != null) feedback(player, messageKey);
    }

    /**
     * Runs at lowest priority and without receiveCanceled, so only hurt events still uncancelled
     * after all other handlers cancel everything.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, "message.fantasyweapons.doria.ritual_cancelled");
    }

    /**
     * Swapping hands cancels only a ritual, and it does so even if another handler cancelled the
     * swap.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelRitual(player, true, "message.fantasyweapons.doria.ritual_cancelled");
    }

    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    /**
     * Also drops this player's throttle entries so the maps do not keep departed players.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
        LAST_START_PACKET.remove(event.getEntity().m_20148_());
        LAST_MENU_ACTION.keySet().removeIf(key -> key.playerId().equals(event.getEntity().m_20148_()));
    }

    @SubscribeEvent public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelAll(player, null);
    }

    /**
     * The static maps outlive a server instance, so everything is cleared when the server stops.
     */
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        REMOTE_RECALLS.clear();
        PENDING.clear();
        LAST_START_PACKET.clear();
        LAST_MENU_ACTION.clear();
    }

    /**
     * Removes all three kinds of state at once and releases the lock unconditionally. When a
     * remote recall was among them, the recall-specific message replaces the given key.
     */
    private static void cancelAll(ServerPlayer player, String messageKey) {
        boolean hadRitual = SESSIONS.remove(player.m_20148_()) != null;
        boolean hadRemoteRecall = REMOTE_RECALLS.remove(player.m_20148_()) != null;
        boolean hadPending = PENDING.remove(player.m_20148_()) != null;
        ActionLockManager.remove(player, ActionLockIds.DORIA_RITUAL);
        if (hadRitual) {
            ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(DoriaRules.RITUAL_TICKS), player);
        }
        if (hadRemoteRecall) {
            ModMessages.sendToPlayer(DoriaRitualVisualPacket.stopped(
                    DoriaRitualVisualPacket.Kind.REMOTE_RECALL, DoriaRules.REMOTE_RECALL_RITUAL_TICKS), player);
        }
        if ((hadRitual || hadRemoteRecall || hadPending) && messageKey != null) {
            feedback(player, hadRemoteRecall
                    ? "message.fantasyweapons.doria.remote_recall_cancelled" : messageKey);
        }
        // Closes any range menu, whatever its context, when a pending placement was dropped.
        if (hadPending && player.f_36096_ instanceof DoriaRangeMenu) player.m_6915_();
    }

    private static void feedback(ServerPlayer player, String key) {
        player.m_240418_(Component.m_237115_(key), true);
    }

    /**
     * Returns null when the player has no pending placement.
     */
    public static PendingPlacement pendingFor(ServerPlayer player) { return PENDING.get(player.m_20148_()); }

    public record RitualSession(UUID sourceId, BlockPos surfacePos, BlockPos corePos, Vec3 startPosition,
                               ResourceLocation dimension, int hotbarSlot, long startedAt) {}
    private record RemoteRecallSession(UUID recordId, Vec3 startPosition,
                                       ResourceLocation dimension, long startedAt) {}
    private record MenuActionKey(UUID playerId, DoriaMenuActionPacket.Action action) {}
    /**
     * Mutable only in its size. The private constructor and setter mean only the manager creates
     * entries and changes the choice.
     */
    public static final class PendingPlacement {
        private final UUID sourceId; private final BlockPos surfacePos; private final BlockPos corePos;
        private final long expiresAt; private DoriaSanctuarySize selectedSize;
        private PendingPlacement(UUID sourceId, BlockPos surfacePos, BlockPos corePos, long expiresAt,
                                 DoriaSanctuarySize selectedSize) {
            this.sourceId = sourceId; this.surfacePos = surfacePos; this.corePos = corePos;
            this.expiresAt = expiresAt; this.selectedSize = selectedSize;
        }
        public UUID sourceId() { return sourceId; }
        public BlockPos surfacePos() { return surfacePos; }
        public BlockPos corePos() { return corePos; }
        public long expiresAt() { return expiresAt; }
        public DoriaSanctuarySize selectedSize() { return selectedSize; }
        private void setSelectedSize(DoriaSanctuarySize selectedSize) { this.selectedSize = selectedSize; }
    }
    /**
     * Callers read messageKey only when valid is false.
     */
    record Validation(boolean valid, String messageKey) {
        static Validation ok() { return new Validation(true, ""); }
        static Validation fail(String key) { return new Validation(false, key); }
    }
}
