/*
 * Defines the stasis chestplate, an ArmorItem of Type.CHESTPLATE on the STASIS material, with
 * texture and tooltip logic that matches the stasis boots line for line. Both read
 * StasisArmorHandler.getStasisArmorCount to switch to the transparent texture at four pieces and
 * to list set progress.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StasisChestplate extends ArmorItem {
    public StasisChestplate() {
        super(StasisArmorMaterial.STASIS, Type.CHESTPLATE,
                new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }


    /**
     * A full set makes every slot transparent; otherwise LEGS maps to layer 2 and any other slot
     * to layer 1.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        if (entity instanceof Player player) {
            final int count = StasisArmorHandler.getStasisArmorCount(player);
            if (count == 4) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
        }

        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/stasis_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/stasis_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Nothing is added unless level is non-null with m_5776_() true and ClientTooltipContext
        // returns a player.
        if (level == null || !level.m_5776_()) return;

        final Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        if (ClientTooltipContext.hasShiftDown()) {
            // Holding shift discards all earlier lines, those from super included, in favour of
            // the mechanic explanation.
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
            // For example, two pieces show a gray 2/4 with the one and two effect lines, followed
            // by the shift hint.
            final int count = StasisArmorHandler.getStasisArmorCount(player);

            final ChatFormatting progressColor = (count == 4) ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.set_progress", count, 4).m_130940_(progressColor));

            if (count >= 1) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.one"));
            if (count >= 2) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.two"));
            if (count >= 3) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.three"));
            if (count == 4) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.four"));

            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
        }
    }
}
