/*
 * Defines the Azure Command chestplate as a one-per-stack divine armor item. Its inventory tick
 * stamps a "Unique" tag once. Its armor texture turns transparent while the wearer is godified. On
 * the client, its name and tooltip depend on the ClientTooltipContext player, that player's
 * godform state, and whether the first apotheosis type is 2.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AzureCommandChestplate extends ArmorItem {

    /**
     * m_41487_(1) caps the stack at one item, and the item uses the DIVINE material in the
     * CHESTPLATE slot type.
     */
    public AzureCommandChestplate() {
        super(DivineMaterial.DIVINE,
                ArmorItem.Type.CHESTPLATE,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // The tag is written only when missing, so an existing "Unique" value is never
        // overwritten. m_41784_ supplies the tag when the stack has none.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            CompoundTag nbt = stack.m_41784_();
            nbt.m_128359_("Unique", "azure");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The godform check comes before the slot check, so a godified player gets the transparent
        // texture for every slot.
        if (entity instanceof Player player && GodformHandler.isGodified(player)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // Only LEGS uses the layer 2 file. Every other slot, including the chest, falls through to
        // layer 1.
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // With no tooltip-context player, or when both conditions below fail, the default item
        // name from super is returned.
        if (ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            boolean isGodified = GodformHandler.isGodified(player);
            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();

            // Both conditions must hold. A godified player whose first apotheosis type is not 2
            // still sees the default name.
            if (isGodified && apotheosisPath == 2) {
                return MyModClient.getAuroraText("我即天穹，雷霆乃吾微末權柄");
            }
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag pFlag) {
        super.m_7373_(stack, level, tooltip, pFlag);
        // When summaryOrDetail returns false, only the lines it added stay and the godform section
        // is skipped.
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.azure_command_chestplate")) return;
        Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        // Adds a blank separator line before either the locked notice or the godform lines.
        tooltip.add(Component.m_237119_());
        // Players who are not godified see only the locked line and never the godform or true-name
        // lines.
        if (!GodformHandler.isGodified(player)) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
            return;
        }
        LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.azure_command_chestplate.godform");
        // The true-name lines are added on top of the godform lines, and only for apotheosis type
        // 2.
        if (ClientApotheosisData.getFirstApotheosisType() == 2) {
            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.azure_command_chestplate.true_name");
        }
    }
}
