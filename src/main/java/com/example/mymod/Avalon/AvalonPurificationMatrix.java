package com.example.mymod.Avalon;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Carried relic holding purification layers; AvalonEffectHandler fills and spends them.
 */
public class AvalonPurificationMatrix extends Item {
    public AvalonPurificationMatrix(Properties properties) {
        super(properties);
    }

    /**
     * Reads the player's synced data, so it answers on the client as on the server; a player with
     * no data holds no layers.
     */
    public static int getPurificationLayers(Player player) {
        // Zero layers both when the data is absent and when it is spent. Callers cannot tell the
        // two apart.
        return PlayerDataAccess.get(player).map(PlayerData::getPurificationLayers).orElse(0);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The base tooltip lines come first. The legendary summary or detail text is appended
        // after them.
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.avalon_purification_matrix");
    }
}
