/*
 * Provides the stasis-set helmet, whose armour texture and tooltip change with the number of
 * stasis pieces the player has, as counted by StasisArmorHandler.getStasisArmorCount.
 * getArmorTexture picks a texture for each wearer. m_7373_ adds to the inherited tooltip on the
 * client: while Shift is held it shows a full description of the mechanic, and otherwise a
 * set-progress line plus one effect line for each piece count reached.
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

public class StasisCrown extends ArmorItem {

    /**
     * Uses StasisArmorMaterial.STASIS in the helmet slot, with an Item.Properties chain that
     * includes Rarity.EPIC.
     */
    public StasisCrown() {
        super(StasisArmorMaterial.STASIS, ArmorItem.Type.HELMET,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // A player with all four pieces gets the transparent_armor texture in every slot; other
        // entities skip this check and fall through to the layer textures.
        if (entity instanceof Player player) {
            int count = StasisArmorHandler.getStasisArmorCount(player);
            if (count == 4) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
        }
        // The leg slot uses the layer 2 texture and every other slot uses layer 1.
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/stasis_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/stasis_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The rest runs only when level is non-null and m_5776_ is true; otherwise the tooltip
        // keeps just the inherited lines.
        if (level == null || !level.m_5776_()) {
            return;
        }

        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }

        // Shift replaces every line, the inherited ones included, with a blank line followed by
        // the translated title, stages 1 to 4, and the broken and reshape lines.
        if (ClientTooltipContext.hasShiftDown()) {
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
            int count = StasisArmorHandler.getStasisArmorCount(player);
            // count is the number of pieces the viewing player has, not a property of this stack;
            // with 2 pieces the progress line reads 2 of 4 in gray, followed by effect lines one
            // and two.
            ChatFormatting progressColor = count == 4 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.set_progress", count, 4)
                    .m_130940_(progressColor));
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
            // The non-Shift view always ends with a blank spacer and the hold-shift hint.
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
        }
    }
}
