/*
 * Defines the watcher helmet, an armor item of DivineMaterial.DIVINE. It stamps a "Unique" tag on
 * its stack and switches to a transparent texture while its wearer is godified. On the client, its
 * name and tooltip change with godform and the first apotheosis type, here type 1. For that case
 * the name is a fixed string colored by MyModClient.getDynamicColor. Both client methods fall back
 * to default text when ClientTooltipContext has no player.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class WatcherHelmet extends ArmorItem {

    public WatcherHelmet() {
        super(DivineMaterial.DIVINE, Type.HELMET, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            super.m_6883_(stack, level, entity, slot, selected);

            // Writes "Unique" = "watcher_helmet" only when the stack has no tag or lacks that key,
            // so an existing value is kept.
            if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
                stack.m_41784_().m_128359_("Unique", "watcher_helmet");
            }
        }

    @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            // A godified wearer gets the transparent texture regardless of slot.
            if (entity instanceof Player player && GodformHandler.isGodified(player)) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
            // Layer 2 is returned only when asked for the LEGS slot; every other slot, including
            // HEAD, gets layer 1.
            return (slot == EquipmentSlot.LEGS) ?
                    "fantasyweapons:textures/models/armor/azure_layer_2.png" :
    "fantasyweapons:textures/models/armor/azure_layer_1.png";
        }

    //自定义物品名字
    @Override
    public Component m_7626_(ItemStack stack) {

        // With no tooltip player, the default name is returned without any godform check.
        if (ClientTooltipContext.getPlayer()!=null) {
        Player player = ClientTooltipContext.getPlayer();
        boolean isGodified = GodformHandler.isGodified(player);
        int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

        // Only a godified player whose first apotheosis type is 1 gets the custom name. Other
        // godified paths keep the default.
        if (isGodified && apotheosisPath==1) {

            // The color is fetched again on each call, so the name's color follows whatever
            // getDynamicColor returns at that moment.
            int dynamicColor = MyModClient.getDynamicColor();

            return Component.m_237113_("萬識之阿克夏")
                    .m_130938_(style -> style.m_131148_(TextColor.m_131266_(dynamicColor)));
        }
    }
        return super.m_7626_(stack);
    }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            // When summaryOrDetail returns false, no lines are added beyond the super ones.
            if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.watcher_helmet")) return;

            Player player = ClientTooltipContext.getPlayer();
            if (player == null) return;

            tooltip.add(Component.m_237119_());

            // A player who is not godified sees only the locked notice. A godified player gets the
            // godform lines, plus the true-name lines when the first apotheosis type is 1.
            if (!GodformHandler.isGodified(player)) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
                return;
            }

            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.watcher_helmet.godform");
            if (ClientApotheosisData.getFirstApotheosisType() == 1) {
                LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.watcher_helmet.true_name");
            }
        }
    }
