/*
 * Defines a boots item on the DIVINE armor material. It writes a Unique tag onto its stack and
 * switches to a transparent armor texture once the wearing player has boots apotheosis. In the
 * feet slot it adds a movement-speed modifier on top of the base armor modifiers. On the client it
 * reads the tooltip player and their first apotheosis type, and uses DivineEquipmentContext to
 * choose a special name and extra tooltip lines.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DivineBoots extends ArmorItem {

    /**
     * Kept fixed so that the speed modifier has the same identity on every call to
     * getAttributeModifiers.
     */
    private static final UUID SPEED_BONUS_UUID = UUID.fromString("d76350b0-5e3a-4c77-9b4c-5e2f96c3b75e");

    public DivineBoots() {
        // 防具材質設為DIVINE，盔甲部位為BOOTS
        super(DivineMaterial.DIVINE,
                ArmorItem.Type.BOOTS,
                new Item.Properties()
                        .m_41487_(1)  // 堆疊數量設為1
                        .m_41486_()); // 設置為防火
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);

        // 檢查是否還沒有標籤，如果沒有，就寫入 divine_boots
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            // The tag is written only when it is missing, so an existing Unique value stays
            // untouched, even a different string; the check repeats on every m_6883_ call.
            stack.m_41784_().m_128359_("Unique", "divine_boots");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Only a Player can get the transparent texture; any other entity falls through to the
        // layer textures below.
        if (entity instanceof Player player && DivineEquipmentContext.hasBootsApotheosis(player, stack)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }

        // The LEGS slot gets layer 2, and every other slot, including FEET, gets layer 1.
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }


    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // 獲取基礎屬性
        Multimap<Attribute, AttributeModifier> attributes = super.getAttributeModifiers(slot, stack);

        // Every slot other than FEET returns the superclass map unchanged, so the speed bonus
        // exists only for the feet slot.
        if (slot == EquipmentSlot.FEET) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

            // 複製原有的所有屬性（保留防禦力）
            builder.putAll(attributes);

            // 添加移動速度加成
            builder.put(Attributes.f_22279_, new AttributeModifier(
                    SPEED_BONUS_UUID,
                    "Divine speed bonus",
                    0.30,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));

            // MULTIPLY_TOTAL scales the final value by 1 + 0.30, so a speed of 0.10 with no other
            // modifiers becomes 0.13; the result is a new immutable map built from a copy of the
            // base entries.
            return builder.build();
        }

        return attributes;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // With no tooltip player, or without the true name for their first apotheosis type, the
        // normal item name is returned.
        if (ClientTooltipContext.getPlayer() != null) {
            Player player = ClientTooltipContext.getPlayer();
            int apotheosisPath = ClientApotheosisData.getFirstApotheosisType();
            if (DivineEquipmentContext.hasBootsTrueName(player, stack, apotheosisPath)) {
                return MyModClient.getHeartbeatText("腳踏處皆為豐饒，我應許，故萬物生", 0x00AA00, 0x55FF55);
            }
        }

        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // When summaryOrDetail returns false, only the base lines added by the superclass remain.
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.divine_boots")) {
            return;
        }

        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }

        // The blank separator is added before the lock check, so both the locked line and the
        // godform lines come after it.
        tooltip.add(Component.m_237119_());
        if (!DivineEquipmentContext.hasBootsApotheosis(player, stack)) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
            return;
        }

        LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.divine_boots.godform");
        // True-name lines are only ever added after the godform lines, so a stack must pass
        // hasBootsApotheosis before they can appear.
        if (DivineEquipmentContext.hasBootsTrueName(player, stack, ClientApotheosisData.getFirstApotheosisType())) {
            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.divine_boots.true_name");
        }
    }

}
