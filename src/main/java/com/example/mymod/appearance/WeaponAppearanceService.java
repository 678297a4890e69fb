/*
 * Serves weapon appearance requests on the server for one player, routing each client action
 * through the codex and discovery gate in handle to the listing, lock, reforge or top-up step.
 * Each weapon's appearance state lives on its own item stack through WeaponAppearanceData read and
 * save, so every request locates the weapon again by instance id instead of keeping state between
 * calls. Reforging is paid with MYRIAD_STONE items, counted and spent across the whole inventory,
 * and a LOOT_TOKEN can be traded for two stones. Every path ends by answering with a
 * WeaponAppearanceSnapshotPacket or a message key.
 */
package com.example.mymod.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceService {
    /**
     * Entry id that makes handle work on every definition the player can access; under it only
     * OPEN and TOP_UP do anything.
     */
    public static final String ALL_ENTRY_ID = "fantasyweapons:all_appearance_entries";

    /**
     * Reforge price indexed by the number of locked slots, read through costForLocks, which clamps
     * the index.
     */
    private static final int[] LOCK_COSTS = {1, 2, 3, 5, 7};
    /**
     * Instance id that topUp treats as not naming any weapon, so it only checks that some eligible
     * weapon exists.
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    private WeaponAppearanceService() {
    }

    public enum Action {
        OPEN,
        SELECT,
        TOGGLE_LOCK,
        REFORGE,
        REFORGE_CONFIRMED,
        REFRESH,
        TOP_UP
    }

    /**
     * Each per-entry action first needs a registered definition and hasAccess; a failed check
     * returns with no reply, so the client gets no packet or message.
     */
    public static void handle(ServerPlayer player, String entryId, Action action, UUID instanceId, int slot) {
        if (ALL_ENTRY_ID.equals(entryId)) {
            if (action == Action.OPEN) {
                sendSelectionAll(player);
            } else if (action == Action.TOP_UP) {
                topUpAll(player);
            }
            return;
        }

        // An unknown entryId gives null here and is dropped by the check below.
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(entryId).orElse(null);
        if (definition == null || !hasAccess(player, entryId)) {
            return;
        }
        switch (action) {
            case OPEN -> sendSelection(player, definition);
            case SELECT -> sendSelectedState(player, definition, instanceId, true, false, 0, -1, "");
            case TOGGLE_LOCK -> toggleLock(player, definition, instanceId, slot);
            case REFORGE -> reforge(player, definition, instanceId, false);
            case REFORGE_CONFIRMED -> reforge(player, definition, instanceId, true);
            case REFRESH -> sendSelectedState(player, definition, instanceId, false, false, 0, -1, "");
            case TOP_UP -> topUp(player, definition, instanceId);
            default -> {
            }
        }
    }

    private static void sendSelection(ServerPlayer player, WeaponAppearanceDefinition definition) {
        sendSelection(player, definition, "");
    }

    private static void sendSelection(ServerPlayer player, WeaponAppearanceDefinition definition, String messageKey) {
        sendSelection(player, List.of(definition), messageKey);
    }

    /**
     * Keeps registry order, which matters because sendSelection gives each stack to the first
     * accepting definition in the list.
     */
    private static void sendSelectionAll(ServerPlayer player) {
        List<WeaponAppearanceDefinition> accessible = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            if (hasAccess(player, definition.entryId())) {
                accessible.add(definition);
            }
        }
        sendSelection(player, accessible, "");
    }

    /**
     * Builds the candidate list one inventory slot at a time, and gives up to one candidate per
     * slot.
     */
    private static void sendSelection(ServerPlayer player, List<WeaponAppearanceDefinition> definitions, String messageKey) {
        List<WeaponAppearanceSnapshotPacket.Candidate> candidates = new ArrayList<>();
        Set<UUID> observedIds = new HashSet<>();
        Inventory inventory = player.m_150109_();
        boolean changed = false;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            WeaponAppearanceDefinition definition = null;
            // When several definitions accept the same stack, the first one in the list wins.
            for (WeaponAppearanceDefinition candidateDefinition : definitions) {
                if (candidateDefinition.accepts(stack)) {
                    definition = candidateDefinition;
                    break;
                }
            }
            if (definition == null) {
                continue;
            }
            WeaponAppearanceDefinition selectedDefinition = definition;
            // A stack with no stored data gets fresh data here, and the save below writes it, so
            // opening the list is what starts tracking a new weapon.
            WeaponAppearanceData data = WeaponAppearanceData.read(stack, selectedDefinition)
                    .orElseGet(() -> WeaponAppearanceData.create(selectedDefinition, player.m_217043_()));
            // Duplicate instance ids (e.g. copied stacks) get a fresh id so each weapon stays addressable
            if (!observedIds.add(data.instanceId())) {
                data.regenerateInstanceId();
                observedIds.add(data.instanceId());
                changed = true;
            }
            // Stacks are saved even when nothing changed, so the saved form always matches the
            // repaired data.
            changed |= data.repair(selectedDefinition, player.m_217043_());
            data.save(stack);
            // The packet carries a copy of the stack, so later edits to the inventory stack do not
            // change what was sent.
            candidates.add(new WeaponAppearanceSnapshotPacket.Candidate(
                    selectedDefinition.entryId(),
                    data.instanceId(),
                    slot,
                    stack.m_41777_()
            ));
        }
        // Also runs when data was only created or saved, since each candidate's stack was written
        // to.
        if (changed || !candidates.isEmpty()) {
            inventory.m_6596_();
            player.f_36095_.m_38946_();
        }
        if (candidates.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.appearance.no_weapon"), true);
            return;
        }
        // An empty list returned above, so a list of two or more definitions sends ALL_ENTRY_ID
        // and a single one sends its own entry id.
        ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket((byte) 0, true,
                definitions.size() == 1 ? definitions.get(0).entryId() : ALL_ENTRY_ID,
                candidates, new UUID(0L, 0L), ItemStack.f_41583_, currencyCount(player), lootTokenCount(player), false,
                false, 0, -1, messageKey), player);
    }


    /**
     * Same exchange as topUp but with no weapon check, and it always answers with the full
     * accessible listing.
     */
    private static void topUpAll(ServerPlayer player) {
        String messageKey;
        // Checks the token count, then room for the two stones, then spends the token, so a full
        // inventory leaves the token unspent.
        if (lootTokenCount(player) <= 0) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else if (!canStoreCurrency(player, 2)) {
            messageKey = "message.fantasyweapons.appearance.inventory_full";
        } else if (!consumeLootToken(player, 1)) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else {
            player.m_150109_().m_150079_(new ItemStack(MyMod.MYRIAD_STONE.get(), 2));
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            messageKey = "message.fantasyweapons.appearance.top_up_complete";
        }
        List<WeaponAppearanceDefinition> accessible = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            if (hasAccess(player, definition.entryId())) {
                accessible.add(definition);
            }
        }
        sendSelection(player, accessible, messageKey);
    }

    /**
     * Checks the weapon before any token is spent: with EMPTY_ID any accepted stack is enough,
     * while a stale instance id gets the weapon_moved listing.
     */
    private static void topUp(ServerPlayer player, WeaponAppearanceDefinition definition, UUID instanceId) {
        if (EMPTY_ID.equals(instanceId)) {
            if (!hasEligibleWeapon(player, definition)) {
                player.m_5661_(Component.m_237115_(
                        "message.fantasyweapons.appearance.no_weapon"), true);
                return;
            }
        } else if (find(player, definition, instanceId).isEmpty()) {
            sendSelection(player, definition, "message.fantasyweapons.appearance.weapon_moved");
            return;
        }
        String messageKey;
        if (lootTokenCount(player) <= 0) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else if (!canStoreCurrency(player, 2)) {
            messageKey = "message.fantasyweapons.appearance.inventory_full";
        } else if (!consumeLootToken(player, 1)) {
            messageKey = "message.fantasyweapons.appearance.missing_loot_token";
        } else {
            // Adds the stones only after consumeLootToken succeeded, so one token always gives
            // exactly two stones.
            player.m_150109_().m_150079_(new ItemStack(MyMod.MYRIAD_STONE.get(), 2));
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
            messageKey = "message.fantasyweapons.appearance.top_up_complete";
        }

        // Answers in the view the client asked from: the list for EMPTY_ID, the single weapon
        // otherwise.
        if (EMPTY_ID.equals(instanceId)) {
            sendSelection(player, definition, messageKey);
        } else {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1, messageKey);
        }
    }

    /**
     * Only an unlocked, reforgeable slot below unlockedCount can change; an out-of-range or fixed
     * slot is ignored with no reply.
     */
    private static void toggleLock(ServerPlayer player, WeaponAppearanceDefinition definition, UUID instanceId, int slot) {
        LocatedAppearance located = find(player, definition, instanceId).orElse(null);
        if (located == null) {
            sendSelection(player, definition);
            return;
        }
        WeaponAppearanceData data = located.data();
        if (slot < 0 || slot >= data.unlockedCount() || !definition.slot(slot).reforgeable()) {
            return;
        }
        // Unlocking is always allowed. Locking is refused when it would leave no reforgeable slot:
        // with two available slots one may be locked, with one left the request gets
        // need_unlocked_slot.
        boolean nextLocked = !data.isLocked(slot);
        // At least one slot must stay reforgeable
        if (nextLocked && availableReforgeSlots(data, definition) <= 1) {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.need_unlocked_slot");
            return;
        }
        data.setLocked(slot, nextLocked);
        data.save(located.stack());
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        // A lower pitch plays for locking (0.78) and a higher one for unlocking (1.18).
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.get(),
                SoundSource.PLAYERS, 0.45F, nextLocked ? 0.78F : 1.18F);
        sendSelectedState(player, definition, instanceId, false, false, 0, -1, "");
    }

    /**
     * Works on a copy of the weapon data, so any early return, including the failed payment below,
     * leaves the stack unchanged.
     */
    private static void reforge(ServerPlayer player, WeaponAppearanceDefinition definition, UUID instanceId, boolean confirmed) {
        LocatedAppearance located = find(player, definition, instanceId).orElse(null);
        if (located == null) {
            sendSelection(player, definition);
            return;
        }
        WeaponAppearanceData current = located.data();
        int availableSlots = availableReforgeSlots(current, definition);
        if (availableSlots <= 0) {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.need_unlocked_slot");
            return;
        }
        // An unconfirmed reforge that would reroll an unlocked JI slot stops here and asks the
        // client to confirm; REFORGE_CONFIRMED skips this check.
        if (!confirmed && hasUnlockedJiSlot(current, definition)) {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.confirm_extreme_reforge", true);
            return;
        }
        // The price depends only on the lock count: 0 locks cost 1, 3 locks cost 5, and 4 or more
        // cost 7.
        int cost = costForLocks(current.lockedCount());
        if (currencyCount(player) < cost) {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.missing_currency");
            return;
        }
        RandomSource random = player.m_217043_();
        WeaponAppearanceData next = current.copy();
        int changedMask = 0;
        boolean jiResult = false;
        // Bounds, lock and reforgeable checks read the old data, so options set on the copy do not
        // affect later slots in this loop.
        for (int slot = 0; slot < current.unlockedCount(); slot++) {
            if (current.isLocked(slot) || !definition.slot(slot).reforgeable()) {
                continue;
            }
            // Each slot's pity counter and the config pity values go into the draw; drawing JI
            // resets that counter and any other rarity raises it by one.
            AppearanceOption nextOption = definition.slot(slot).drawWithJiPity(random,
                    current.optionId(slot), current.jiMisses(slot),
                    AppearanceConfig.JI_PITY_THRESHOLD.get(),
                    AppearanceConfig.JI_PITY_CHANCE_AT_THRESHOLD.get().floatValue(),
                    AppearanceConfig.JI_PITY_CHANCE_STEP.get().floatValue(),
                    AppearanceConfig.JI_PITY_CHANCE_CAP.get().floatValue());
            next.setOption(slot, nextOption);
            if (nextOption.rarity() == AppearanceRarity.JI) {
                next.resetJiMisses(slot);
                jiResult = true;
            } else {
                next.incrementJiMisses(slot);
            }
            // Each rerolled slot sets its bit, so rerolling slots 0 and 2 gives a mask of 0b101,
            // which is 5.
            changedMask |= 1 << slot;
        }
        // A critical is only rolled while some slot is still locked; it unlocks the next slot at
        // once and adds that slot's bit to the mask.
        boolean critical = !next.allSlotsUnlocked()
                && random.m_188500_() < AppearanceConfig.REFORGE_CRITICAL_CHANCE.get();
        int unlockedSlot = -1;
        if (critical) {
            unlockedSlot = next.unlockNext(definition, random);
            changedMask |= 1 << unlockedSlot;
            jiResult |= next.rarity(unlockedSlot) == AppearanceRarity.JI;
        } else if (!next.allSlotsUnlocked()) {
            next.setProgress(next.progress() + 4);
            if (next.progress() >= 100) {
                unlockedSlot = next.unlockNext(definition, random);
                changedMask |= 1 << unlockedSlot;
            }
        }

        // Payment comes after the draws but before the save, so a failed payment keeps the old
        // appearance and the draws are discarded.
        if (!consumeCurrency(player, cost)) {
            sendSelectedState(player, definition, instanceId, false, false, 0, -1,
                    "message.fantasyweapons.appearance.missing_currency");
            return;
        }
        next.save(located.stack());
        // Called after the new data is saved, so it sees the reforged stack.
        YingJieAscensionManager.refreshAppearanceAfterReforge(player, located.stack());
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        playReforgeFeedback(player, jiResult, unlockedSlot >= 0);
        sendSelectedState(player, definition, instanceId, false, critical, changedMask, unlockedSlot,
                unlockedSlot >= 0 ? "message.fantasyweapons.appearance.slot_unlocked" : "");
    }

    private static void sendSelectedState(ServerPlayer player, WeaponAppearanceDefinition definition, UUID instanceId,
            boolean openScreen, boolean critical, int changedMask, int unlockedSlot, String messageKey) {
        sendSelectedState(player, definition, instanceId, openScreen, critical, changedMask, unlockedSlot, messageKey, false);
    }

    /**
     * Finds the weapon again rather than trusting the caller, so a weapon that moved away between
     * request and reply gets weapon_moved, plus the listing when a screen was to open.
     */
    private static void sendSelectedState(ServerPlayer player, WeaponAppearanceDefinition definition, UUID instanceId,
            boolean openScreen, boolean critical, int changedMask, int unlockedSlot, String messageKey,
            boolean confirmationRequired) {
        LocatedAppearance located = find(player, definition, instanceId).orElse(null);
        if (located == null) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.appearance.weapon_moved"), true);
            if (openScreen) {
                sendSelection(player, definition);
            }
            return;
        }
        ModMessages.sendToPlayer(new WeaponAppearanceSnapshotPacket((byte) 1, openScreen, definition.entryId(),
                List.of(), instanceId, located.stack().m_41777_(), currencyCount(player), lootTokenCount(player),
                critical, confirmationRequired, changedMask, unlockedSlot, messageKey), player);
    }

    /**
     * Only unlocked, reforgeable JI slots count, because only those would be rerolled by a
     * reforge.
     */
    private static boolean hasUnlockedJiSlot(WeaponAppearanceData data, WeaponAppearanceDefinition definition) {
        for (int slot = 0; slot < data.unlockedCount(); slot++) {
            if (definition.slot(slot).reforgeable() && !data.isLocked(slot)
                    && data.rarity(slot) == AppearanceRarity.JI) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the slots a reforge would reroll; reforge and toggleLock both depend on this count.
     */
    private static int availableReforgeSlots(WeaponAppearanceData data, WeaponAppearanceDefinition definition) {
        int available = 0;
        for (int slot = 0; slot < data.unlockedCount(); slot++) {
            if (definition.slot(slot).reforgeable() && !data.isLocked(slot)) {
                available++;
            }
        }
        return available;
    }

    /**
     * Gives the first accepted stack whose stored id matches; stacks with no saved data are
     * skipped, not created, so a weapon must have been listed first.
     */
    private static Optional<LocatedAppearance> find(ServerPlayer player, WeaponAppearanceDefinition definition,
            UUID instanceId) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (definition.accepts(stack)) {
                Optional<WeaponAppearanceData> data = WeaponAppearanceData.read(stack, definition);
                if (data.isPresent() && data.get().instanceId().equals(instanceId)) {
                    WeaponAppearanceData resolved = data.get();
                    // Writes the repaired data back at once, so callers get a located stack that
                    // matches its saved data.
                    if (resolved.repair(definition, player.m_217043_())) {
                        resolved.save(stack);
                        inventory.m_6596_();
                    }
                    return Optional.of(new LocatedAppearance(slot, stack, resolved));
                }
            }
        }
        return Optional.empty();
    }

    private static boolean hasEligibleWeapon(ServerPlayer player, WeaponAppearanceDefinition definition) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (definition.accepts(inventory.m_8020_(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up the counts of every slot holding MYRIAD_STONE, across all inventory slots.
     */
    public static int currencyCount(ServerPlayer player) {
        int count = 0;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public static int lootTokenCount(ServerPlayer player) {
        // Uses the inventory's own item count, not the slot loop used for stones.
        return player.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
    }

    public static int costForLocks(int lockedCount) {
        // Clamping maps a negative count to index 0 and any count above 4 to index 4, so 9 locks
        // still cost 7.
        return LOCK_COSTS[Math.max(0, Math.min(LOCK_COSTS.length - 1, lockedCount))];
    }

    /**
     * The pre-check means it either spends the full amount or nothing; stones are taken in slot
     * order, so stacks of 1 and 5 paying 3 give up 1 and then 2.
     */
    private static boolean consumeCurrency(ServerPlayer player, int amount) {
        if (currencyCount(player) < amount) {
            return false;
        }
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                continue;
            }
            int taken = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(taken);
            remaining -= taken;
        }
        inventory.m_6596_();
        return remaining == 0;
    }

    /**
     * Same all-or-nothing, slot-order spending as consumeCurrency, applied to LOOT_TOKEN.
     */
    private static boolean consumeLootToken(ServerPlayer player, int amount) {
        if (lootTokenCount(player) < amount) {
            return false;
        }
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_150930_(MyMod.LOOT_TOKEN.get())) {
                continue;
            }
            int taken = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(taken);
            remaining -= taken;
        }
        inventory.m_6596_();
        return remaining == 0;
    }

    /**
     * Counts free space for stones: room left in existing stone stacks plus a full stack for each
     * empty main inventory slot, stopping as soon as the amount fits.
     */
    private static boolean canStoreCurrency(ServerPlayer player, int amount) {
        int remaining = amount;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_150930_(MyMod.MYRIAD_STONE.get())) {
                // An over-full stack counts as zero room, not negative, because of Math.max.
                remaining -= Math.max(0, stack.m_41741_() - stack.m_41613_());
            } else if (stack.m_41619_() && slot < inventory.f_35974_.size()) {
                remaining -= MyMod.MYRIAD_STONE.get().m_7968_().m_41741_();
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both conditions are needed: holding a codex anywhere and having discovered this entry.
     * Missing player data counts as no access.
     */
    private static boolean hasAccess(ServerPlayer player, String entryId) {
        if (!hasCodex(player)) {
            return false;
        }
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasCodexDiscovery(entryId))
                .orElse(false);
    }

    private static boolean hasCodex(ServerPlayer player) {
        // The two stacks checked first are matched by item class, so any CodexItem counts there;
        // the inventory scan after only matches MyMod.CODEX.
        if (player.m_21205_().m_41720_() instanceof CodexItem
                || player.m_21206_().m_41720_() instanceof CodexItem) {
            return true;
        }
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (inventory.m_8020_(slot).m_150930_(MyMod.CODEX.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A JI result gets a different sound, louder at 1.15 volume, pitch 1.3 and 32 particles;
     * otherwise pitch 1.08 if a slot was unlocked, else 0.92, with 12 particles.
     */
    private static void playReforgeFeedback(ServerPlayer player, boolean jiResult, boolean unlocked) {
        player.m_9236_().m_5594_(null, player.m_20183_(),
                jiResult ? SoundEvents.f_11859_ : SoundEvents.f_11887_,
                SoundSource.PLAYERS, jiResult ? 1.15F : 0.75F, jiResult ? 1.3F : unlocked ? 1.08F : 0.92F);
        // Particles are only spawned when the level is a ServerLevel.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(jiResult ? ParticleTypes.f_123810_ : ParticleTypes.f_123809_,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), jiResult ? 32 : 12,
                    0.55D, 0.8D, 0.55D, jiResult ? 0.08D : 0.04D);
        }
    }

    /**
     * Pairs a found slot index with the stack the inventory returned, which saves write into, and
     * the data already repaired by find.
     */
    private record LocatedAppearance(int inventorySlot, ItemStack stack, WeaponAppearanceData data) {
    }
}
