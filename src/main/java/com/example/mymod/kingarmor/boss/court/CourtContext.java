/*
 * Evaluates the string conditions on court dialogue lines against one server player, that player's
 * court memory and clear records, and fills named slots into translated lines. A context is bound
 * to one speaker, and as() builds a copy for another speaker that shares the same player, memory,
 * records and place predicate. test strips negation, splits the key from its argument at the first
 * colon and dispatches on the key. recognizes is a separate syntax check for load time that reads
 * no player or memory state.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Everything a line can ask about or plug into itself.
 *
 * <h3>Conditions</h3>
 * The part before the first {@code :} selects the condition, the rest is its argument.
 * <ul>
 *   <li>{@code fam>=5} / {@code fam:jinjun>=5} - familiarity with the speaker or with one actor</li>
 *   <li>{@code flag:name} / {@code visits>=8} - the memory</li>
 *   <li>{@code talked} - the speaker was already talked to this visit</li>
 *   <li>{@code item:ns:path} / {@code wear:king_set} / {@code wear:ns:path} / {@code hold:ns:path}</li>
 *   <li>{@code adv:path} / {@code rec:solo} / {@code rec:died}</li>
 *   <li>{@code hurt} / {@code candle} / {@code chance:0.3} / {@code at:king:place}</li>
 *   <li>{@code !x} negates. Unknown names log once and read false</li>
 * </ul>
 */
public final class CourtContext {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by all contexts and never cleared, so each distinct unknown condition string is
     * logged only once.
     */
    private static final Set<String> WARNED = new HashSet<>();

    public final ServerPlayer player;
    public final CourtMemory memory;
    public final CourtRecords records;
    /** Whoever speaks the line; may be null. */
    @Nullable public final CourtActor speaker;
    /**
     * Answers at: conditions and receives the text after at:, such as king:place.
     */
    private final Predicate<String> places;

    public CourtContext(ServerPlayer player, CourtMemory memory, CourtRecords records,
                        @Nullable CourtActor speaker, Predicate<String> places) {
        this.player = player;
        this.memory = memory;
        this.records = records;
        this.speaker = speaker;
        this.places = places;
    }

    public CourtContext as(@Nullable CourtActor other) {
        return new CourtContext(player, memory, records, other, places);
    }

    /**
     * An empty list passes. Evaluation stops at the first failure, so any later chance: entries
     * draw no random number.
     */
    public boolean test(List<String> conditions) {
        for (String condition : conditions) if (!test(condition)) return false;
        return true;
    }

    public boolean test(String raw) {
        if (raw.startsWith("!")) return !test(raw.substring(1));
        // Only the first colon splits: item:ns:path gives key item and argument ns:path, and with
        // no colon the argument is empty.
        int colon = raw.indexOf(':');
        String key = colon < 0 ? raw : raw.substring(0, colon);
        String rest = colon < 0 ? "" : raw.substring(colon + 1);

        // Comparisons packed into the key itself.
        if (raw.startsWith("fam>=")) return speaker != null && memory.familiarity(speaker) >= number(raw, 5);
        // Like fam>= above, this is matched on the whole string because its key has no colon to
        // split at. number skips the 8 characters of visits>=, so visits>=12 compares with 12, and
        // text that doesn't parse compares with 0.
        if (raw.startsWith("visits>=")) return memory.visits() >= number(raw, 8);

        return switch (key) {
            case "talked" -> speaker != null && memory.talkedThisVisit(speaker);
            case "fam" -> {
                // For fam:jinjun>=5 the argument is jinjun>=5, so cut is 6, the actor is jinjun
                // and the number is read from index 8. A missing >= or an unknown id reads false.
                int cut = rest.indexOf(">=");
                CourtActor who = cut < 0 ? null : CourtActor.byId(rest.substring(0, cut)).orElse(null);
                yield who != null && memory.familiarity(who) >= number(rest, cut + 2);
            }
            case "flag" -> memory.flag(rest);
            case "item" -> hasItem(rest);
            case "wear" -> "king_set".equals(rest) ? KingsFullSetBonusHandler.isWearingFullKingsSet(player) : wears(rest);
            case "hold" -> holds(rest);
            case "adv" -> AdvancementHelper.hasAdvancementPath(player, rest);
            case "rec" -> records.has(rest);
            // Passes when the first player value is below 60 percent of the second: 11 against 20
            // gives a limit of 12, so it passes.
            case "hurt" -> player.m_21223_() < player.m_21233_() * 0.6f;
            case "candle" -> memory.flag("candle");
            case "chance" -> player.m_217043_().m_188501_() < parse(rest);
            case "at" -> places.test(rest);
            default -> {
                if (WARNED.add(raw)) LOGGER.warn("Unknown court condition '{}'", raw);
                yield false;
            }
        };
    }

    // ---- Arguments ----

    /** Argument names understood by {@link #arg}. */
    public static final Set<String> ARGS = Set.of(
            "party", "time", "difficulty", "date", "order", "weapon",
            "visits", "win", "lose", "player", "who");

    /** Record keys accepted by {@link #recognizes} for {@code rec:} conditions. */
    private static final Set<String> RECORDS = Set.of("solo", "final_blow", "died", "party", "time",
            "date", "order", "weapon", "ochokochi", "rift", "lone_king",
            "yingjie", "first_jinjun", "first_yueshen", "first_huguan",
            "last_jinjun", "last_yueshen", "last_huguan");

    /**
     * Whether {@code raw} is a condition with a known form, so that misspelled conditions can be
     * noticed when lines are loaded.
     */
    public static boolean recognizes(String raw) {
        String c = raw.startsWith("!") ? raw.substring(1) : raw;
        // String.matches must cover the whole string, so fam>=5x is rejected. chance accepts .3 or
        // 0.3 but not 1.
        if (c.matches("fam>=\\d+") || c.matches("visits>=\\d+") || c.matches("chance:0?\\.\\d+")) return true;
        if (c.matches("fam:(king|jinjun|yueshen|huguan)>=\\d+")) return true;
        if (c.equals("talked") || c.equals("hurt") || c.equals("candle") || c.equals("wear:king_set")) return true;
        // The path needs at least one character before the optional *, so wear:ns:* on its own is
        // rejected.
        if (c.matches("wear:[a-z_]+:[a-z_/0-9]+\\*?")) return true;
        if (c.startsWith("rec:")) return RECORDS.contains(c.substring(4));
        if (c.matches("at:(king|jinjun|yueshen|huguan):[a-z_]+")) return true;
        // Any other form, including at: with an unknown actor, reads false.
        return c.matches("(flag|adv):[a-z_./0-9]+") || c.matches("(item|hold):[a-z_]+:[a-z_/0-9]+");
    }

    public Component arg(String slot) {
        return switch (slot) {
            case "party" -> Component.m_237113_(String.valueOf(Math.max(1, records.partySize())));
            case "time" -> time(records.clearTicks());
            case "difficulty" -> Component.m_237115_("options.difficulty." + records.difficulty());
            case "date" -> date(records.firstClearEpoch());
            case "order" -> order(records.order());
            case "weapon" -> weapon(records.weapon());
            case "visits" -> Component.m_237113_(String.valueOf(memory.visits()));
            case "win" -> Component.m_237113_(String.valueOf(memory.pebbleWins()));
            case "lose" -> Component.m_237113_(String.valueOf(memory.pebbleLosses()));
            case "player" -> player.m_5446_();
            case "who" -> speaker == null ? Component.m_237119_() : speaker.displayName();
            default -> Component.m_237113_("?");
        };
    }

    /** Builds a translated line with its named arguments filled in. */
    public MutableComponent line(String key, List<String> args) {
        // Each name is resolved through arg in list order, so args [time, party] fill the first
        // placeholder with the time and the second with the party size.
        if (args.isEmpty()) return Component.m_237115_(key);
        Object[] bound = new Object[args.size()];
        for (int i = 0; i < bound.length; i++) bound[i] = arg(args.get(i));
        return Component.m_237110_(key, bound);
    }

    private boolean hasItem(String id) {
        Item item = item(id);
        if (item == null) return false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(item)) return true;
        }
        return false;
    }

    private boolean wears(String id) {
        // A trailing '*' matches any worn item whose id starts with the given prefix.
        if (id.endsWith("*")) {
            String namespace = id.substring(0, id.length() - 1); // keeps the colon
            // Compares the full registry key string of each worn stack with the prefix, so
            // mymod:king_ matches mymod:king_helmet.
            for (ItemStack stack : player.m_6168_()) {
                var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (!stack.m_41619_() && key != null && key.toString().startsWith(namespace)) return true;
            }
            return false;
        }
        Item item = item(id);
        if (item == null) return false;
        for (ItemStack stack : player.m_6168_()) {
            if (stack.m_150930_(item)) return true;
        }
        return false;
    }

    private boolean holds(String id) {
        Item item = item(id);
        return item != null && (player.m_21205_().m_150930_(item) || player.m_21206_().m_150930_(item));
    }

    @Nullable
    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? null : ForgeRegistries.ITEMS.getValue(location);
    }

    // ---- Formatting ----

    private static Component time(int ticks) {
        // Ticks become whole seconds at 20 per second, with negatives clamped to 0. 4500 ticks is
        // 225 seconds, shown as 3 and 45 through the minsec key, and 1100 ticks is 55 seconds
        // through the sec key.
        int seconds = Math.max(0, ticks / 20);
        return seconds >= 60
                ? Component.m_237110_("court.fantasyweapons.fmt.minsec", seconds / 60, seconds % 60)
                : Component.m_237110_("court.fantasyweapons.fmt.sec", seconds);
    }

    private static Component date(long epochMilli) {
        // The day is taken in the server's default time zone, so one stored instant may show
        // different days on different servers.
        LocalDate day = Instant.ofEpochMilli(epochMilli).atZone(ZoneId.systemDefault()).toLocalDate();
        return Component.m_237110_("court.fantasyweapons.fmt.date", day.getYear(), day.getMonthValue(), day.getDayOfMonth());
    }

    /** Lists the short names of up to the first three legions. */
    private static Component order(List<OldKingdomLegionKind> order) {
        // Two names use the order2 key. Three or more use the order key with only the first three
        // names.
        List<Component> names = order.stream().map(kind -> CourtActor.of(kind).shortName()).toList();
        return switch (names.size()) {
            case 0 -> Component.m_237119_();
            case 1 -> names.get(0);
            case 2 -> Component.m_237110_("court.fantasyweapons.fmt.order2", names.get(0), names.get(1));
            default -> Component.m_237110_("court.fantasyweapons.fmt.order", names.get(0), names.get(1), names.get(2));
        };
    }

    private static Component weapon(@Nullable ResourceLocation id) {
        // No id, or no item for that id, gives empty text. Otherwise the name comes from a
        // one-item stack.
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Component.m_237119_() : new ItemStack(item).m_41786_();
    }

    /** Parses the number starting at {@code from}; 0 if it doesn't parse. */
    private static int number(String raw, int from) {
        // Math.min keeps substring in range when from is past the end, giving an empty string that
        // parses to 0. The float is truncated, so fam>=5.9 compares with 5.
        return (int) parse(raw.substring(Math.min(from, raw.length())));
    }

    private static float parse(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
