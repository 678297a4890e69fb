package com.example.mymod.codex;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side ledger of codex entries: how many exist, which a player has recorded, and recording
 * a new one from an item the player obtained.
 */
public final class CodexDiscoveryService {
    private CodexDiscoveryService() {
    }

    public static int totalEntries() {
        // Recomputed from the live tags on each call, so the count follows data reloads.
        return CodexEntries.expectedEntryIds().size();
    }

    /**
     * First-discovered first; a player without data has none.
     */
    public static List<CodexDiscovery> discoveries(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::getCodexDiscoveries).orElse(List.of());
    }

    /**
     * Records the entry the stack belongs to: a set piece counts for its group, and an item that is
     * no codex entry records nothing. The first record of an entry wins, so this returns true only
     * for a new one. Day, dimension and biome are taken where the player stands.
     */
    public static boolean discover(ServerPlayer player, ItemStack stack, CodexDiscoverySource source) {
        if (stack.m_41619_()) {
            return false;
        }
        // String.valueOf turns a null key into the text "null" rather than failing; that matches
        // no entry id.
        String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        String entryId = CodexEntries.groupForItem(itemId).map(CodexEntries.EntryGroup::entryId).orElse(itemId);
        if (!CodexEntries.expectedEntryIds().contains(entryId)) {
            return false;
        }
        Level level = player.m_9236_();
        // Day 1 is the world's first day.
        CodexDiscovery discovery = new CodexDiscovery(entryId, level.m_46468_() / 24000L + 1L,
                level.m_46472_().m_135782_().toString(),
                level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_().toString()).orElse(""),
                source, false);
        // An array because the lambda cannot assign a local; it carries out whether the entry was
        // new.
        boolean[] added = {false};
        PlayerDataAccess.update(player, data -> added[0] = data.addCodexDiscovery(discovery), false);
        return added[0];
    }
}
