/*
 * Carries out players' deconstruction requests on the server. handle() checks that the entry is
 * registered, that a codex is carried and that the entry has been discovered, then dispatches on
 * the Action. Fusing takes one tagged item from the first 36 inventory slots, raises the stored
 * attunement level by one and switches the new tier on. Toggling flips a single tier that is
 * already unlocked. Both paths write through PlayerDataAccess and then call refreshEntryEffects so
 * the matching handler can reapply its state. The read helpers fall back to 0 or false when the
 * player has no data.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.Avalon.AvalonEffectHandler;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.Paladin.Paladin;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.Superlight.SuperLightBowItem;
import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.CodexItem;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.stasisarmor.StasisArmorHandler;
import com.example.mymod.tianshu.TianshuCombatManager;
import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.victory.VictoryItem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side gate for consuming deconstruction ingredients and switching fused concepts.
 */
public final class ConceptDeconstructionService {
    private ConceptDeconstructionService() {
    }

    /**
     * Unlocked attunement count for the entry. It is 0 when the player data capability cannot be
     * resolved, so callers see an absent profile as "nothing fused".
     */
    public static int level(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.getConceptAttunementLevel(entryId))
                .orElse(0);
    }

    public static boolean enabled(Player player, String entryId, int attunement) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.isConceptAttunementEnabled(entryId, attunement))
                .orElse(false);
    }

    /**
     * Delegates straight to enabled(...), so "active" and "enabled" currently mean the same thing.
     */
    public static boolean active(Player player, String entryId, int attunement) {
        return enabled(player, entryId, attunement);
    }

    /**
     * Counts enabled tiers from 1 up to the lower of maxAttunement and the stored level. For
     * example, with level 4, max 6 and tiers 1 and 3 enabled, it loops over tiers 1 to 4 and
     * returns 2. Flags on tiers above the unlocked level are never counted.
     */
    public static int activeCount(Player player, String entryId, int maxAttunement) {
        return PlayerDataAccess.get(player).resolve().map(data -> {
            int unlocked = Math.min(maxAttunement, data.getConceptAttunementLevel(entryId));
            int active = 0;
            for (int attunement = 1; attunement <= unlocked; attunement++) {
                if (data.isConceptAttunementEnabled(entryId, attunement)) active++;
            }
            return active;
        }).orElse(0);
    }

    public static int ingredientCount(Player player, ConceptDeconstructionDefinition definition) {
        int count = 0;
        Inventory inventory = player.m_150109_();
        // Scans only slots 0 to 35, the same range consumeIngredient takes from. Anything outside
        // that range is neither counted nor consumed.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (definition.accepts(stack)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Every action first requires a registered entry, a codex on the player and a recorded
     * discovery. Otherwise the request is dropped without feedback. The attunement argument is
     * used only by TOGGLE.
     */
    public static void handle(ServerPlayer player, String entryId, Action action, int attunement) {
        ConceptDeconstructionDefinition definition = ConceptDeconstructionRegistry.get(entryId).orElse(null);
        if (definition == null || !hasCodex(player) || !hasDiscovery(player, entryId)) return;
        if (action == Action.FUSE) {
            fuse(player, definition);
        } else if (action == Action.TOGGLE) {
            toggle(player, definition, attunement);
        } else if (definition.entryId().equals("fantasyweapons:guanlan")
                && action == Action.TOGGLE_GUANLAN_FORM) {
            GuanlanCombat.toggleCounterForm(player);
        } else if (definition.entryId().equals("fantasyweapons:guardian_charm")
                && action == Action.TOGGLE_GUARDIAN) {
            // Flips the stored setting by reading it and writing back its negation. Two identical
            // requests therefore return it to where it started.
            GuardianCharmHandler.setGuardianEffectSetting(player,
                    !GuardianCharmHandler.guardianEffectSetting(player));
        } else if (definition.entryId().equals("fantasyweapons:guardian_charm")
                && action == Action.TOGGLE_SUPPRESSION) {
            GuardianCharmHandler.setSuppressionSetting(player,
                    !GuardianCharmHandler.suppressionSetting(player));
        }
    }

    private static void fuse(ServerPlayer player, ConceptDeconstructionDefinition definition) {
        int current = level(player, definition.entryId());
        // At the cap, the player gets a message and no ingredient is taken. For example, level 6
        // with max 6 stops here.
        if (current >= definition.maxAttunement()) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.concept.maximum"), true);
            return;
        }
        // The ingredient is taken before the level is written, so a player with no matching item
        // never gains a tier.
        if (!consumeIngredient(player, definition)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.concept.missing_ingredient"), true);
            return;
        }
        int next = current + 1;
        // Writes the new level and turns that tier on in one update, so a freshly fused tier
        // starts enabled.
        PlayerDataAccess.update(player, data -> {
            data.setConceptAttunementLevel(definition.entryId(), next);
            data.setConceptAttunementEnabled(definition.entryId(), next, true);
        }, true);
        refreshEntryEffects(player, definition.entryId());
        // Titles are refreshed only after fusing; toggling a tier does not refresh them.
        PlayerTitleService.refresh(player, true);
        // Pitch rises with the new tier: tier 1 gives 1.07 and tier 6 gives 1.42.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS,
                0.9F, 1.0F + next * 0.07F);
        if (player.m_9236_() instanceof ServerLevel level) {
            // Spawns 36 particles centred one block above the player's position, spread 0.65
            // horizontally and 0.8 vertically.
            level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0,
                    player.m_20189_(), 36, 0.65, 0.8, 0.65, 0.12);
        }
        player.m_5661_(Component.m_237110_("message.fantasyweapons.concept.fused", next), true);
    }

    private static void toggle(ServerPlayer player, ConceptDeconstructionDefinition definition, int attunement) {
        int unlocked = level(player, definition.entryId());
        // Accepts only tiers from 1 to the lower of the unlocked level and the entry's maximum.
        // With level 2, a request for tier 3 is ignored.
        if (attunement <= 0 || attunement > unlocked || attunement > definition.maxAttunement()) return;
        boolean next = !enabled(player, definition.entryId(), attunement);
        PlayerDataAccess.update(player, data -> data.setConceptAttunementEnabled(
                definition.entryId(), attunement, next), true);
        refreshEntryEffects(player, definition.entryId());
        // A higher pitch (1.15) confirms switching a tier on, and a lower pitch (0.8) confirms
        // switching it off.
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12490_.get(), SoundSource.PLAYERS,
                0.5F, next ? 1.15F : 0.8F);
    }

    private static boolean consumeIngredient(ServerPlayer player, ConceptDeconstructionDefinition definition) {
        Inventory inventory = player.m_150109_();
        // Takes exactly one item from the first accepting slot in index order, however many items
        // that stack or later slots hold.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!definition.accepts(stack)) continue;
            stack.m_41774_(1);
            // The inventory is notified after the stack is shrunk and before reporting success.
            inventory.m_6596_();
            return true;
        }
        return false;
    }

    private static boolean hasCodex(Player player) {
        // Either hand passes for any CodexItem instance, while the slot scan below matches only
        // the registered MyMod.CODEX item.
        if (player.m_21205_().m_41720_() instanceof CodexItem) return true;
        if (player.m_21206_().m_41720_() instanceof CodexItem) return true;
        for (int slot = 0; slot < 36; slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(MyMod.CODEX.get())) return true;
        }
        return false;
    }

    /**
     * Without a resolvable data profile, the entry counts as undiscovered, which makes handle()
     * ignore the request.
     */
    private static boolean hasDiscovery(Player player, String entryId) {
        return PlayerDataAccess.get(player).resolve()
                .map(data -> data.hasCodexDiscovery(entryId))
                .orElse(false);
    }

    /**
     * Only the entries listed here get their handler refreshed. Others, such as guanlan,
     * custom_sword, phantom_cloak, yukong_boots and time_shield, have no branch, so a fuse or
     * toggle only changes stored data for them.
     */
    private static void refreshEntryEffects(ServerPlayer player, String entryId) {
        if (entryId.equals(CodexEntries.STARLIGHT_SET.entryId())) StarlightArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:avalon_purification_matrix")) AvalonEffectHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:void_walker")) VoidWalkerStateHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:golden_rush")) GoldenRushItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:celestial_downfall_bow")) CelestialDownfallBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ochokochi")) OchokochiHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:rebirth_sword")) RebirthHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:super_light_bow")) SuperLightBowItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:paladin")) Paladin.refreshAttunement(player);
        else if (entryId.equals(CodexEntries.STASIS_SET.entryId())) StasisArmorHandler.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:ying_jie")) YingJieAscensionManager.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:victory")) VictoryItem.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:tianshu_edict_sword")) TianshuCombatManager.refreshAttunement(player);
        else if (entryId.equals("fantasyweapons:guardian_charm")) GuardianCharmHandler.refreshAttunement(player);
    }

    /**
     * TOGGLE_GUARDIAN and TOGGLE_SUPPRESSION act only on the guardian_charm entry, and
     * TOGGLE_GUANLAN_FORM acts only on the guanlan entry.
     */
    public enum Action { FUSE, TOGGLE, TOGGLE_GUARDIAN, TOGGLE_SUPPRESSION, TOGGLE_GUANLAN_FORM }
}
