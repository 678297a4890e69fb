/*
 * Holds the fixed catalog of loot-token pools: one normal pool, a list of directional pools that
 * each point at a codex discovery entry and carry weighted featured rewards, a legendary set, and
 * a separate refined-equipment list. Item suppliers are stored rather than called, so items are
 * only resolved when a check, title, icon or stack is built. For a given player, directional pools
 * unlock when their discovery entry appears in that player's codex discoveries, and they are
 * ordered by when that entry was first discovered. findUnlocked resolves a requested pool id
 * against that per-player set, and createPoolInfos builds the list shown to the client with the
 * normal pool first.
 */
package com.example.mymod.LootToken;

import com.example.mymod.MyMod;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexEntries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTokenPools {
    /**
     * findUnlocked and isNormalPool match this id directly, so the normal pool is available to
     * every player whatever they have discovered.
     */
    public static final ResourceLocation NORMAL_POOL_ID = new ResourceLocation("fantasyweapons", "normal");

    /**
     * The normal pool has no featured rewards, so toInfo would give it an empty showcase;
     * normalPoolInfo builds its own showcase list instead.
     */
    private static final PoolDefinition NORMAL_POOL = new PoolDefinition(
            NORMAL_POOL_ID,
            "",
            () -> Component.m_237115_("gui.fantasyweapons.loot_token.pool.normal"),
            () -> new ItemStack(MyMod.CODEX.get()),
            List.of()
    );

    /**
     * Per player, this order is replaced by discovery order; it still fixes the order of
     * ALL_LEGENDARY_REWARDS. The stasis set is the one pool using a codex entry id and a
     * four-piece reward list instead of single().
     */
    private static final List<PoolDefinition> DIRECTIONAL_POOLS = List.of(
            single("golden_rush", MyMod.GOLDEN_RUSH::get, 1),
            single("ying_jie", MyMod.YING_JIE::get, 1),
            single("tianshu_edict_sword", MyMod.TIANSHU_EDICT_SWORD::get, 1),
            single("guanlan", MyMod.GUANLAN::get, 1),
            single("yukong_boots", MyMod.YUKONG_BOOTS::get, 1),
            new PoolDefinition(
                    id("stasis_set"),
                    CodexEntries.STASIS_SET.entryId(),
                    () -> Component.m_237115_(CodexEntries.STASIS_SET.nameKey()),
                    () -> new ItemStack(MyMod.STASIS_CROWN.get()),
                    List.of(
                            reward(MyMod.STASIS_CROWN::get, 2),
                            reward(MyMod.STASIS_CHESTPLATE::get, 2),
                            reward(MyMod.STASIS_LEGGINGS::get, 2),
                            reward(MyMod.STASIS_BOOTS::get, 2)
                    )
            ),
            single("celestial_downfall_bow", MyMod.CELESTIAL_DOWNFALL::get, 1),
            single("super_light_bow", MyMod.SUPER_LIGHT::get, 1),
            single("phantom_cloak", MyMod.PHANTOM_CLOAK::get, 1),
            single("paladin", MyMod.PALADIN::get, 1),
            single("avalon_purification_matrix", MyMod.AVALON_PURIFICATION_MATRIX::get, 1),
            single("guardian_charm", MyMod.GUARDIAN_CHARM::get, 1),
            single("time_shield", MyMod.TIME_SHIELD::get, 1),
            single("custom_sword", MyMod.CUSTOM_SWORD::get, 1),
            single("void_walker", MyMod.VOID_WALKER::get, 1),
            single("thunder_trident", MyMod.THUNDER_TRIDENT::get, 1),
            single("rebirth_sword", MyMod.REBIRTH_SWORD::get, 1),
            single("mirror_shield", MyMod.MIRROR_SHIELD::get, 2),
            single("ochokochi", MyMod.Ochokochi::get, 1)
    );

    /**
     * These count as legendary for isLegendary but have no directional pool, so no discovery ever
     * unlocks a pool for them.
     */
    private static final List<FeaturedReward> NORMAL_ONLY_LEGENDARY_REWARDS = List.of(
            reward(MyMod.DORIAS_CONSECRATION::get, 1),
            reward(MyMod.BAOSHI_BODY::get, 1)
    );

    /**
     * Built once when the class loads: the featured rewards of every directional pool in
     * declaration order, then the normal-only ones, e.g. GOLDEN_RUSH comes first and BAOSHI_BODY
     * last.
     */
    private static final List<FeaturedReward> ALL_LEGENDARY_REWARDS = Stream.concat(
            DIRECTIONAL_POOLS.stream().flatMap(pool -> pool.featuredRewards().stream()),
            NORMAL_ONLY_LEGENDARY_REWARDS.stream()
    ).toList();

    /**
     * Refined equipment rewards.
     */
    private static final List<Supplier<Item>> REFINED_REWARDS = List.of(
            MyMod.PATHFINDER_HELMET::get,
            MyMod.TRAVELER_BOOTS::get,
            MyMod.MAMAS_DRY_FOOD_BAG::get,
            MyMod.UNYIELDING_CHESTPLATE::get,
            MyMod.EAGLE_EYE_HELMET::get,
            MyMod.STRONG_SAILOR_HELMET::get,
            MyMod.BERSERKER_HELMET::get,
            MyMod.LAVA_WALKER_BOOTS::get,
            MyMod.CAT_KING_BOOTS::get,
            MyMod.SAND_WYRM_BOOTS::get,
            MyMod.STAGGERING_LEGGINGS::get,
            MyMod.ZHOU_SHUREN_LEGGINGS::get,
            MyMod.STEADY_STEP_LEGGINGS::get,
            MyMod.SOUL_DRAIN_SWORD::get,
            MyMod.ARMOR_BREAKER_AXE::get,
            MyMod.IRON_PLATE_SHIELD::get,
            MyMod.LOST_RUNE_TABLET::get,
            MyMod.LAZING_LEGGINGS::get,
            MyMod.GIANT_BUTCHER_CHESTPLATE::get,
            MyMod.INTER_CHESTPLATE::get,
            MyMod.INCENDIARY_AXE::get
    );

    private LootTokenPools() {
    }

    public static PoolDefinition normalPool() {
        return NORMAL_POOL;
    }

    /**
     * Returns the shared list itself; List.of makes it unmodifiable, so callers cannot change the
     * catalog.
     */
    public static List<PoolDefinition> directionalPools() {
        return DIRECTIONAL_POOLS;
    }

    public static List<FeaturedReward> allLegendaryRewards() {
        return ALL_LEGENDARY_REWARDS;
    }

    public static List<Supplier<Item>> refinedRewards() {
        return REFINED_REWARDS;
    }

    /**
     * Calls each legendary supplier in turn and compares Item instances by identity, so a stack of
     * STASIS_BOOTS matches through the stasis set reward.
     */
    public static boolean isLegendary(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        Item item = stack.m_41720_();
        return ALL_LEGENDARY_REWARDS.stream().anyMatch(reward -> reward.item().get() == item);
    }

    /**
     * Works the same way as isLegendary, but scans the refined list.
     */
    public static boolean isRefinedReward(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        Item item = stack.m_41720_();
        return REFINED_REWARDS.stream().anyMatch(reward -> reward.get() == item);
    }

    /**
     * Returns only pools whose discoveryEntryId is among the player's discoveries, sorted by the
     * index where that entry first appears; with no discoveries the result is empty.
     */
    public static List<PoolDefinition> unlockedDirectionalPools(ServerPlayer player) {
        List<CodexDiscovery> discoveries = CodexDiscoveryService.discoveries(player);
        Map<String, Integer> discoveryOrder = new HashMap<>();
        for (int i = 0; i < discoveries.size(); i++) {
            // putIfAbsent keeps the earliest index, so for discoveries [A, B, A] the map is A→0,
            // B→1 and a repeat does not move A later.
            discoveryOrder.putIfAbsent(discoveries.get(i).itemId(), i);
        }

        return DIRECTIONAL_POOLS.stream()
                .filter(pool -> discoveryOrder.containsKey(pool.discoveryEntryId()))
                .sorted(Comparator.comparingInt(pool -> discoveryOrder.get(pool.discoveryEntryId())))
                .toList();
    }

    /**
     * The normal id short-circuits; any other id is checked against a freshly computed unlocked
     * list, so a locked or unknown id gives an empty Optional.
     */
    public static Optional<PoolDefinition> findUnlocked(ServerPlayer player, ResourceLocation poolId) {
        if (NORMAL_POOL_ID.equals(poolId)) {
            return Optional.of(NORMAL_POOL);
        }

        return unlockedDirectionalPools(player).stream()
                .filter(pool -> pool.id().equals(poolId))
                .findFirst();
    }

    /**
     * The normal pool always comes first, followed by the unlocked directional pools in discovery
     * order; the returned ArrayList is a new list on each call.
     */
    public static List<LootTokenPoolInfo> createPoolInfos(ServerPlayer player) {
        List<LootTokenPoolInfo> infos = new ArrayList<>();
        infos.add(normalPoolInfo());
        unlockedDirectionalPools(player).stream()
                .map(PoolDefinition::toInfo)
                .forEach(infos::add);
        return infos;
    }

    /**
     * The showcase is a fixed list of six items, not taken from any weights; the title and icon
     * suppliers run on every call.
     */
    public static LootTokenPoolInfo normalPoolInfo() {
        return new LootTokenPoolInfo(
                NORMAL_POOL_ID,
                NORMAL_POOL.title().get(),
                NORMAL_POOL.icon().get(),
                List.of(
                        new ItemStack(MyMod.GOLDEN_RUSH.get()),
                        new ItemStack(MyMod.YING_JIE.get()),
                        new ItemStack(MyMod.CELESTIAL_DOWNFALL.get()),
                        new ItemStack(MyMod.Ochokochi.get()),
                        new ItemStack(MyMod.DORIAS_CONSECRATION.get()),
                        new ItemStack(MyMod.YUKONG_BOOTS.get())
                )
        );
    }

    /**
     * Builds the discovery entry id from the path, e.g. "guanlan" gives "fantasyweapons:guanlan",
     * and takes the title from a fresh stack of the item; the pool has one reward with the given
     * weight.
     */
    private static PoolDefinition single(String path, Supplier<Item> item, int normalWeight) {
        return new PoolDefinition(
                id(path),
                "fantasyweapons:" + path,
                () -> new ItemStack(item.get()).m_41786_(),
                () -> new ItemStack(item.get()),
                List.of(reward(item, normalWeight))
        );
    }

    private static FeaturedReward reward(Supplier<Item> item, int normalWeight) {
        return new FeaturedReward(item, normalWeight);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("fantasyweapons", path);
    }

    public record PoolDefinition(
            ResourceLocation id,
            String discoveryEntryId,
            Supplier<Component> title,
            Supplier<ItemStack> icon,
            List<FeaturedReward> featuredRewards
    ) {
        public PoolDefinition {
            // List.copyOf makes the record hold an unmodifiable copy even when given a mutable
            // list, and it throws NullPointerException for a null list or null elements.
            featuredRewards = List.copyOf(featuredRewards);
        }

        /**
         * Compares by id only, so any definition carrying NORMAL_POOL_ID counts as the normal
         * pool.
         */
        public boolean isNormalPool() {
            return NORMAL_POOL_ID.equals(this.id);
        }

        /**
         * Calls the title and icon suppliers and builds one new stack per featured reward each
         * time it runs.
         */
        public LootTokenPoolInfo toInfo() {
            return new LootTokenPoolInfo(
                    this.id,
                    this.title.get(),
                    this.icon.get(),
                    this.featuredRewards.stream().map(FeaturedReward::createStack).toList()
            );
        }
    }

    public record FeaturedReward(Supplier<Item> item, int normalWeight) {
        public ItemStack createStack() {
            // A new stack is built on each call, so callers can change the result without touching
            // shared state.
            return new ItemStack(this.item.get());
        }
    }
}
