/*
 * Runs the server-side loot token draw and the per-player result warehouse. A draw checks the pool
 * and the token count, takes the tokens, and rolls each result through a pity counter, a legendary
 * bonus branch and a weighted table. It then stores the batch in the player's LootWarehouseData,
 * saves the player and sends the results. Warehouse actions claim, store, dissolve or reroll the
 * active batch or withdraw archived entries, and most of them end with feedback and a
 * SyncLootPoolsPacket. The pity counter lives in the player's persistent data, while RANDOM and
 * the loot table are static and shared by all players.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.baoshi.mixin.LootTokenPlayerListInvoker;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.LootWarehouseFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SendLootResultPacket;
import com.example.mymod.networking.SyncLootPoolsPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

public final class LootTokenHandler {
    /**
     * Key of an int in the player's persistent data that holds the pulls since the last legendary;
     * copyPityOnClone carries it over when the player is cloned.
     */
    private static final String PITY_COUNTER_KEY = "mymod:loot_token_pity_counter";
    /**
     * When the counter reaches this value, the pull is forced to a legendary. getPity and
     * copyPityOnClone also clamp stored values to it.
     */
    public static final int PITY_THRESHOLD = 180;
    /**
     * Extra legendary chance per pull on top of the table's own share. rollLegendaryRateBonus
     * turns it into a separate branch so that the two add up.
     */
    private static final float LEGENDARY_RATE_BONUS = 0.01F;
    /**
     * A single source shared by every player and every supplier below, including the stack sizes
     * rolled when a supplier runs.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Weighted table walked in insertion order by rollWeightedEntry. totalWeight is the sum of its
     * weights and only addLoot changes it.
     */
    private static final List<LootEntry> LOOT_POOL = new ArrayList<>();
    private static final List<LootTokenPools.FeaturedReward> LEGENDARY_REWARDS = LootTokenPools.allLegendaryRewards();
    /**
     * The legendary rewards also go into LOOT_POOL with these same weights, so their share of the
     * table is LEGENDARY_WEIGHT / totalWeight. This field is set before the static block runs.
     */
    private static final int LEGENDARY_WEIGHT = LEGENDARY_REWARDS.stream().mapToInt(LootTokenPools.FeaturedReward::normalWeight).sum();
    /**
     * It has no initializer, so the addLoot calls in the static block add up from 0. With the
     * weights below it ends as LEGENDARY_WEIGHT + 1795 + 5 for each refined reward.
     */
    private static int totalWeight;

    static {
        // Legendary rewards enter the table at their normal weight as EPIC entries. Any result
        // from this table that counts as legendary still resets pity in draw.
        for (LootTokenPools.FeaturedReward reward : LEGENDARY_REWARDS) {
            addLoot(reward::createStack, reward.normalWeight(), Rarity.EPIC);
        }

        addLoot(() -> new ItemStack(Items.f_42437_), 30, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42104_), 1, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42686_), 4, Rarity.EPIC);
        addLoot(() -> new ItemStack(Items.f_42679_), 10, Rarity.EPIC);

        addLoot(() -> new ItemStack(Items.f_265918_), 10, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42792_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_254737_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42606_), 30, Rarity.RARE);
        addLoot(() -> new ItemStack(Items.f_42436_), 50, Rarity.RARE);
        // Each refined reward gets weight 5, and its Supplier is only resolved when the entry is
        // rolled.
        for (Supplier<Item> refinedReward : LootTokenPools.refinedRewards()) {
            addLoot(() -> new ItemStack(refinedReward.get()), 5, Rarity.RARE);
        }

        // These are method references, so a new book or disc is chosen on every roll and not once
        // here. MUSIC_DISCS is declared after this block, which works because getRandomMusicDisc
        // is not called while the class initialises.
        addLoot(LootTokenHandler::createRandomEnchantedBook, 150, Rarity.RARE);
        addLoot(LootTokenHandler::getRandomMusicDisc, 40, Rarity.RARE);

        // Stack counts are rolled from RANDOM on each draw and start at 1.
        addLoot(() -> new ItemStack(Items.f_42415_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42584_, 1 + RANDOM.m_188503_(6)), 30, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42616_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42417_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42612_, 1 + RANDOM.m_188503_(5)), 70, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42534_, 1 + RANDOM.m_188503_(8)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42412_, 1 + RANDOM.m_188503_(18)), 60, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42737_, 1 + RANDOM.m_188503_(10)), 60, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_151049_, 1 + RANDOM.m_188503_(2)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_42517_, 1 + RANDOM.m_188503_(6)), 50, Rarity.UNCOMMON);
        addLoot(() -> new ItemStack(Items.f_41999_, 1 + RANDOM.m_188503_(2)), 70, Rarity.UNCOMMON);

        addLoot(() -> new ItemStack(Items.f_42416_, 1 + RANDOM.m_188503_(10)), 120, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42580_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42486_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42582_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42659_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42530_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42698_, 16), 50, Rarity.COMMON);
        addLoot(() -> new ItemStack(Items.f_42677_, 8), 50, Rarity.UNCOMMON);
        // The token can roll itself. Those tokens stay in the batch and are not part of the token
        // count sent with the result until they are claimed.
        addLoot(() -> new ItemStack(MyMod.LOOT_TOKEN.get(), 1 + RANDOM.m_188503_(10)), 50, Rarity.RARE);
        // The heaviest entry, and the same stack that rollWeightedEntry falls back to.
        addLoot(() -> new ItemStack(Items.f_42594_, 16), 300, Rarity.COMMON);
    }

    private static final List<Item> MUSIC_DISCS = List.of(
            Items.f_42752_,
            Items.f_42701_,
            Items.f_42702_,
            Items.f_42703_,
            Items.f_42704_,
            Items.f_42705_,
            Items.f_42706_,
            Items.f_42707_,
            Items.f_42708_,
            Items.f_42709_,
            Items.f_42710_,
            Items.f_42711_,
            Items.f_186363_,
            Items.f_220217_,
            Items.f_42712_,
            Items.f_283830_);

    private LootTokenHandler() {
    }

    /**
     * Entry point for a fresh 1-pull or 10-pull. Unlike a reroll, it is refused while a batch is
     * still pending.
     */
    public static void generateLootForPlayer(ServerPlayer serverPlayer, int count, ResourceLocation poolId) {
        draw(serverPlayer, count, poolId, false);
    }

    /**
     * Sends the whole UI state: pool infos, the clamped pity, the token count, archived entries as
     * views, active entries as stacks at their counts, and the active pool id. The pool id falls
     * back to the normal pool when the player has no warehouse.
     */
    public static void sendPoolSync(ServerPlayer serverPlayer) {
        LootWarehouseData warehouse = warehouse(serverPlayer);
        List<LootWarehouseViewEntry> archived = warehouse == null
                ? List.of()
                : warehouse.archivedEntries().stream()
                        .map(entry -> new LootWarehouseViewEntry(entry.id(), entry.template(), entry.count()))
                        .toList();
        List<ItemStack> active = warehouse == null
                ? List.of()
                : warehouse.activeEntries().stream().map(entry -> entry.createStack(entry.count())).toList();
        ModMessages.sendToPlayer(
                new SyncLootPoolsPacket(
                        LootTokenPools.createPoolInfos(serverPlayer),
                        getPity(serverPlayer),
                        countTokens(serverPlayer),
                        archived,
                        active,
                        warehouse == null ? LootTokenPools.NORMAL_POOL_ID : warehouse.activePoolId()),
                serverPlayer);
    }

    /**
     * Requests are ignored without feedback or sync when the player's data has no warehouse.
     * entryId is read only by WITHDRAW_ENTRY.
     */
    public static void handleWarehouseAction(ServerPlayer serverPlayer, LootWarehouseActionPacket.Action action, long entryId) {
        LootWarehouseData warehouse = warehouse(serverPlayer);
        if (warehouse == null) {
            return;
        }

        switch (action) {
            case DISSOLVE_CURRENT -> dissolveCurrent(serverPlayer, warehouse);
            case CLAIM_CURRENT -> claimCurrent(serverPlayer, warehouse);
            case STORE_CURRENT -> storeCurrent(serverPlayer, warehouse);
            case REROLL_TEN -> rerollTen(serverPlayer, warehouse);
            case WITHDRAW_ENTRY -> withdrawEntry(serverPlayer, warehouse, entryId);
            case CLAIM_WAREHOUSE -> claimWarehouse(serverPlayer, warehouse);
        }
    }

    /**
     * Every check runs before the old batch is archived and the tokens are taken, so a refused
     * draw or reroll changes nothing. archiveExisting is true only for rerolls, which replace a
     * pending batch instead of being blocked by it.
     */
    private static void draw(ServerPlayer serverPlayer, int count, ResourceLocation poolId, boolean archiveExisting) {
        // Any other count is dropped with no feedback or sync.
        if (count != 1 && count != 10) {
            return;
        }

        LootWarehouseData warehouse = warehouse(serverPlayer);
        if (warehouse == null) {
            return;
        }
        if (warehouse.hasActiveBatch() && !archiveExisting) {
            feedback(serverPlayer, "gui.fantasyweapons.loot_token.feedback.pending", false);
            sendPoolSync(serverPlayer);
            return;
        }

        LootTokenPools.PoolDefinition pool = LootTokenPools.findUnlocked(serverPlayer, poolId).orElse(null);
        if (pool == null || countTokens(serverPlayer) < count) {
            feedback(serverPlayer,
                    pool == null ? "gui.fantasyweapons.loot_token.feedback.locked_pool" : "gui.fantasyweapons.loot_token.feedback.not_enough_tokens",
                    false);
            sendPoolSync(serverPlayer);
            return;
        }

        if (archiveExisting) {
            warehouse.archiveActiveBatch();
        }
        // Removes the tokens matched by the predicate; the token count was checked just above.
        serverPlayer.m_150109_().m_36022_(stack -> stack.m_150930_(MyMod.LOOT_TOKEN.get()), count, serverPlayer.f_36095_.m_39730_());
        int pityCounter = getPity(serverPlayer);
        List<ItemStack> generatedItems = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ItemStack result;
            // The counter goes up before the check. A stored 175 on a ten-pull forces a legendary
            // on the fifth pull (176, 177, 178, 179, 180), and if nothing else is legendary the
            // counter ends at 5.
            if (++pityCounter >= PITY_THRESHOLD) {
                result = rollLegendary(pool);
            } else if (rollLegendaryRateBonus()) {
                // Bonus branch: a legendary from outside the table, drawn with the probability
                // from LootTokenOdds.bonusBranch.
                result = rollLegendary(pool);
            } else {
                result = rollWeightedEntry();
                // In a featured pool, half of the table's own legendaries are swapped for a
                // featured reward, and the result is still legendary.
                if (!pool.isNormalPool() && LootTokenPools.isLegendary(result) && RANDOM.m_188499_()) {
                    result = rollFeatured(pool);
                }
            }

            generatedItems.add(result);
            // Any legendary result resets pity, whichever branch produced it, including plain
            // table hits.
            if (LootTokenPools.isLegendary(result)) {
                pityCounter = 0;
            }
        }

        // Pity is written before the batch is created, so forceSave stores both together.
        serverPlayer.getPersistentData().m_128405_(PITY_COUNTER_KEY, pityCounter);
        warehouse.beginBatch(pool.id(), generatedItems);
        for (ItemStack stack : generatedItems) {
            CodexDiscoveryService.discover(serverPlayer, stack, CodexDiscoverySource.LOOT_TOKEN);
        }
        forceSave(serverPlayer);
        // The token count is read after the tokens were taken.
        ModMessages.sendToPlayer(new SendLootResultPacket(generatedItems, pool.id(), pityCounter, countTokens(serverPlayer)), serverPlayer);
    }

    private static void dissolveCurrent(ServerPlayer serverPlayer, LootWarehouseData warehouse) {
        int dissolved = warehouse.dissolveActiveRefinedRewards();
        if (dissolved <= 0) {
            feedback(serverPlayer, "gui.fantasyweapons.loot_token.feedback.nothing_to_dissolve", false);
            sendPoolSync(serverPlayer);
            return;
        }

        // Each dissolved reward gives three tokens, so dissolving 4 gives 12. If the inventory
        // takes 7, the other 5 go into the warehouse archive as one token stack.
        int tokenReward = dissolved * 3;
        int inserted = addToInventory(serverPlayer, new ItemStack(MyMod.LOOT_TOKEN.get(), tokenReward));
        int remaining = tokenReward - inserted;
        if (remaining > 0) {
            warehouse.addArchived(new ItemStack(MyMod.LOOT_TOKEN.get(), remaining));
        }

        forceSave(serverPlayer);
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_("gui.fantasyweapons.loot_token.feedback.dissolved", dissolved, tokenReward), true),
                serverPlayer);
        sendPoolSync(serverPlayer);
    }

    private static void claimCurrent(ServerPlayer serverPlayer, LootWarehouseData warehouse) {
        // Moves every active entry one stack at a time until the inventory stops accepting.
        int moved = transferEntries(serverPlayer, warehouse, warehouse.activeEntries(), true);
        // Counted after the transfer, so this is what did not fit. archiveActiveBatch is then
        // called even if the inventory took everything.
        int remaining = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
        warehouse.archiveActiveBatch();
        forceSave(serverPlayer);
        // Reported as a success unless the batch was empty, meaning nothing moved and nothing was
        // left.
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_(remaining > 0
                        ? "gui.fantasyweapons.loot_token.feedback.claim_partial"
                        : "gui.fantasyweapons.loot_token.feedback.claimed", moved, remaining),
                moved > 0 || remaining > 0), serverPlayer);
        sendPoolSync(serverPlayer);
    }

    private static void rerollTen(ServerPlayer serverPlayer, LootWarehouseData warehouse) {
        // Checked here and again in draw, which also confirms the pool is still unlocked before it
        // archives anything.
        if (countTokens(serverPlayer) < 10) {
            feedback(serverPlayer, "gui.fantasyweapons.loot_token.feedback.not_enough_tokens", false);
            sendPoolSync(serverPlayer);
            return;
        }

        // The reroll uses the pool of the pending batch.
        ResourceLocation poolId = warehouse.activePoolId();
        draw(serverPlayer, 10, poolId, true);
    }

    private static void storeCurrent(ServerPlayer serverPlayer, LootWarehouseData warehouse) {
        if (!warehouse.hasActiveBatch()) {
            feedback(serverPlayer, "gui.fantasyweapons.loot_token.feedback.no_active_results", false);
            sendPoolSync(serverPlayer);
            return;
        }

        // Summed before archiving, because activeEntries is read from the active batch.
        int stored = warehouse.activeEntries().stream().mapToInt(LootWarehouseData.EntryView::count).sum();
        warehouse.archiveActiveBatch();
        forceSave(serverPlayer);
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(
                Component.m_237110_("gui.fantasyweapons.loot_token.feedback.stored", stored), true),
                serverPlayer);
        sendPoolSync(serverPlayer);
    }

    private static void withdrawEntry(ServerPlayer serverPlayer, LootWarehouseData warehouse, long entryId) {
        LootWarehouseData.EntryView entry = warehouse.find(entryId);
        // Only entries with batchId 0 can be withdrawn here. Other entries and unknown ids just
        // get a resync.
        if (entry == null || entry.batchId() != 0L) {
            sendPoolSync(serverPlayer);
            return;
        }

        // Moves at most one stack per request, as capped in transferEntry.
        int moved = transferEntry(serverPlayer, warehouse, entry);
        forceSave(serverPlayer);
        feedback(serverPlayer, moved > 0
                ? "gui.fantasyweapons.loot_token.feedback.withdrawn"
                : "gui.fantasyweapons.loot_token.feedback.inventory_full", moved > 0);
        sendPoolSync(serverPlayer);
    }

    private static void claimWarehouse(ServerPlayer serverPlayer, LootWarehouseData warehouse) {
        int moved = transferEntries(serverPlayer, warehouse, warehouse.archivedEntries(), true);
        forceSave(serverPlayer);
        feedback(serverPlayer, moved > 0
                ? "gui.fantasyweapons.loot_token.feedback.warehouse_claimed"
                : "gui.fantasyweapons.loot_token.feedback.inventory_full", moved > 0);
        sendPoolSync(serverPlayer);
    }

    /**
     * The entry is looked up again by id on every pass because removeAmount changes or removes it.
     * The loop ends when the id is gone or the inventory accepts nothing, and with exhaustEntry
     * false at most one stack per entry moves.
     */
    private static int transferEntries(ServerPlayer serverPlayer, LootWarehouseData warehouse, List<LootWarehouseData.EntryView> entries, boolean exhaustEntry) {
        int moved = 0;
        for (LootWarehouseData.EntryView entry : entries) {
            while (warehouse.find(entry.id()) != null) {
                int transferred = transferEntry(serverPlayer, warehouse, warehouse.find(entry.id()));
                if (transferred <= 0) {
                    break;
                }
                moved += transferred;
                if (!exhaustEntry) {
                    break;
                }
            }
        }
        return moved;
    }

    private static int transferEntry(ServerPlayer serverPlayer, LootWarehouseData warehouse, LootWarehouseData.EntryView entry) {
        if (entry == null || entry.count() <= 0) {
            return 0;
        }
        // Offers at most one stack. An entry of 100 with a limit of 64 offers 64; if 40 fit, 40
        // are removed and 60 stay.
        int requested = Math.min(entry.count(), entry.template().m_41741_());
        ItemStack toGive = entry.createStack(requested);
        int moved = addToInventory(serverPlayer, toGive);
        if (moved > 0) {
            warehouse.removeAmount(entry.id(), moved);
        }
        return moved;
    }

    /**
     * Returns null when the player's data capability is absent, and all three callers check for
     * that.
     */
    private static LootWarehouseData warehouse(ServerPlayer serverPlayer) {
        return PlayerDataAccess.get(serverPlayer).resolve().map(data -> data.getLootWarehouse()).orElse(null);
    }

    private static void feedback(ServerPlayer serverPlayer, String translationKey, boolean success) {
        ModMessages.sendToPlayer(new LootWarehouseFeedbackPacket(Component.m_237115_(translationKey), success), serverPlayer);
    }

    /**
     * Saves the player through the mixin invoker on the server's player list, so the warehouse and
     * pity are written straight away. The save is skipped when the server or the list is null.
     */
    private static void forceSave(ServerPlayer serverPlayer) {
        if (serverPlayer.f_8924_ != null && serverPlayer.f_8924_.m_6846_() != null) {
            ((LootTokenPlayerListInvoker) serverPlayer.f_8924_.m_6846_()).fantasyweapons$savePlayer(serverPlayer);
        }
    }

    /**
     * The insert call reports no count, so the inserted amount is the change in the inventory's
     * total of that item. For example, 10 before, 16 offered and 22 after gives 12. The result is
     * clamped to 0..offered, and stack data other than the item is ignored.
     */
    private static int addToInventory(ServerPlayer serverPlayer, ItemStack stack) {
        Item item = stack.m_41720_();
        int before = serverPlayer.m_150109_().m_18947_(item);
        int offered = stack.m_41613_();
        serverPlayer.m_150109_().m_36054_(stack);
        int inserted = serverPlayer.m_150109_().m_18947_(item) - before;
        return Math.min(offered, Math.max(0, inserted));
    }

    /**
     * Copies only an existing int value, clamped to 0..PITY_THRESHOLD; without one, the
     * replacement keeps whatever it already has.
     */
    public static void copyPityOnClone(Player original, Player replacement) {
        if (original.getPersistentData().m_128425_(PITY_COUNTER_KEY, Tag.TAG_INT)) {
            replacement.getPersistentData().m_128405_(
                    PITY_COUNTER_KEY,
                    Math.min(PITY_THRESHOLD, Math.max(0, original.getPersistentData().m_128451_(PITY_COUNTER_KEY))));
        }
    }

    /**
     * Cumulative walk over the table. With entries weighing 30, 1 and 4 in that order, a roll of
     * 30 passes the first (cursor 30) and hits the second (cursor 31).
     */
    private static ItemStack rollWeightedEntry() {
        int roll = RANDOM.m_188503_(totalWeight);
        int cursor = 0;
        for (LootEntry entry : LOOT_POOL) {
            cursor += entry.weight();
            if (roll < cursor) {
                return entry.itemSupplier().get();
            }
        }
        return new ItemStack(Items.f_42594_, 16);
    }

    private static boolean rollLegendaryRateBonus() {
        return RANDOM.m_188501_() < LootTokenOdds.bonusBranch(tableLegendaryChance(), LEGENDARY_RATE_BONUS);
    }

    private static double tableLegendaryChance() {
        return (double) LEGENDARY_WEIGHT / totalWeight;
    }

    /**
     * Per-pull legendary odds for display: the table's share plus LEGENDARY_RATE_BONUS, without
     * pity.
     */
    public static double legendaryChancePerPull() {
        return LootTokenOdds.perPull(tableLegendaryChance(), LEGENDARY_RATE_BONUS);
    }

    /**
     * The non-featured pick is uniform over all legendary rewards and is not weighted by
     * normalWeight.
     */
    private static ItemStack rollLegendary(LootTokenPools.PoolDefinition pool) {
        if (!pool.isNormalPool() && RANDOM.m_188499_()) {
            return rollFeatured(pool);
        }
        LootTokenPools.FeaturedReward reward = LEGENDARY_REWARDS.get(RANDOM.m_188503_(LEGENDARY_REWARDS.size()));
        return reward.createStack();
    }

    private static ItemStack rollFeatured(LootTokenPools.PoolDefinition pool) {
        List<LootTokenPools.FeaturedReward> rewards = pool.featuredRewards();
        // An empty featured list falls back to the normal pool's legendary roll.
        if (rewards.isEmpty()) {
            return rollLegendary(LootTokenPools.normalPool());
        }
        return rewards.get(RANDOM.m_188503_(rewards.size())).createStack();
    }

    /**
     * Clamped to 0..PITY_THRESHOLD, so an out-of-range stored value cannot push pity past the
     * forced pull.
     */
    private static int getPity(ServerPlayer serverPlayer) {
        return Math.min(PITY_THRESHOLD, Math.max(0, serverPlayer.getPersistentData().m_128451_(PITY_COUNTER_KEY)));
    }

    private static int countTokens(ServerPlayer serverPlayer) {
        return serverPlayer.m_150109_().m_18947_(MyMod.LOOT_TOKEN.get());
    }

    private static void addLoot(Supplier<ItemStack> supplier, int weight, Rarity rarity) {
        LOOT_POOL.add(new LootEntry(supplier, weight, rarity));
        totalWeight += weight;
    }

    private static ItemStack createRandomEnchantedBook() {
        // The candidate list is rebuilt from the registry on every call and filtered by the two
        // enchantment flags. An empty list gives the fallback stack.
        List<Enchantment> availableEnchantments = ForgeRegistries.ENCHANTMENTS.getValues().stream()
                .filter(candidate -> candidate.m_6592_() && !candidate.m_6589_())
                .toList();
        if (availableEnchantments.isEmpty()) {
            return new ItemStack(Items.f_42517_);
        }
        Enchantment enchantment = availableEnchantments.get(RANDOM.m_188503_(availableEnchantments.size()));
        int maxLevel = enchantment.m_6586_();
        // The level is uniform from 1 to maxLevel, so a maximum of 5 gives 1 to 5, and a maximum
        // of 0 or 1 gives level 1.
        int level = maxLevel <= 1 ? 1 : 1 + RANDOM.m_188503_(maxLevel);
        ItemStack book = new ItemStack(Items.f_42690_);
        EnchantedBookItem.m_41153_(book, new EnchantmentInstance(enchantment, level));
        return book;
    }

    private static ItemStack getRandomMusicDisc() {
        return new ItemStack(MUSIC_DISCS.get(RANDOM.m_188503_(MUSIC_DISCS.size())));
    }

    private record LootEntry(Supplier<ItemStack> itemSupplier, int weight, Rarity rarity) {
    }
}
