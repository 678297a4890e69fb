/*
 * Decides whether divine boots grant their apotheosis and true-name powers by combining the
 * wearer's godified flag with a per-stack blessing from the Doria relic service. The two public
 * checks gather both inputs and pass them to package-private resolvers, which hold the actual
 * boolean rules and can be called without a player. The blessing is read from an ownership marker
 * on the client side and from the full unlock test on the server.
 */
package com.example.mymod.Divine;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaRelicEffectService;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class DivineEquipmentContext {
    private DivineEquipmentContext() {
    }

    public static boolean hasBootsApotheosis(Player player, ItemStack boots) {
        if (player == null) {
            return false;
        }
        return resolvesBootsApotheosis(GodformHandler.isGodified(player),
                hasDoriaBootsBlessing(player, boots));
    }

    public static boolean hasBootsTrueName(Player player, ItemStack boots, int apotheosisPath) {
        if (player == null) {
            return false;
        }
        return resolvesBootsTrueName(GodformHandler.isGodified(player), apotheosisPath,
                hasDoriaBootsBlessing(player, boots));
    }

    private static boolean hasDoriaBootsBlessing(Player player, ItemStack boots) {
        if (player == null || boots == null || boots.m_41619_()
                || !boots.m_150930_(MyMod.DIVINE_BOOTS.get())) {
            return false;
        }
        if (player.m_9236_().f_46443_) {
            return DoriaRelicEffectService.isOwnedMarkerFor(player, boots);
        }
        return DoriaRelicEffectService.unlocksDivineBoots(player, boots);
    }

    static boolean resolvesBootsApotheosis(boolean playerGodified, boolean doriaBootsBlessing) {
        return playerGodified || doriaBootsBlessing;
    }

    static boolean resolvesBootsTrueName(boolean playerGodified, int apotheosisPath,
                                         boolean doriaBootsBlessing) {
        // The blessing alone unlocks the true name. Godform only does so on apotheosis path 4, so
        // a godified player on path 3 without the blessing gets false.
        return doriaBootsBlessing || (playerGodified && apotheosisPath == 4);
    }
}
