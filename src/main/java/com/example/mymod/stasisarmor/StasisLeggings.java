/*
 * Defines the leggings piece of a four-part armor set built on StasisArmorMaterial.STASIS. Both
 * the texture and the tooltip depend on how many set pieces the player wears, as counted by
 * StasisArmorHandler.getStasisArmorCount. At a count of exactly 4 the texture path switches to a
 * transparent image. The tooltip shows either a progress counter with cumulative set-effect lines
 * or, while Shift is held, a fixed list of mechanic lines.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** 凝滞铠甲-胫甲 */
public class StasisLeggings extends ArmorItem {
    /**
     * Takes no arguments, because the material, armor type and item properties are fixed here;
     * every instance therefore describes the same item.
     */
    public StasisLeggings() {
        super(
                StasisArmorMaterial.STASIS,
                ArmorItem.Type.LEGGINGS,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41497_(Rarity.EPIC)
                        .m_41486_()
        );
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // 只有在穿戴满4件套时才隐身
        if (entity instanceof Player player) {
            // Only Player entities are counted. Any other wearer falls through to the normal layer
            // textures.
            int equippedCount = StasisArmorHandler.getStasisArmorCount(player);
            // Exactly 4 is required. With 3 or fewer pieces the regular stasis texture is kept.
            if (equippedCount == 4) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
        }
        // 胫甲使用layer_2
        if (slot == EquipmentSlot.LEGS) {
            // Any slot other than LEGS falls through and gets layer_1.
            return "fantasyweapons:textures/models/armor/stasis_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/stasis_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack itemStack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(itemStack, level, tooltip, flag);

        // 在客户端添加tooltip
        if (level == null || !level.m_5776_()) {
            return;
        }

        // The count comes from ClientTooltipContext's player rather than from the stack, so
        // nothing is added when that player is missing.
        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }

        if (ClientTooltipContext.hasShiftDown()) {
            // 按住Shift显示完整机制介绍
            tooltip.clear();
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.title"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage1"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage2"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage3"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage4"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.broken"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.reshape"));
        } else {
            // 显示套装件数
            int count = StasisArmorHandler.getStasisArmorCount(player);
            // Green marks a complete set. Any partial count, including 0, is shown in gray.
            ChatFormatting color = count == 4
                    ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            // Translation key with two arguments, for example 3 and 4 when three pieces are worn.
            tooltip.add(Component.m_237110_(
                    "tooltip.fantasyweapons.set_progress",
                    count, 4).m_130940_(color));

            // 套装效果
            if (count >= 1) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.one"));
            }
            if (count >= 2) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.two"));
            }
            if (count >= 3) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.three"));
            }
            if (count == 4) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.four"));
            }

            // The blank line separates the effects from the hold_shift hint, which appears only in
            // this non-Shift view.
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
        }
    }
}
