package com.example.mymod.Silence;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Silence, held in the offhand. Its integrity lives in the stack's tag (full when absent);
 * SilenceCombatHandler spends it on absorbed hits and held tridents and restores it from small
 * hits. At zero the shield breaks ("mymod:is_broken") and can no longer be raised.
 */
public class SilenceShieldItem extends ShieldItem {
    private static final int MAX_INTEGRITY = 500;
    private static final String INTEGRITY_KEY = "mymod:integrity";
    private static final String BROKEN_KEY = "mymod:is_broken";

    public SilenceShieldItem(Properties properties) {
        super(properties);
    }

    public static int getIntegrity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag or key reads as full, so a fresh stack starts at 500 without any tag
        // written.
        return tag != null && tag.m_128441_(INTEGRITY_KEY) ? tag.m_128451_(INTEGRITY_KEY) : MAX_INTEGRITY;
    }

    /**
     * Integrity regained also mends a broken shield.
     */
    public static void repairIntegrity(ItemStack stack, int amount) {
        // Negative amounts count as 0 and the result is capped at 500. For example, 480 + 50 gives
        // 500.
        int integrity = Math.min(MAX_INTEGRITY, getIntegrity(stack) + Math.max(0, amount));
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(INTEGRITY_KEY, integrity);
        // Any positive integrity clears the broken mark, however small the repair.
        if (integrity > 0) {
            tag.m_128473_(BROKEN_KEY);
        }
    }

    /**
     * Emptying the integrity breaks the shield and lowers it out of the holder's hands.
     */
    public static void damageIntegrity(ItemStack stack, int amount, Player player) {
        // For example, 30 - 50 clamps to 0 and breaks the shield.
        int integrity = Math.max(0, getIntegrity(stack) - Math.max(0, amount));
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(INTEGRITY_KEY, integrity);
        // Only the change to broken plays the sound and message, so further damage at 0 stays
        // silent.
        if (integrity == 0 && !tag.m_128471_(BROKEN_KEY)) {
            tag.m_128379_(BROKEN_KEY, true);
            // Lowered only when the item in use is this very stack (identity, not equality).
            if (player.m_6117_() && player.m_21211_() == stack) {
                player.m_5810_();
            }
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 0.6F);
            player.m_5661_(Component.m_237115_("message.fantasyweapons.the_silence.broken"), true);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A broken stack is refused before the vanilla shield logic can raise it.
        if (stack.m_41782_() && stack.m_41783_().m_128471_(BROKEN_KEY)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.the_silence.integrity", getIntegrity(stack), MAX_INTEGRITY)
                .m_130940_(ChatFormatting.GRAY));
    }
}
