package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Iron longsword shell carrying a Moon Rite.
 *
 * <p>Holding use charges the Rite one tier every {@link #TICKS_PER_TIER} ticks,
 * up to {@link #MAX_TIER}, playing a charge cue at each tier; releasing at
 * tier 1 or above releases the Rite. A pending follow-up releases it at the
 * top tier right away.
 */
public class MoonRiteBlade extends SwordItem {

    public static final int TICKS_PER_TIER = 10;
    public static final int MAX_TIER = 3;

    public MoonRiteBlade(Item.Properties properties) {
        // Iron-tier sword stats.
        super(Tiers.IRON, 3, -2.4F, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        // While a Rite is running on the server, no new hold can begin.
        if (!level.f_46443_ && MoonRiteHandler.isBusy(player)) {
            // Fail keeps the hold from starting.
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        player.m_6672_(hand);
        // A pending follow-up is consumed here and released at the top tier.
        if (player instanceof ServerPlayer serverPlayer&&MoonRiteHandler.consumeFollowUp(player)) {
            // Release happens before the cancel, so the stack passed is the one just put into use.
            MoonRiteHandler.release(serverPlayer, MAX_TIER, player.m_21120_(hand));
            // Cancel after starting the hold, so the hold ends the same tick it opens.
            player.m_5810_();
        }
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Effectively unlimited hold time. */
    @Override
    public int m_8105_(ItemStack stack) {
        // 72000 ticks is one hour; elapsed ticks are measured back from this value.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return;
        }
        int elapsed = m_8105_(stack) - remainingTicks;
        // Cue only on the exact tick each tier is reached.
        if (elapsed == TICKS_PER_TIER || elapsed == 2 * TICKS_PER_TIER || elapsed == 3 * TICKS_PER_TIER) {
            int tier = elapsed / TICKS_PER_TIER;
            MoonRiteHandler.playChargeCue(player.m_284548_(), player, tier, SoundSource.PLAYERS, 0.48F);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) {
            return;
        }
        int held = m_8105_(stack) - remainingTicks;
        // Holds past 30 ticks still give tier 3; under 10 ticks give 0.
        int tier = Math.min(MAX_TIER, held / TICKS_PER_TIER);
        // Below tier 1 nothing is released.
        if (tier >= 1) {
            MoonRiteHandler.release(player, tier, stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.moon_rite")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }
}
