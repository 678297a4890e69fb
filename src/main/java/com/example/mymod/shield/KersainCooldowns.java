/*
 * Gathers every cooldown that is still running on an item the player carries, so that rewind can
 * shorten one of them. collect first builds the set of carried items, then adds entries from
 * several sources: the time shield's causality deadline, skill timers and fields in the player
 * data, values in persistent NBT, guardian charm stacks, and last the vanilla cooldown map read
 * through reflection. Each Entry holds the ticks left and a write callback that turns a new
 * remaining count back into that source's own deadline. Timers that also drive the vanilla
 * cooldown go into a shared mirrored set so that the vanilla pass does not list the same cooldown
 * twice.
 */
package com.example.mymod.shield;

import com.example.mymod.MyMod;
import com.example.mymod.charm.GuardianCharmCursorState;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Collects the running cooldowns of items a player carries, from custom timers and from the vanilla
 * item-cooldown storage (read via reflection), so that one of them can be shortened.
 */
public final class KersainCooldowns {
    /**
     * Looked up once when the class loads. If either lookup fails it stays null, and the vanilla
     * pass is then skipped while the custom sources keep working.
     */
    private static final Field ENTRIES = field(ItemCooldowns.class, "f_41515_");
    private static final Field TICK = field(ItemCooldowns.class, "f_41516_");
    /**
     * Filled lazily in vanilla() from the class of the first map value found, and retried on later
     * calls while end is still null.
     */
    private static Field start, end;
    /**
     * Static flag, so only the first failure in the whole process is logged.
     */
    private static boolean warned;

    private KersainCooldowns() {
    }

    /**
     * Returns null on failure instead of throwing, so a missing field can never stop the static
     * initializer.
     */
    private static Field field(Class<?> klass, String name) {
        try {
            return ObfuscationReflectionHelper.findField(klass, name);
        } catch (RuntimeException exception) {
            warn(exception);
            return null;
        }
    }

    private static void warn(Exception exception) {
        if (!warned) {
            warned = true;
            LogUtils.getLogger()
                    .error("Kersain: vanilla cooldown access unavailable; custom adapters remain active", exception);
        }
    }

    /**
     * The order matters: custom sources run first and fill mirrored, and vanilla runs last so that
     * it can skip those items. Each setter works from the now captured here. A write made later
     * still counts remaining from this snapshot, not from the time of the write.
     */
    public static List<Entry> collect(ServerPlayer player) {
        // The LinkedHashSet drops duplicate items and keeps slot order. Only stacks that fail the
        // m_41619_ test are counted as carried.
        Set<Item> carried = new LinkedHashSet<>();
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            if (!stack.m_41619_()) {
                carried.add(stack.m_41720_());
            }
        }
        // The stack from f_36096_.m_142621_() also counts as carried, so a cooldown item held
        // there still shows up.
        if (!player.f_36096_.m_142621_().m_41619_()) {
            carried.add(player.f_36096_.m_142621_().m_41720_());
        }

        List<Entry> result = new ArrayList<>();
        // Not every source uses this clock. The paladin, staggering leggings, unyielding and cloak
        // timers compare against player.m_9236_().m_46467_(), so each remaining value is measured
        // on the same clock its deadline was stored with.
        long now = TimeShieldHandler.now(player);
        if (carried.contains(MyMod.TIME_SHIELD.get())) {
            long until = TimeShieldHandler.persistent(player).m_128454_("causality_until");
            // For example, with until 500 and now 400 the entry shows 100 remaining. If that is
            // reduced to 75, the write stores 400 + 75 = 475.
            if (until > now) {
                result.add(
                        new Entry(MyMod.TIME_SHIELD.get(), "kersain.causality", until - now, until, remaining -> TimeShieldHandler
                                .persistent(player).m_128356_("causality_until", now + remaining)));
            }
        }

        // Items whose custom timer also sets the vanilla cooldown. vanilla() skips these items.
        Set<Item> mirrored = new HashSet<>();
        PlayerDataAccess.get(player).ifPresent(data -> {
            timer(player, carried, mirrored, result, MyMod.AVALON_PURIFICATION_MATRIX.get(),
                    "avalon_cooldown_until", true, now);
            // The two paladin timers share one item, so they form one group in rewind. Only the
            // item timer mirrors into the vanilla cooldown.
            timer(player, carried, mirrored, result, MyMod.PALADIN.get(), "paladin_item_cooldown_until", true,
                    player.m_9236_().m_46467_());
            timer(player, carried, mirrored, result, MyMod.PALADIN.get(), "paladin_crusade_cooldown_until", false,
                    player.m_9236_().m_46467_());
            timer(player, carried, mirrored, result, MyMod.VOID_WALKER.get(), "void_walker_cooldown_until", true, now);
            timer(player, carried, mirrored, result, MyMod.STAGGERING_LEGGINGS.get(), "staggering_leggings_cooldown",
                    false, player.m_9236_().m_46467_());

            // Both the carried check and the deadline check must pass before anything is added.
            // The write updates the data field and the vanilla cooldown, then syncs.
            if (carried.contains(MyMod.ARMY_STANDARD.get()) && data.getArmyStandardCooldownUntil() > now) {
                mirrored.add(MyMod.ARMY_STANDARD.get());
                custom(result, MyMod.ARMY_STANDARD.get(), "army_standard.recall", data.getArmyStandardCooldownUntil(), now,
                       until -> {
                           data.setArmyStandardCooldownUntil(until);
                           setVanilla(player, MyMod.ARMY_STANDARD.get(), until - now);
                           PlayerDataAccess.sync(player);
                       });
            }
            // Adds up to two entries under one item. Neither is mirrored, so a vanilla cooldown on
            // this item can still be listed as well.
            if (carried.contains(MyMod.DORIAS_CONSECRATION.get())) {
                custom(result, MyMod.DORIAS_CONSECRATION.get(), "doria.recall", data.getDoriaRecallCooldownUntil(), now,
                       until -> {
                           data.setDoriaRecallCooldownUntil(until);
                           PlayerDataAccess.sync(player);
                       });
                custom(result, MyMod.DORIAS_CONSECRATION.get(), "doria.collapse", data.getDoriaCollapseCooldownUntil(), now,
                       until -> {
                           data.setDoriaCollapseCooldownUntil(until);
                           PlayerDataAccess.sync(player);
                       });
            }
        });

        // Read from the player's persistent data on the level clock. The write stores the new
        // deadline without a sync.
        if (carried.contains(MyMod.UNYIELDING_CHESTPLATE.get())) {
            custom(result, MyMod.UNYIELDING_CHESTPLATE.get(), "unyielding.save",
                   player.getPersistentData().m_128454_("UnyieldingChestplateCooldown"), player.m_9236_().m_46467_(),
                   newUntil -> player.getPersistentData().m_128356_("UnyieldingChestplateCooldown", newUntil));
        }

        // Empty slots are kept as well. The m_150930_ test below filters every stack that is not a
        // guardian charm.
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            stacks.add(player.m_150109_().m_8020_(i));
        }
        stacks.add(player.f_36096_.m_142621_());

        Set<UUID> seenCharms = new HashSet<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_150930_(MyMod.GUARDIAN_CHARM.get())) {
                continue;
            }

            UUID id = GuardianCharmIdentity.ensureInstanceId(stack);
            // Two stacks with the same instance id are listed only once, so that charm cannot be
            // chosen twice as often.
            if (!seenCharms.add(id)) {
                continue;
            }

            // The id goes into the key so that each charm keeps its own entry. All charms still
            // share one item group in rewind.
            custom(result, stack.m_41720_(), "guardian:" + id,
                   GuardianCharmIdentity.getCooldownUntil(stack), now,
                   newUntil -> {
                       GuardianCharmCursorState.setAuthoritativeCooldown(player, stack, newUntil);
                       player.f_36096_.m_38946_();
                   });
        }

        // The break on the first pass skips both keys when no cloak is carried.
        for (String key : List.of("mymod:cloak_cd_a", "mymod:cloak_cd_b")) {
            if (!carried.contains(MyMod.PHANTOM_CLOAK.get())) {
                break;
            }
            // The clock is read again for each key, and each write uses the clock value from its
            // own iteration.
            long clock = player.m_9236_().m_46467_();
            long until = player.getPersistentData().m_128454_(key);
            if (until > clock) {
                result.add(
                        new Entry(MyMod.PHANTOM_CLOAK.get(), key, until - clock, until, remaining -> player.getPersistentData()
                                .m_128356_(key, clock + remaining)));
            }
        }
        // Runs last so that mirrored is complete before the vanilla map is scanned.
        vanilla(player, carried, mirrored, result);
        return result;
    }

    /**
     * Adds nothing when until <= now. The setter gets an absolute deadline built from this now
     * plus the new remaining count.
     */
    private static void custom(List<Entry> result, Item item, String key, long until, long now,
                               LongConsumer setter) {
        if (until > now) {
            result.add(new Entry(item, key, until - now, until, remaining -> setter.accept(now + remaining)));
        }
    }

    /**
     * Does nothing unless the item is carried and its skill timer is still ahead of now. With
     * mirror set, the item joins mirrored and each write also sets the vanilla cooldown to the
     * same remaining ticks.
     */
    private static void timer(ServerPlayer player, Set<Item> carried, Set<Item> mirrored, List<Entry> result,
                              Item item, String key, boolean mirror, long now) {
        if (!carried.contains(item)) {
            return;
        }
        PlayerDataAccess.get(player).ifPresent(data -> {
            long until = data.getSkillTimer(key);
            if (until <= now) {
                return;
            }
            if (mirror) {
                mirrored.add(item);
            }
            result.add(
                    new Entry(item, key, until - now, until, remaining -> {
                        data.setSkillTimer(key, now + remaining);
                        if (mirror) {
                            setVanilla(player, item, remaining);
                        }
                        PlayerDataAccess.sync(player);
                    }));
        });
    }

    /**
     * Reads the cooldown map and its tick counter straight from the player's ItemCooldowns. One
     * entry is added for each carried, unmirrored item whose end is still ahead of that tick.
     */
    private static void vanilla(ServerPlayer player, Set<Item> carried, Set<Item> mirrored, List<Entry> result) {
        if (ENTRIES == null || TICK == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<Object, Object> entries = (Map<Object, Object>) ENTRIES.get(player.m_36335_());
            // Remaining is measured against this counter, not against TimeShieldHandler.now.
            int tick = TICK.getInt(player.m_36335_());
            for (Item item : carried) {
                if (mirrored.contains(item)) {
                    continue;
                }
                Object value = entries.get(item);
                if (value == null) {
                    continue;
                }
                if (end == null) {
                    start = field(value.getClass(), "f_41533_");
                    end = field(value.getClass(), "f_41534_");
                }
                // If either value field is missing, the whole pass stops, keeping any entries
                // already added.
                if (start == null || end == null) {
                    return;
                }
                // The subtraction is done in long, so a large end value does not wrap around
                // before the sign check.
                long remaining = (long) end.getInt(value) - tick;
                if (remaining > 0) {
                    // Here generation holds the start tick rather than a deadline, and the key is
                    // prefixed with the item's registry name.
                    result.add(
                            new Entry(item, "vanilla:" + ForgeRegistries.ITEMS.getKey(item), remaining, start.getInt(value), reduced -> setVanilla(
                                    player, item, reduced)));
                }
            }
        } catch (IllegalAccessException | RuntimeException exception) {
            // Reflection failures are only logged (at most once). Entries gathered before the
            // failure are kept.
            warn(exception);
        }
    }

    /**
     * Restarts the vanilla cooldown at remaining ticks, and copies the tick count to the two
     * mirror stores that are kept beside it.
     */
    private static void setVanilla(ServerPlayer player, Item item, long remaining) {
        // Clamped so that a very large long becomes Integer.MAX_VALUE instead of wrapping to a
        // negative int.
        int ticks = (int) Math.min(Integer.MAX_VALUE, remaining);
        player.m_36335_().m_41524_(item, ticks);
        // Ochokochi keeps its own tick count in persistent data, and that count must match the new
        // cooldown.
        if (item == MyMod.Ochokochi.get()) {
            player.getPersistentData().m_128405_("mymod.ochokochi_cooldown_ticks", ticks);
        }
        for (int index = 0; index < player.m_150109_().m_6643_(); index++) {
            ItemStack stack = player.m_150109_().m_8020_(index);
            // Only slot stacks of this item that already carry mymod:last_cd_duration are updated.
            // The stack from f_36096_ is not touched.
            if (stack.m_150930_(item) && stack.m_41782_() && stack.m_41783_().m_128441_("mymod:last_cd_duration")) {
                stack.m_41783_().m_128405_("mymod:last_cd_duration", ticks);
            }
        }
    }

    /**
     * Returns false without changing anything when nothing is on cooldown. Otherwise it shortens
     * exactly one entry.
     */
    public static boolean rewind(ServerPlayer player, double fraction) {
        List<Entry> entries = collect(player);
        if (entries.isEmpty()) {
            return false;
        }

        // Entries are grouped by item, and a group is chosen first, so every carried item has the
        // same chance no matter how many timers it has.
        Map<Item, List<Entry>> grouped = new LinkedHashMap<>();
        for (Entry entry : entries) {
            grouped.computeIfAbsent(entry.item, ignored -> new ArrayList<>()).add(entry);
        }
        List<List<Entry>> groups = new ArrayList<>(grouped.values());
        // For example, with one shield entry and two paladin entries there are 2 groups, each
        // picked with index bound 2. Each paladin entry then needs a second index with bound 2.
        List<Entry> group = groups.get(player.m_217043_().m_188503_(groups.size()));
        group.get(player.m_217043_().m_188503_(group.size())).reduce(fraction);
        return true;
    }

    public record Entry(Item item, String key, long remaining, long generation, LongConsumer write) {
        public void reduce(double fraction) {
            // The write gets the new remaining count from KersainRules.reduced, never an absolute
            // tick.
            write.accept(KersainRules.reduced(remaining, fraction));
        }
    }
}
