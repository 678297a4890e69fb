/*
 * Defines a sword whose main-hand modifiers add 2.0 block and entity reach, whose setDamage always
 * stores 0, and whose energy lives in the stack's tag through VictoryResourceHelper. On the
 * server, each inventory tick refreshes that tag for players. Using the item in the main hand
 * starts VictoryCombatHandler's ultimate when the energy is full, or otherwise begins a held
 * self-charge that is released when use stops. m_142158_, m_142522_ and the tooltip all read the
 * same helper.
 */
package com.example.mymod.victory;

import com.example.mymod.client.ClientTooltipContext;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

public class VictoryItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:victory";
    /**
     * Fixed UUIDs give the two reach modifiers the same identity each time the map is built.
     */
    private static final UUID BLOCK_REACH_ID = UUID.fromString("0bdf3521-3bd1-4f6e-9f75-3a5bf0c5efc1");
    private static final UUID ENTITY_REACH_ID = UUID.fromString("4d10d4f6-6f64-4cfb-9a5b-52f391b1b5b7");

    /**
     * Cached main-hand map, null until the first MAINHAND request.
     */
    private Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * The main-hand modifier map is built once, on first request. The parent's own main-hand
     * modifiers are copied first, so damage and speed stay and the two reach bonuses are added on top.
     */
    public VictoryItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Other slots are not cached and go to the parent on every call.
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }
        if (this.defaultModifiers != null) {
            return this.defaultModifiers;
        }
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.putAll(super.m_7167_(EquipmentSlot.MAINHAND));
        // Each bonus is an ADDITION of 2.0, so a reach of 3.0 would become 5.0.
        builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(
                BLOCK_REACH_ID,
                "Victory block reach",
                2.0D,
                AttributeModifier.Operation.ADDITION));
        builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
                ENTITY_REACH_ID,
                "Victory entity reach",
                2.0D,
                AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
        return this.defaultModifiers;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The translated name from m_5671_ is shown in dark red.
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.DARK_RED);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Whatever damage is passed in, 0 is stored.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack itemStack, Level level, Entity entity, int slotID, boolean isSelected) {
        super.m_6883_(itemStack, level, entity, slotID, isSelected);
        // Runs only for players and only when f_46443_ is false; refresh writes the energy key if
        // the stack lacks it.
        if (!level.f_46443_ && entity instanceof Player) {
            VictoryResourceHelper.refresh(itemStack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use does nothing and hands back the stack through m_19098_.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // A full stack starts the ultimate on the server, and both sides return m_19092_ with
        // level.m_5776_() as its flag.
        if (VictoryResourceHelper.isFull(stack)) {
            if (!level.f_46443_ && player instanceof ServerPlayer sp) {
                VictoryCombatHandler.startUltimate(sp, stack);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        // Below full, m_6672_ is called on both sides first; the server then asks beginSelfCharge,
        // and if that returns false it calls m_5810_ and returns m_19100_ instead of m_19096_.
        player.m_6672_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp && !VictoryCombatHandler.beginSelfCharge(sp, stack)) {
            player.m_5810_();
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Stopping use passes the stack to releaseSelfCharge on the server; timeLeft is not read.
        if (!level.f_46443_ && entity instanceof ServerPlayer sp) {
            VictoryCombatHandler.releaseSelfCharge(sp, stack);
        }
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xE7AA2F;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales half points onto 0..13 with rounding: 100 of 200 gives 13*100/200 = 6.5, which
        // rounds to 7, and 1 gives 0.065, which rounds to 0.
        return Math.round(13.0F * VictoryResourceHelper.getHalfPoints(stack) / VictoryResourceHelper.MAX_ENERGY_HALF_POINTS);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only once the energy key exists, so a stack never refreshed returns false here even
        // though its energy reads as 0.
        return stack.m_41782_() && stack.m_41783_().m_128441_(VictoryResourceHelper.ENERGY_KEY);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Shows the display value out of 100; for example, 101 half points reads 50.5.
        tooltip.add(Component.m_237110_(
                        "tooltip.fantasyweapons.victory.energy",
                        VictoryResourceHelper.getDisplayValue(stack),
                        100)
                .m_130940_(ChatFormatting.GOLD));
        // Holding shift replaces the hint line with the two detail lines.
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.details").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.ultimate").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static boolean hasAttunement(Player player, int minimum) {
        return VictoryResourceHelper.hasAttunement(player, minimum);
    }

    public static void refreshAttunement(ServerPlayer player) {
        player.f_36095_.m_38946_();
    }
}
