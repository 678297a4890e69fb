/*
 * Charges on use; on release it either throws a ThunderTridentEntity or starts a grand judgment
 * cast through GrandJudgmentManager. A grand judgment needs a full charge, a godified player and a
 * player.m_20188_() value above 200. In that case the aim point and a start point behind the
 * player along the aim are computed first. Both paths then play two sounds, spawn lightning 50
 * blocks above the player and set a cooldown that is shorter for godified players. The display
 * name and tooltip vary with the client's dynamic color and godform state.
 */
package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.mojang.logging.LogUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class ThunderTrident extends TridentItem {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double GRAND_JUDGMENT_MIN_HEIGHT = 200;
    private static final double GRAND_JUDGMENT_TARGET_RANGE = 1024;
    private static final double GRAND_JUDGMENT_APPROACH_DISTANCE = 96;
    private static final double GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH = 64;

    public ThunderTrident(Item.Properties properties) {
        super(properties);
    }

    /**
     * Adds the Unique tag whenever the stack has no tag or its tag lacks that key, so the value is
     * set again on later ticks only if it has been removed.
     */
    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, world, entity, slot, selected);

        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "thunder_trident");
        }
    }



    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public void m_5551_(ItemStack stack, Level world, LivingEntity entityLiving, int timeLeft) {
        if (entityLiving instanceof Player player) {
            // For example, timeLeft 71950 gives a charge of 50. That is enhanced for a godified
            // player (needs 40) but not for others (needs 100).
            int charge = this.m_8105_(stack) - timeLeft;
            // Godified players charge faster (100 -> 40)
            int requiredChargeTime;
            if (com.example.mymod.Divine.GodformHandler.isGodified(player)) {
                requiredChargeTime = 40;
            } else {
                requiredChargeTime = 100;
            }
            boolean enhanced = charge >= requiredChargeTime;

            if (!world.f_46443_) {
                Vec3 aimDirection = player.m_20154_().m_82541_();
                boolean grandJudgment = enhanced
                        && GodformHandler.isGodified(player)
                        && player.m_20188_() > GRAND_JUDGMENT_MIN_HEIGHT;
                Vec3 grandOrigin = Vec3.f_82478_;
                Vec3 grandTarget = Vec3.f_82478_;
                double grandMaxTravelDistance = 0.0D;
                if (grandJudgment) {
                    grandTarget = findGrandJudgmentAimPoint(world, player, aimDirection);
                    grandOrigin = findGrandJudgmentOrigin(world, player, aimDirection);
                    // The budget covers the approach back to the eye plus the 1024-block range. A
                    // 96-block approach gives 1120.
                    double approachDistance = grandOrigin.m_82554_(player.m_146892_());
                    grandMaxTravelDistance = approachDistance + GRAND_JUDGMENT_TARGET_RANGE;
                }
                ThunderTridentEntity tridentEntity = null;
                // In the grand case no projectile is thrown here; the manager produces the strike.
                if (!grandJudgment) {
                    tridentEntity = new ThunderTridentEntity(world, player, stack, enhanced);
                    tridentEntity.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
                    tridentEntity.getPersistentData().m_128379_("Enhanced", enhanced);

                    // Enhanced throws are 25 times faster, 5.0 against 0.2.
                    float speed = enhanced ? 5.0F : 0.2F;
                    float inaccuracy = 0.0F;
                    tridentEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, speed, inaccuracy);

                    if (!world.m_7967_(tridentEntity)) {
                        LOGGER.error("Failed to spawn ThunderTridentEntity for {} at {}", player.m_36316_().getName(), tridentEntity.m_20182_());
                        // A failed spawn returns before the sounds, the lightning and the
                        // cooldown.
                        return;
                    }
                }
                if (grandJudgment && player instanceof ServerPlayer serverPlayer) {
                    GrandJudgmentManager.start(serverPlayer, stack.m_41777_(), grandOrigin, aimDirection, grandTarget, grandMaxTravelDistance);
                }

                world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12089_, player.m_5720_(), 1.0F, 1.0F);
                world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12563_, player.m_5720_(), 1.0F, 1.0F);

                if (world instanceof ServerLevel serverLevel) {
                    LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                    if (lightning != null) {
                        lightning.m_6027_(player.m_20185_(), player.m_20186_() + 50, player.m_20189_());
                        serverLevel.m_7967_(lightning);
                    }
                }

                // The cooldown is 300 ticks, or 100 for godified players.
                int baseCooldown = 300;
                if (com.example.mymod.Divine.GodformHandler.isGodified(player)) baseCooldown -= 200;
                player.m_36335_().m_41524_(this, baseCooldown);
            }
        }
    }

    /**
     * Walks the aim ray in 16-block segments up to 1024 blocks (64 segments) and returns the first
     * block hit. Stepping segment by segment lets each segment end's chunk be checked with m_5563_
     * before the ray test. At the first chunk that fails that check, the far end of the range is
     * returned instead.
     */
    private static Vec3 findGrandJudgmentAimPoint(Level level, Player player, Vec3 aimDirection) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(aimDirection.m_82490_(GRAND_JUDGMENT_TARGET_RANGE));
        Vec3 segmentStart = start;
        for (double distance = 16.0D; distance <= GRAND_JUDGMENT_TARGET_RANGE; distance += 16.0D) {
            double segmentDistance = Math.min(distance, GRAND_JUDGMENT_TARGET_RANGE);
            Vec3 segmentEnd = start.m_82549_(aimDirection.m_82490_(segmentDistance));
            BlockPos segmentPos = BlockPos.m_274446_(segmentEnd);
            if (level instanceof ServerLevel serverLevel
                    && !serverLevel.m_7726_().m_5563_(segmentPos.m_123341_() >> 4, segmentPos.m_123343_() >> 4)) {
                return end;
            }
            BlockHitResult blockHit = level.m_45547_(new ClipContext(
                    segmentStart,
                    segmentEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                return blockHit.m_82450_();
            }
            segmentStart = segmentEnd;
        }
        return end;
    }

    /**
     * Starts 96 blocks back along the aim, shortened so that the horizontal offset stays at most
     * 64. A level aim has horizontal length 1, giving 64; a 45-degree aim has about 0.707, giving
     * about 90.5; a vertical aim keeps 96. If a block lies between the eye and that point, the
     * origin becomes the hit point moved 2 blocks back toward the player.
     */
    private static Vec3 findGrandJudgmentOrigin(Level level, Player player, Vec3 aimDirection) {
        Vec3 eyePosition = player.m_146892_();
        double horizontalLength = Math.sqrt(aimDirection.f_82479_ * aimDirection.f_82479_ + aimDirection.f_82481_ * aimDirection.f_82481_);
        double approachDistance = GRAND_JUDGMENT_APPROACH_DISTANCE;
        if (horizontalLength > 0.000001D) {
            approachDistance = Math.min(approachDistance, GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH / horizontalLength);
        }
        Vec3 desiredOrigin = eyePosition.m_82546_(aimDirection.m_82490_(approachDistance));
        BlockHitResult obstruction = level.m_45547_(new ClipContext(
                eyePosition,
                desiredOrigin,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        if (obstruction.m_6662_() == HitResult.Type.MISS) {
            return desiredOrigin;
        }
        return obstruction.m_82450_().m_82549_(aimDirection.m_82490_(2));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        int dynamicColor = com.example.mymod.client.MyModClient.getDynamicColor();

        return Component.m_237115_(this.m_5671_(stack))
                .m_130938_(style -> style.m_131148_(net.minecraft.network.chat.TextColor.m_131266_(dynamicColor)));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.thunder_trident")) return;

        Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        tooltip.add(Component.m_237119_());

        if (!GodformHandler.isGodified(player)) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
            return;
        }

        LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.thunder_trident.godform");
    }
}
