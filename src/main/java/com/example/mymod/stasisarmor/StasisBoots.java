/*
 * Defines the stasis boots: an ArmorItem of Type.BOOTS on the STASIS material, built with
 * m_41487_(1), Rarity.EPIC and m_41486_(). getArmorTexture hides the model behind a transparent
 * texture once StasisArmorHandler counts all four pieces. The tooltip shows either set progress
 * with the unlocked set effects or, with shift held, the full stasis mechanic text.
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

public class StasisBoots extends ArmorItem {
    public StasisBoots() {
        super(StasisArmorMaterial.STASIS, Type.BOOTS,
                new Properties().m_41487_(1).m_41497_( Rarity.EPIC).m_41486_());
    }

    /**
     * With the full set worn, every slot returns the transparent texture; otherwise LEGS uses
     * layer 2 and all other slots use layer 1.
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
        // Lines are added only when level is non-null and m_5776_() is true, and only when
        // ClientTooltipContext supplies a player.
        if (level == null || !level.m_5776_()) return;

        final Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        if (ClientTooltipContext.hasShiftDown()) {
            // Shift clears every line added so far, including those from super, and replaces them
            // with a blank line and the mechanic description keys.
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
            // Progress reads count out of 4 and turns green only for the full set; set-effect
            // lines build on each other, so 3 pieces list one, two and three.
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
