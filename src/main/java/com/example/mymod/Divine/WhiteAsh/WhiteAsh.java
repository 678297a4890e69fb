/*
 * Defines the WhiteAsh leggings, an armor item of DivineMaterial.DIVINE. It stamps a "Unique" tag
 * on its stack and shows a transparent texture while its wearer is godified. On the client, its
 * name and tooltip change with godform and apotheosis type 3. Both the name and the tooltip read
 * the player from ClientTooltipContext, and they fall back to the default text when there is none.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class WhiteAsh extends ArmorItem {
    public WhiteAsh() {
        super(DivineMaterial.DIVINE, Type.LEGGINGS, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
        public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            super.m_6883_(stack, level, entity, slot, selected);

            // Writes "Unique" = "white_ash" only when the stack has no tag or lacks that key, so
            // an existing value is kept rather than rewritten on every call.
            if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
                stack.m_41784_().m_128359_("Unique", "white_ash");
            }
        }

    @Override
        public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
            // A godified wearer gets the transparent texture for any slot. Otherwise the LEGS slot
            // uses layer 2 and every other slot uses layer 1.
            if (entity instanceof Player player && GodformHandler.isGodified(player)) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
            return (slot == EquipmentSlot.LEGS) ?
                    "fantasyweapons:textures/models/armor/azure_layer_2.png" :
    "fantasyweapons:textures/models/armor/azure_layer_1.png";
        }

    //自定义物品名字
    @Override
    public Component m_7626_(ItemStack stack) {

        // With no tooltip player, godform is never checked and the default name is returned.
        if (ClientTooltipContext.getPlayer()!=null) {
        Player player = ClientTooltipContext.getPlayer();
        boolean isGodified = GodformHandler.isGodified(player);
        int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

        // Only a godified player whose first apotheosis type is 3 sees the starlight name, with
        // base color 0xAAAAFF and highlight 0xFFFFFF. Any other path keeps the default name.
        if (isGodified && apotheosisPath==3) {
            // 客户端专用：忽略原版翻译，直接处理动态光效和渐变逻辑
            return MyModClient.getStarlightText(
                "此身無瑕，是為永恆的第一因",
                0xAAAAFF, // 基础颜色 (较亮的淡蓝色) 
                0xFFFFFF  // 流转掠影的白光
            );
        }
    }
        return super.m_7626_(stack);
    }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            super.m_7373_(stack, level, tooltip, flag);
            // When summaryOrDetail returns false, the tooltip stops after the super lines. The
            // extra sections follow only when it returns true.
            if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.white_ash")) return;

            Player player = ClientTooltipContext.getPlayer();
            if (player == null) return;
            
            tooltip.add(Component.m_237119_());

            // A player who is not godified sees only the locked notice. A godified player gets the
            // godform lines, plus the true-name lines when the first apotheosis type is 3.
            if (!GodformHandler.isGodified(player)) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
                return;
            }

            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.white_ash.godform");
            if (ClientApotheosisData.getFirstApotheosisType() == 3) {
                LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.white_ash.true_name");
            }
        }
    }
