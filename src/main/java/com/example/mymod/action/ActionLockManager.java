/*
 * Keeps a map of lock sources per player UUID and enforces them through Forge event handlers, to
 * restrict what a server player may do. Features register a source under an id and remove it
 * later. Every query first prunes sources whose isStillValid returns false. Only one source
 * decides at a time: the one with the highest priority, with ties going to the smallest id.
 * Cancellable actions are blocked in HIGHEST-priority handlers, while reconcile at the end of each
 * tick pushes slot, container and item-use state back toward what that source demands. A player's
 * state is dropped on login, respawn and logout, and all state is dropped on server stop.
 */
package com.example.mymod.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ActionLockManager {
    /**
     * Entries are created lazily by state() and removed per player by the lifecycle handlers. An
     * entry can stay, empty, after its last source is removed.
     */
    private static final Map<UUID, PlayerActionState> STATES = new HashMap<>();

    private ActionLockManager() {
    }

    public static void register(ServerPlayer player, ActionLockSource source) {
        // A null or blank id is rejected because the id is the map key that remove, hasSource and
        // the tie-break depend on.
        if (player == null || source == null || source.id() == null || source.id().isBlank()) {
            throw new IllegalArgumentException("Action locks require a player and stable id");
        }
        // Registering the same id again replaces the earlier source rather than adding a second
        // one.
        state(player).sources.put(source.id(), source);
    }

    public static void remove(ServerPlayer player, String sourceId) {
        // This method neither prunes nor creates state. Removing an unknown id, or removing for a
        // player with no entry, does nothing.
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.sources.remove(sourceId);
        }
    }

    public static boolean isLocked(ServerPlayer player) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        return state != null && !state.sources.isEmpty();
    }

    public static boolean hasSource(ServerPlayer player, String sourceId) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        return state != null && state.sources.containsKey(sourceId);
    }

    public static Set<String> activeSources(ServerPlayer player) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null || state.sources.isEmpty()) {
            return Set.of();
        }
        // Returns a read-only copy in ascending id order, so later registrations or removals do
        // not change a set already handed out.
        return Collections.unmodifiableSet(new LinkedHashSet<>(state.sources.keySet()));
    }

    public static boolean canStart(ServerPlayer player, String requestedSourceId) {
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        // A start is refused whenever another source holds the player. With sources {a}, a request
        // for a passes, but with {a, b} requests for both a and b are refused.
        return state == null || state.sources.isEmpty()
                || (state.sources.size() == 1 && state.sources.containsKey(requestedSourceId));
    }

    public static boolean canPerform(ServerPlayer player, ActionType action) {
        // Only the winning source is consulted, so a lower-priority source cannot deny an action
        // that the winner allows.
        ActionLockSource source = activeSource(player);
        return source == null || source.allows(action);
    }

    public static boolean canPerform(ServerPlayer player, String ownerSourceId, ActionType action) {
        ActionLockSource source = activeSource(player);
        // While any source is active, the action passes only if the winning source's id equals
        // ownerSourceId and that source allows the action.
        return source == null || (source.id().equals(ownerSourceId) && source.allows(action));
    }

    public static void reconcile(ServerPlayer player) {
        prune(player);
        ActionLockSource source = activeSource(player);
        if (source == null) {
            return;
        }

        // A slot index outside 0..8, including the default -1, means no hotbar slot is forced.
        int lockedSlot = source.lockedHotbarSlot(player);
        if (lockedSlot >= 0 && lockedSlot < 9 && player.m_150109_().f_35977_ != lockedSlot) {
            // When the field differs, it is overwritten on the server and the same index is sent
            // in a ClientboundSetCarriedItemPacket, so the client is told the new slot.
            player.m_150109_().f_35977_ = lockedSlot;
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(lockedSlot));
            player.f_36095_.m_38946_();
        }

        // Closing runs only when the source asks for it and f_36096_ is a different object from
        // f_36095_.
        if (source.closesContainers() && player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        // If m_6117_ returns true and the source rejects the stack from m_21211_, m_5810_ is
        // called; the check repeats every tick.
        if (player.m_6117_() && !source.allowsItemUse(player.m_21211_())) {
            player.m_5810_();
        }
    }

    private static ActionLockSource activeSource(ServerPlayer player) {
        // Pruning comes first, so an expired source can never win.
        prune(player);
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state == null) {
            return null;
        }

        // Highest priority wins; ties go to the lexicographically smallest id
        ActionLockSource selected = null;
        // Sources are scanned in ascending id order, so on a tie the first one seen already has
        // the smallest id. With priorities a=5, b=5 and c=7, c wins; without c, a wins.
        for (ActionLockSource source : state.sources.values()) {
            if (selected == null || source.priority() > selected.priority()
                    || (source.priority() == selected.priority() && source.id().compareTo(selected.id()) < 0)) {
                selected = source;
            }
        }
        return selected;
    }

    private static void prune(ServerPlayer player) {
        PlayerActionState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.sources.values().removeIf(source -> !source.isStillValid(player));
        }
    }

    private static PlayerActionState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerActionState());
    }

    /**
     * Returns true when the winning source forbids the action, and false when there is no source.
     */
    private static boolean denies(ServerPlayer player, ActionType action) {
        return !canPerform(player, action);
    }

    private static boolean deniesItemUse(ServerPlayer player, ItemStack stack) {
        ActionLockSource source = activeSource(player);
        // Goes through allowsItemUse so that a source can judge individual stacks; by default that
        // method falls back to USE_ITEM.
        return source != null && !source.allowsItemUse(stack);
    }

    /**
     * LOWEST priority and the END phase let other tick handlers act first, so reconcile corrects
     * the state they leave behind in that tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    /**
     * With HIGHEST priority, these handlers cancel actions before listeners at lower priorities
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.ATTACK)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && denies(player, ActionType.BREAK_BLOCK)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.BREAK_BLOCK)) {
            // Besides cancelling the click, both the block and item results are set to DENY.
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && deniesItemUse(player, event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && deniesItemUse(player, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_BLOCK)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_ENTITY)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.INTERACT_ENTITY)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * receiveCanceled lets this handler run even when another listener has already canceled the
     * toss, so the stack is still restored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && denies(player, ActionType.DROP_ITEM)) {
            event.setCanceled(true);
            // The stack is read from the item entity and put back into the player's inventory
            // before m_146870_ is called on that entity.
            restoreCanceledToss(player, event.getEntity().m_32055_());
            event.getEntity().m_146870_();
            return;
        }
    }

    private static void restoreCanceledToss(ServerPlayer player, ItemStack droppedStack) {
        if (droppedStack.m_41619_()) {
            return;
        }

        ItemStack remaining = droppedStack.m_41777_();
        int selected = player.m_150109_().f_35977_;
        ItemStack selectedStack = player.m_150109_().m_8020_(selected);
        // Placement follows a set order. An empty selected slot takes the whole stack, and
        // otherwise a matching stack is topped up. Anything left goes to m_36054_ and, if some
        // still remains, to m_7197_.
        if (selectedStack.m_41619_()) {
            player.m_150109_().m_6836_(selected, remaining);
            remaining = ItemStack.f_41583_;
        } else if (ItemStack.m_150942_(selectedStack, remaining)) {
            // Only the room left in the selected stack is moved. With 60 of a maximum 64 selected
            // and 10 dropped, 4 are transferred and 6 remain.
            int transferable = Math.min(
                    remaining.m_41613_(),
                    selectedStack.m_41741_() - selectedStack.m_41613_()
            );
            if (transferable > 0) {
                selectedStack.m_41769_(transferable);
                remaining.m_41774_(transferable);
            }
        }

        if (!remaining.m_41619_()) {
            player.m_150109_().m_36054_(remaining);
        }
        if (!remaining.m_41619_()) {
            // What still does not fit is dropped back into the world so it is not lost.
            player.m_7197_(remaining, false, true);
        }

        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.SWAP_HAND)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // The open event itself is not cancelled; m_6915_ is called on the player instead.
        if (event.getEntity() instanceof ServerPlayer player && denies(player, ActionType.OPEN_CONTAINER)) {
            player.m_6915_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and respawn clear the player's state, so sources from before do not carry over and
        // must be registered again.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout removes the entry, so STATES keeps no state for players who have left.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    private static final class PlayerActionState {
        /**
         * A TreeMap keeps ids sorted, and both the order of activeSources and the tie-break in
         * activeSource rely on that.
         */
        private final Map<String, ActionLockSource> sources = new TreeMap<>();
    }
}
