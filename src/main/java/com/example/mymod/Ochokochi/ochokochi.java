/*
 * Defines an axe item whose stored damage is always reset to 0 and whose use triggers a war stomp
 * run by OchokochiHandler. With concept attunement level 6, the server starts the stomp at once.
 * Otherwise the player charges by holding use, getting a sound every 20 ticks and more particles
 * as the charge grows, and releasing after at least 20 ticks starts the stomp. Use is refused
 * while the item is cooling down or a stomp is already active.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ochokochi extends AxeItem {

    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:ochokochi";

    public ochokochi(Tier tier, float attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }

    // 耐久永远满格
    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0); // 0 = 满耐久
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes Unique=ochokochi only when the stack has no tag or no Unique key, so an existing
        // Unique value is never overwritten.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "ochokochi");
        }
    }

    // 悬停提示
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.ochokochi");
    }

    // ===== 右键：直接战吼震地，或开始蓄力 =====

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // 若物品在冷却中，返回 pass
        if (player.m_36335_().m_41519_(this)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Refusing here keeps a second stomp from starting while OchokochiHandler still reports
        // one active.
        if (OchokochiHandler.isWarStompActive(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Attuned players skip charging. Only the server starts the stomp and plays the two
        // sounds, so the client does not duplicate them.
        if (hasAttunement(player, 6)) {
            if (!level.f_46443_) {
                OchokochiHandler.beginWarStomp(player, stack);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.4F, 0.8F);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 0.8F, 1.0F);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        // 开始蓄力
        player.m_6672_(hand);

        // The charge-start sound is played only on the client side.
        if (level.f_46443_) {
            level.m_6263_(
                    player,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    SoundEvents.f_11862_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }

        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Both charge calculations subtract the remaining count from this value, so the elapsed
        // charge time depends on it staying the same constant.
        return 72000;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        // For example, releasing with timeLeft 71975 gives 72000 − 71975 = 25 ticks, which passes
        // the 20-tick threshold; 71990 gives 10 ticks and nothing happens.
        int chargeTime = this.m_8105_(stack) - timeLeft;

        // ≥ 20 tick 才触发战吼震地
        if (chargeTime >= 20) {
            // Each side does its own half: the client plays the release sounds on the player,
            // while the server starts the stomp.
            if (level.f_46443_) {
                // 客户端：播放释放声音
                player.m_5496_(
                        SoundEvents.f_215771_,
                        1.4F,
                        0.8F
                );
                player.m_5496_(
                        SoundEvents.f_12363_,
                        0.8F,
                        1.0F
                );
            }

            // 服务器：开始战吼震地
            if (!level.f_46443_) {
                OchokochiHandler.beginWarStomp(player, stack);
            }
        }
    }

    /** 玩家的概念解构是否已达到指定等级。 */
    public static boolean hasAttunement(Player player, int level) {
        // Asks ConceptDeconstructionService about this weapon's concept entry; the use handler
        // requires level 6.
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, level);
    }

    @Override
    public void m_5929_(Level level, LivingEntity livingEntity, ItemStack stack, int count) {
        if (!(livingEntity instanceof Player player)) {
            return;
        }

        int chargeTime = this.m_8105_(stack) - count;

        if (!level.f_46443_) {
            // 服务器：每 20 tick 提示一次
            if (chargeTime > 0 && chargeTime % 20 == 0) {
                level.m_5594_(
                        null,
                        player.m_20183_(),
                        SoundEvents.f_215762_,
                        SoundSource.PLAYERS,
                        1.0F,
                        1.2F
                );
            }
            return;
        }

        // 客户端：蓄力粒子，随蓄力时间增多
        RandomSource random = level.m_213780_();
        if (chargeTime > 0) {
            // Adds one particle per full 20 ticks of charge; for example, 45 ticks gives 1 + 2 = 3
            // particles per call.
            int particleCount = 1 + (chargeTime / 20);
            for (int i = 0; i < particleCount; i++) {
                // The x and z offsets fall within ±0.75 × m_20205_ of the player position, and y
                // falls between 0 and m_20206_ above it.
                double x = player.m_20185_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;
                double y = player.m_20186_() + random.m_188500_() * player.m_20206_();
                double z = player.m_20189_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;

                level.m_7106_(
                        ParticleTypes.f_123783_,
                        x, y, z,
                        0.0D,
                        0.05D,
                        0.0D
                );
            }
        }
    }
}
