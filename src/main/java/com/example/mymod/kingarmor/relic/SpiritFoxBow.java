/*
 * A bow that follows the ordinary bow flow: use starts the draw when the player has ammo or is in
 * creative, and release builds, enchants and spawns the arrow, plays the sound, then consumes
 * ammo. It differs in two ways: a persistent-data flag under ARROW_KEY on each arrow, which other
 * code can read to recognise these arrows, and a draw that reaches full power sooner. customArrow
 * sets the same flag on arrows passed through the bow's arrow hook.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

/** A bow whose arrows are tagged as Spirit Fox arrows. */
public class SpiritFoxBow extends BowItem {
    /**
     * Boolean persistent-data key set on every arrow this bow creates.
     */
    public static final String ARROW_KEY =
            "fantasyweapons:spirit_fox_arrow";

    // Draw progresses 1.3 times faster than a vanilla bow.
    private static final float DRAW_SPEED_MULTIPLIER = 1.3F;

    public SpiritFoxBow(Item.Properties properties) { super(properties); }

    /** Tags arrows created through the bow's arrow hook. */
    public AbstractArrow customArrow(AbstractArrow arrow) {
        arrow.getPersistentData().m_128379_(ARROW_KEY, true);
        return arrow;
    }

    /** Starts the ordinary bow draw for players with at least one arrow. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        // An empty projectile stack means no ammo; creative players may draw anyway.
        boolean hasAmmo = !player.m_6298_(bow).m_41619_();

        if (!player.m_150110_().f_35937_ && !hasAmmo) {
            return InteractionResultHolder.m_19100_(bow);
        }

        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    /** Mirrors vanilla bow release, with only tension accelerated. */
    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity user,
                        int remainingUseDuration) {
        if (!(user instanceof Player player)) return;

        // Creative mode or the enchantment f_44952_ decides whether an empty ammo slot still
        // allows a shot, with a plain arrow used in its place.
        boolean creativeOrInfinite =
                player.m_150110_().f_35937_
                        || EnchantmentHelper.m_44843_(
                                Enchantments.f_44952_, bow) > 0;

        ItemStack ammo = player.m_6298_(bow);
        if (ammo.m_41619_() && !creativeOrInfinite) return;
        if (ammo.m_41619_()) ammo = new ItemStack(Items.f_42412_);
        // Infinity makes only plain arrows free; creative makes every arrow free.
        boolean freeShot = player.m_150110_().f_35937_
                || (creativeOrInfinite && ammo.m_150930_(Items.f_42412_));

        // Ticks held is the full use duration minus the ticks remaining.
        int ticksUsed = m_8105_(bow) - remainingUseDuration;

        // Scale the draw time so full power is reached sooner.
        float charge = BowItem.m_40661_(
                Math.round(ticksUsed * DRAW_SPEED_MULTIPLIER));
        // Holding 15 ticks scales to round(19.5) = 20 and already gives full power; a single tick
        // gives too little charge and is dropped with no sound or ammo use.
        if (charge < 0.1F) return;

        if (!level.f_46443_) {
            // Ammo that is not an ArrowItem falls back to the plain arrow item to create the
            // projectile.
            ArrowItem arrowItem = ammo.m_41720_() instanceof ArrowItem item
                    ? item : (ArrowItem) Items.f_42412_;

            // The selected arrow item still creates the arrow; only the tag is added.
            var arrow = arrowItem.m_6394_(level, ammo, player);
            arrow.getPersistentData().m_128379_(ARROW_KEY, true);

            // Velocity scales with charge, up to 3.0 at full power, with inaccuracy 1.0.
            arrow.m_37251_(
                    player,
                    player.m_146909_(),
                    player.m_146908_(),
                    0.0F,
                    charge * 3.0F,
                    1.0F
            );

            // Only a full draw makes the arrow critical.
            if (charge == 1.0F) arrow.m_36762_(true);

            int power = EnchantmentHelper.m_44843_(
                    Enchantments.f_44988_, bow);
            if (power > 0) {
                // Each Power level adds 0.5 to base damage, plus a flat 0.5.
                arrow.m_36781_(arrow.m_36789_() + power * 0.5D + 0.5D);
            }

            int punch = EnchantmentHelper.m_44843_(
                    Enchantments.f_44989_, bow);
            if (punch > 0) arrow.m_36735_(punch);

            if (EnchantmentHelper.m_44843_(
                    Enchantments.f_44990_, bow) > 0) {
                // Required for flame to light the target on impact.
                arrow.m_20254_(100);
            }

            // The bow loses one durability per shot, on the server only.
            bow.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));

            if (freeShot) {
                // A free shot can be picked up only in creative, so it cannot hand an arrow item
                // back.
                arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            }

            level.m_7967_(arrow);
        }

        // The sound plays on both sides, with a pitch that rises with charge and varies at random.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS, 1.0F,
                1.0F / (level.m_213780_().m_188501_() * 0.4F + 1.2F) + charge * 0.5F);

        // Ammo is used only when the shot was not free, and an emptied stack is taken out of the
        // inventory.
        if (!freeShot && !player.m_150110_().f_35937_) {
            ammo.m_41774_(1);
            if (ammo.m_41619_()) player.m_150109_().m_36057_(ammo);
        }

        // Records a use of this item in the player's statistics.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // Adds one translated line in red; the parent tooltip method is not called.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.spirit_fox")
                .m_130940_(ChatFormatting.RED));
    }
}
