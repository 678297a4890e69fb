/*
 * Holds every player title in an insertion-ordered map that the static initializer fills once.
 * Each entry pairs a priority with a predicate over player state such as advancements, godform,
 * worn armour sets, concept levels or stored player data. register rejects a repeated id, so a
 * duplicate throws during class initialisation. Callers read titles through all(), get() or
 * visibleTo(). all() re-sorts by descending priority because registration order does not follow
 * it: high_god at 900 is registered before shatter_gods_crown at 910.
 */
package com.example.mymod.title;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Реестр титулов игрока. Авторский титул имеет наивысший приоритет и не учитывается в коллекции;
 * остальные сортируются по приоритету.
 */
public final class PlayerTitleRegistry {
    public static final String THRONE_ABOVE_THRONE_ID = "throne_above_throne";
    public static final String AUTHOR_ID = "author";
    private static final UUID AUTHOR_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Insertion order only matters for the stable sort in all(), where it would break priority
     * ties by registration order.
     */
    private static final Map<String, PlayerTitleDefinition> TITLES = new LinkedHashMap<>();

    static {
        // Each of the four apotheosis-path titles needs godform plus its own path advancement, and
        // any such player also meets high_god below, which needs godform alone.
        register(title("higher_dimensional_overseer", ChatFormatting.GOLD, true, 1000, player ->
                isGodifiedWithPath(player, "apotheosis_path_watcher")));
        register(title("heavenly_father", ChatFormatting.GOLD, true, 990, player ->
                isGodifiedWithPath(player, "apotheosis_path_azure")));
        register(title("perfect_one", ChatFormatting.GOLD, true, 980, player ->
                isGodifiedWithPath(player, "apotheosis_path_rejects")));
        register(title("mother", ChatFormatting.GOLD, true, 970, player ->
                isGodifiedWithPath(player, "apotheosis_path_divine")));
        register(title("high_god", ChatFormatting.GOLD, true, 900, GodformHandler::isGodified));
        register(title("shatter_gods_crown", ChatFormatting.GOLD, true, 910, player ->
                AdvancementHelper.hasAdvancement(player, "shatter_gods_crown")));
        register(title("fortunate_immortal", ChatFormatting.AQUA, true, 800, player ->
                AdvancementHelper.hasAdvancement(player, "ascension_to_immortality") && YingJieHelper.hasYingJieInInventory(player)));
        register(title("daluo_golden_immortal", ChatFormatting.GOLD, true, 790, player ->
                YingJieAscension.isAscended(player) && conceptLevel(player, "fantasyweapons:ying_jie") >= 6));
        // The condition looks up this title's own id in stored player data, so the title holds
        // only after its unlock has been recorded there; nothing in this class derives it.
        register(title("throne_above_throne", ChatFormatting.DARK_RED, true, 780, player ->
                hasUnlockedTitle(player, THRONE_ABOVE_THRONE_ID)));
        // When resolve() gives an empty Optional the condition is false rather than failing.
        register(title("king_slayer", ChatFormatting.RED, true, 720, player ->
                PlayerDataAccess.get(player).resolve().map(data -> data.isKingSlayerTitleUnlocked()).orElse(false)));
        // Any player meeting black_emperor also meets ember_monarch, which checks the king set
        // alone.
        register(title("black_emperor", ChatFormatting.DARK_RED, true, 700, player ->
                isWearingKingSet(player) && AdvancementHelper.hasAdvancement(player, "unworthy_throne")));
        register(title("ember_monarch", ChatFormatting.RED, true, 650, PlayerTitleRegistry::isWearingKingSet));
        // gentleman and lady share the same advancement condition, so a player who earns one earns
        // both; dulcinea_chosen, registered after them, still sorts above both at 645.
        register(title("gentleman", ChatFormatting.GOLD, false, 640, player ->
                AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("lady", ChatFormatting.GOLD, false, 639, player ->
                AdvancementHelper.hasAdvancementPath(player, "boss_battles/gentleman_first_clear")));
        register(title("dulcinea_chosen", ChatFormatting.LIGHT_PURPLE, true, 645, player ->
                AdvancementHelper.hasAdvancementPath(player, "legendary/we_can_change_everything")));
        register(title("galaxy_shepherd", ChatFormatting.BLUE, false, 500, PlayerTitleRegistry::isWearingStarlightSet));
        register(title("beast_god", ChatFormatting.GOLD, true, 490,
                player -> conceptLevel(player, "fantasyweapons:ochokochi") >= 6));
        register(title("godseat_marksman", ChatFormatting.DARK_PURPLE, true, 480,
                player -> conceptLevel(player, "fantasyweapons:celestial_downfall_bow") >= 6));
        register(title("dawn_butcher", ChatFormatting.WHITE, false, 470,
                player -> conceptLevel(player, "fantasyweapons:rebirth_sword") >= 6));
        // Авторский титул выдаётся и виден только по UUID игрока и стоит выше всех обычных титулов.
        register(hiddenTitle(AUTHOR_ID, ChatFormatting.BLUE, true, 2000, player -> AUTHOR_UUID.equals(player.m_20148_()),
                player -> AUTHOR_UUID.equals(player.m_20148_())));
    }

    private PlayerTitleRegistry() {
    }

    /**
     * Sorts a fresh list on each call, so the author title at 2000 comes first, then
     * higher_dimensional_overseer at 1000, down to dawn_butcher at 470.
     */
    public static List<PlayerTitleDefinition> all() {
        return TITLES.values().stream()
                .sorted(Comparator.comparingInt(PlayerTitleDefinition::priority).reversed())
                .toList();
    }

    /**
     * Looks the id up directly in the map; an unregistered id yields an empty Optional.
     */
    public static Optional<PlayerTitleDefinition> get(String id) {
        return Optional.ofNullable(TITLES.get(id));
    }

    /**
     * Keeps priority order: ordinary titles pass for everyone, while the author title is listed
     * only for the player whose UUID matches.
     */
    public static List<PlayerTitleDefinition> visibleTo(ServerPlayer player) {
        return all().stream().filter(definition -> definition.visibleTo(player)).toList();
    }

    private static void register(PlayerTitleDefinition definition) {
        // putIfAbsent keeps the first definition and the throw stops initialisation, so a clashing
        // id can't silently replace an earlier title.
        PlayerTitleDefinition previous = TITLES.putIfAbsent(definition.id(), definition);
        if (previous != null) throw new IllegalStateException("Duplicate player title id: " + definition.id());
    }

    private static PlayerTitleDefinition title(String id, ChatFormatting color, boolean bold, int priority,
                                               Predicate<ServerPlayer> condition) {
        // Keys follow title.fantasyweapons.<id>.name, .description and .unlock, so king_slayer
        // reads title.fantasyweapons.king_slayer.name.
        String prefix = "title.fantasyweapons." + id;
        // Ordinary titles count toward the collection and are visible to every player.
        return new PlayerTitleDefinition(id, prefix + ".name", prefix + ".description", prefix + ".unlock",
                color, bold, priority, true, condition, player -> true);
    }

    private static PlayerTitleDefinition hiddenTitle(String id, ChatFormatting color, boolean bold, int priority,
                                                     Predicate<ServerPlayer> condition,
                                                     Predicate<ServerPlayer> visibility) {
        String prefix = "title.fantasyweapons." + id;
        // Hidden titles are left out of the collection and are listed only where the supplied
        // visibility predicate passes.
        return new PlayerTitleDefinition(id, prefix + ".name", prefix + ".description", prefix + ".unlock",
                color, bold, priority, false, condition, visibility);
    }

    private static int conceptLevel(ServerPlayer player, String entryId) {
        return ConceptDeconstructionService.level(player, entryId);
    }

    /**
     * Absent player data counts as not unlocked.
     */
    private static boolean hasUnlockedTitle(ServerPlayer player, String titleId) {
        return PlayerDataAccess.get(player).resolve().map(data -> data.hasUnlockedTitle(titleId)).orElse(false);
    }

    /**
     * The godform check runs first and short-circuits, so advancements are only queried for
     * godified players.
     */
    private static boolean isGodifiedWithPath(ServerPlayer player, String advancement) {
        return GodformHandler.isGodified(player) && AdvancementHelper.hasAdvancement(player, advancement);
    }

    private static boolean isWearingKingSet(ServerPlayer player) {
        return isWearingFullSet(player, MyMod.KINGS_CROWN.get(), MyMod.KINGS_CHESTPLATE.get(),
                MyMod.KINGS_LEGGINGS.get(), MyMod.KINGS_BOOTS.get());
    }

    private static boolean isWearingStarlightSet(ServerPlayer player) {
        return isWearingFullSet(player, MyMod.STARLIGHT_CROWN.get(), MyMod.STARLIGHT_CHESTPLATE.get(),
                MyMod.STARLIGHT_LEGGINGS.get(), MyMod.STARLIGHT_BOOTS.get());
    }

    /**
     * Compares the HEAD, CHEST, LEGS and FEET slots against the four given items in that order,
     * stopping at the first mismatch, so a partial set never counts.
     */
    private static boolean isWearingFullSet(ServerPlayer player, net.minecraft.world.item.Item head,
                                            net.minecraft.world.item.Item chest, net.minecraft.world.item.Item legs,
                                            net.minecraft.world.item.Item feet) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(head)
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(chest)
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(legs)
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(feet);
    }
}
