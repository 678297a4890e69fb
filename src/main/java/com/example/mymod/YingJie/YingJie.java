/*
 * A trident-based weapon item that keeps a per-stack count of dao body layers and spends it on two
 * server-side skills chosen by how long the use button is held. While the stack sits in an
 * inventory, the server regenerates one layer whenever a tick timer in the stack tag reaches a
 * threshold scaled by the player's recovery rate. Using the item starts charging only if a layer
 * is available or the sneaking concept path applies. On release, the client turns the charge time
 * into a packet. serverExecuteLuoZhaoXing and serverExecuteBingJie then pay with layers or an
 * active MengZhao state, write expiry ticks into the player's persistent data under the keys
 * below, and fire projectiles or broadcast effects.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieSkillPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// 从 TridentItem 继承，以复用其所有插值动画，同时实现我们自定义的“刺击”逻辑
public class YingJie extends TridentItem {
    /**
     * Built once in the constructor and returned for the main hand only.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;
    /**
     * Each of these keys is written into player persistent data; the ones named "until" hold an
     * absolute game-time tick at which the state expires.
     */
    public static final String CAN_GLIDE_KEY = "mymod:can_glide_until";
    public static final String GEFA_ACTIVE_KEY = "mymod:gefa_active_until";
    public static final String GEFA_APPEARANCE_PROFILE_KEY = "mymod:gefa_appearance_profile";
    public static final String MENG_ZHAO_KEY = "mymod:meng_zhao_active";
    public static final String BING_JIE_KEY = "mymod:bing_jie_active_until";
    /**
     * The three centre keys store the player's position at the moment Bing Jie is cast, as
     * doubles, so the area stays where it was cast even when the player moves.
     */
    public static final String BING_JIE_CENTER_X = "mymod:bing_jie_center_x";
    public static final String BING_JIE_CENTER_Y = "mymod:bing_jie_center_y";
    public static final String BING_JIE_CENTER_Z = "mymod:bing_jie_center_z";
    public static final String BING_JIE_DAO_CONSUMED = "mymod:bing_jie_dao_consumed";
    public static final String BING_JIE_APPEARANCE_PROFILE = "mymod:bing_jie_appearance_profile";
    public static final String FALL_IMMUNITY_KEY = "mymod:ying_jie_fall_immunity_until";

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // 如果槽位改变了，或者物品本身（Item类型）不同，才播放动画
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    public YingJie(Item.Properties pProperties) {
        super(pProperties);

        // 初始化攻击属性
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // 设置攻击力为 6.0
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 6.0, AttributeModifier.Operation.ADDITION));
        // 设置攻击速度加成为 6.0
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", 6.0, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot pSlot) {
        // Other slots fall back to the trident's own modifiers, so the bonuses apply only while
        // the weapon is held in the main hand.
        return pSlot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(pSlot);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.ying_jie");
    }

    /**
     * 物品在背包或手中时，每tick调用一次，用于在服务器端恢复道躯层数和计时器。
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);

        // Stamps the stack with a fixed Unique marker the first time it ticks; later ticks skip
        // the write because the key already exists.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "ying_jie");
        }
        
        if (!level.m_5776_() && entity instanceof Player player) {
            // A sealed player gets no regeneration, and the timer restarts from zero so no
            // progress carries over past the seal.
            if (player instanceof ServerPlayer serverPlayer && YingJieAscension.isSealed(serverPlayer)) {
                stack.m_41784_().m_128405_("mymod:dao_recovery_timer", 0);
                return;
            }

            // Missing keys are seeded with zero so the reads below always find an int.
            CompoundTag tag = stack.m_41784_();
            if (!tag.m_128441_("mymod:dao_body_layers")) {
                tag.m_128405_("mymod:dao_body_layers", 0);
            }
            if (!tag.m_128441_("mymod:dao_recovery_timer")) {
                tag.m_128405_("mymod:dao_recovery_timer", 0);
            }

            int currentLayers = YingJieHelper.getDaoBodyLayers(stack);
            int capacity = YingJieHelper.getDaoCapacity(player);
            // At or above capacity the timer is held at zero, so regeneration after a layer is
            // spent starts a fresh interval.
            if (currentLayers >= capacity) {
                tag.m_128405_("mymod:dao_recovery_timer", 0);
                return;
            }

            // 手动应用所有回复加成：全局 * 语花独有
            float recoveryRate = YingJieHelper.getRecoveryRate(player);
            recoveryRate *= YingJieHelper.getYuhuaRecoveryMultiplier(player);

            // The base interval of 144 ticks is divided by the combined rate. A rate of 1.0 gives
            // 144 ticks per layer, 2.0 gives 72 and 0.5 gives 288. A rate of zero divides to float
            // infinity, which the int cast clamps to Integer.MAX_VALUE, so no layer is ever
            // reached.
            int requiredTicks = (int) (144.0F / recoveryRate);
            int timer = tag.m_128451_("mymod:dao_recovery_timer");
            timer++;
            if (timer >= requiredTicks) {
                // The timer restarts at zero as soon as a layer is granted; a partial interval is
                // never carried over.
                YingJieHelper.addDaoBodyLayers(stack, 1, player);
                timer = 0;
            }
            if (currentLayers < capacity) {
                tag.m_128405_("mymod:dao_recovery_timer", timer);
            } else if (tag.m_128441_("mymod:dao_recovery_timer")) {
                tag.m_128473_("mymod:dao_recovery_timer");
            }
        }
    }

    /**
     * 使用物品时触发，我们在这里检查是否有道躯，并开始蓄力
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The server refuses the use outright when ascension rules forbid abilities, before any
        // layer check.
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.canUseAbilities(serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Sneaking with concept level 6 of this weapon active lets charging begin even with no
        // layers, so the Daluo cast can be charged.
        boolean preparingDaluo = player.m_6144_()
                && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6);
        if (YingJieHelper.getDaoBodyLayers(stack) < 1 && !preparingDaluo) {
            // The failure sound is played on the client only, so it reaches the user without a
            // server broadcast.
            if (level.f_46443_) {
                level.m_5594_(player, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.5F);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand); // 开始蓄力
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * 定义物品的使用时长上限
     */
    @Override
    public int m_8105_(ItemStack stack) {
        // A very long cap means charging never ends by itself; releaseUsing derives the charge
        // from how much of this cap was used.
        return 72000;
    }

    /**
     * 松开使用时触发，根据蓄力时长触发不同技能
     */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Skill choice happens on the client only; the server acts only on the packets sent here.
        if (entity instanceof Player player && level.m_5776_()) {
            // For example, releasing with timeLeft 71985 gives a charge of 15 ticks, and timeLeft
            // 71970 gives 30 ticks.
            int chargeTime = this.m_8105_(stack) - timeLeft;

            // A sneaking release after 30 or more ticks, while ascended with the concept active,
            // sends only the Daluo action; the early return keeps a skill packet from also being
            // sent.
            if (player.m_6144_() && chargeTime >= 30 && ClientSideYingJieData.isAscended()
                    && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6)) {
                ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CAST_DALUO));
                return;
            }

            // Carries the raw strafe and forward input in the player's local frame;
            // applyRecoilDash rotates it by yaw into world space.
            Vec3 moveDirection = new Vec3(player.f_20900_, 0, player.f_20902_);

            // Under 20 ticks sends skill 0 with the movement input; 20 ticks or more sends skill 1
            // with a zero vector.
            if (chargeTime < 20) {
                ModMessages.sendToServer(new YingJieSkillPacket((byte) 0, moveDirection));
            } else {
                ModMessages.sendToServer(new YingJieSkillPacket((byte) 1, Vec3.f_82478_));
            }
        }
    }


    /**
     * Checks run in a fixed order: ability gate, MengZhao or layer cost, then cooldown, and
     * payment happens only after every check has passed. The first projectile fires at once and
     * two guided ones follow 3 and 6 ticks later, all sharing one volley id.
     */
    public void serverExecuteLuoZhaoXing(Level level, Player player, ItemStack stack, Vec3 clientMoveDirection) {
        if (!(player instanceof ServerPlayer serverPlayer) || !YingJieAscension.canUseAbilities(serverPlayer)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46467_();
        // MengZhao counts only when its stored expiry tick is still ahead of the current game
        // time.
        boolean hasMengZhao = data.m_128441_(MENG_ZHAO_KEY) && currentTime < data.m_128454_(MENG_ZHAO_KEY);

        // 梦兆状态可以无视道躯检查，直接发射“坠星”
        if (!hasMengZhao && YingJieHelper.getDaoBodyLayers(stack) < 1) {
            return;
        }

        // A cooling-down item returns before anything is paid, so a blocked cast costs neither a
        // layer nor MengZhao.
        if (player.m_36335_().m_41519_(this)) {
            return;
        }

        // 无梦兆时消耗1层道躯，否则消耗梦兆状态
        if (!hasMengZhao) {
            YingJieHelper.consumeDaoBodyLayers(stack, 1);
        } else {
            data.m_128473_(MENG_ZHAO_KEY); // 消耗掉梦兆状态
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.8F);
            // The client is told MengZhao has ended so its local state does not outlive the
            // server's.
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer); // 同步结束状态
        }

        int appearanceProfile = YingJieAppearanceResolver.visualProfile(stack);

        // A 6-tick cooldown blocks a second cast while the current volley is still queued.
        player.m_36335_().m_41524_(this, 6);
        // At game time 1000 the Gefa window runs until 1027; the stored profile lets later readers
        // match this cast's appearance.
        long immuneUntil = currentTime + 27L;
        // Clearing the claimed flag lets the new window start as unclaimed.
        data.m_128473_("mymod:gefa_reward_claimed");
        player.getPersistentData().m_128356_(GEFA_ACTIVE_KEY, immuneUntil);
        player.getPersistentData().m_128405_(GEFA_APPEARANCE_PROFILE_KEY, appearanceProfile);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.0F);

        applyRecoilDash(player, clientMoveDirection);

        // The id returned here is handed to all three projectiles along with indices 0, 1 and 2,
        // so they can be recognised as one volley.
        UUID volleyId = YingJieAscensionManager.beginLuoVolley(serverPlayer, appearanceProfile);
        YingJieAscensionManager.recordLuoCast(serverPlayer);

        TrainingGroundManager.recordCast(serverPlayer, "ying_jie.falling_star");

        fireSingleProjectile(level, player, 0.0F, 0.0F, false, volleyId, 0, appearanceProfile);

        // The player may die, leave, change dimension or lose ability access during the delay, so
        // each queued shot checks again before firing.
        DelayedTaskScheduler.schedulePlayerTask(serverPlayer, 3L, () -> {
            if (serverPlayer.m_213877_() || !serverPlayer.m_6084_() || serverPlayer.m_9236_() != level
                    || !YingJieAscension.canUseAbilities(serverPlayer)) {
                return;
            }
            // The second shot is turned 1 degree to one side, the third 1 degree to the other, and
            // both use 2.0 inaccuracy instead of 0.
            fireSingleProjectile(level, player, -1.0F, 2.0F, true, volleyId, 1, appearanceProfile);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.2F);
        });

        DelayedTaskScheduler.schedulePlayerTask(serverPlayer, 6L, () -> {
            if (serverPlayer.m_213877_() || !serverPlayer.m_6084_() || serverPlayer.m_9236_() != level
                    || !YingJieAscension.canUseAbilities(serverPlayer)) {
                return;
            }
            fireSingleProjectile(level, player, 1.0F, 2.0F, true, volleyId, 2, appearanceProfile);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.3F);
        });
    }

    /**
     * Fires one projectile from the holding hand's side. Spawning and aiming happen on the server
     * only.
     */
    private void fireSingleProjectile(Level level, Player player, float yawOffset, float inaccuracy, boolean isGuided,
                                      UUID volleyId, int projectileIndex, int appearanceProfile) {
        if (level.f_46443_) return;

        YingJieProjectile projectile = new YingJieProjectile(
                level,
                player,
                isGuided,
                volleyId,
                projectileIndex,
                appearanceProfile
        );

        // Built from the player's pitch and the offset yaw, so the launch point follows the same
        // heading as the shot.
        Vec3 shotDirection = Vec3.m_82498_(player.m_146909_(), player.m_146908_() + yawOffset);

        // 弹药不从正前方平直发射，而是从持握手的一侧出发
        Vec3 sideDirection = shotDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When looking almost straight up or down, the cross product with the up axis collapses
        // toward zero. A yaw-only horizontal heading is used instead so the side vector stays
        // defined.
        if (sideDirection.m_82556_() < 1.0E-6D) {
            sideDirection = Vec3.m_82498_(0.0F, player.m_146908_() + yawOffset).m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        sideDirection = sideDirection.m_82541_();

        // Flips the sideways offset to the left for left-handed players.
        double handSide = player.m_5737_() == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        // Launch point: eye position, 0.9 blocks along the shot, 0.42 blocks toward the main hand,
        // and 0.34 blocks lower.
        Vec3 launchPosition = player.m_146892_()
                .m_82549_(shotDirection.m_82490_(0.9D))
                .m_82549_(sideDirection.m_82490_(0.42D * handSide))
                .m_82520_(0.0D, -0.34D, 0.0D);
        projectile.m_6034_(launchPosition.f_82479_, launchPosition.f_82480_, launchPosition.f_82481_);

        // Launches at speed 2.8 using the same offset yaw as the launch point, with the given
        // spread.
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_() + yawOffset, 0.0F, 2.8F, inaccuracy);

        level.m_7967_(projectile);
    }


    /**
     * 坠斩行的反冲位移。
     * @param player 玩家
     * @param moveDirection 玩家的移动方向 (X, Z轴)
     */
    private void applyRecoilDash(Player player, Vec3 moveDirection) {
        // Replaces the player's velocity with a fixed-strength horizontal push plus a lift. It
        // also opens 60-tick fall-immunity and glide windows and tells the client about the glide.
        Vec3 finalDashDirection;

        // 1. 确定最终的水平冲刺方向
        if (moveDirection.equals(Vec3.f_82478_)) {
            // 静止时，沿面朝方向
            finalDashDirection = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
        } else {
            // 移动时，沿输入方向
            finalDashDirection = moveDirection.m_82524_(-player.m_146908_() * ((float) Math.PI / 180F)).m_82541_();
        }

        // With no input the facing vector has its vertical part zeroed before normalising. When
        // looking straight up this flattened vector is zero, so the push becomes purely vertical.
        float dashStrength = 1.1F; // 水平冲量强度

        // 根据玩家的垂直速度，动态调整垂直冲量
        Vec3 currentVelocity = player.m_20184_();
        // The lift is lowered from 0.52 to 0.4 while already rising, so the path stays angled
        // instead of steep.
        float upwardForce = 0.52F; // 默认的向上轨迹抬升力

        // 如果玩家正在上升 (vY > 0)，则使用更小的抬升力，确保轨迹是斜着的
        if (currentVelocity.f_82480_ > 0) {
            upwardForce = 0.4F;
        }

        // This overwrites the previous velocity rather than adding to it.
        player.m_20334_(finalDashDirection.f_82479_ * dashStrength, upwardForce, finalDashDirection.f_82481_ * dashStrength);

        long immuneUntil = player.m_9236_().m_46467_() + 60L;
        player.getPersistentData().m_128356_(FALL_IMMUNITY_KEY, immuneUntil);
        // Marks the motion change so it is synced to the client and the dash is not lost.
        player.f_19864_ = true;

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, 1.5F);

        // [视觉特效] 发送虚影特效包 (覆盖全程)
        if (player instanceof ServerPlayer serverPlayer) {
            // The afterimage effect goes to players within 64 blocks of the dash start.
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(player.m_19879_(), 16),
                    player.m_9236_().m_46472_(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    64.0
            );
        }

        // The glide window is set to the same 60-tick length as fall immunity and is sent to the
        // dashing player.
        long glideUntil = player.m_9236_().m_46467_() + 60L;
        player.getPersistentData().m_128356_(CAN_GLIDE_KEY, glideUntil);
        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(new SyncGlideStatePacket(true, glideUntil), serverPlayer);
        }
    }

    /**
     * 冰芥技能的服务器端执行逻辑
     */
    public void serverExecuteBingJie(Level level, Player player, ItemStack stack) {
        // MengZhao casts at strength 3 to 5 based on the current layers without spending them.
        // Otherwise 3 or more layers are needed and up to 5 are spent. Strength sets duration at
        // 60 ticks per layer.
        if (!(player instanceof ServerPlayer serverPlayer) || !YingJieAscension.canUseAbilities(serverPlayer)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long currentTime = level.m_46467_();
        int layersConsumed = 0;
        boolean hasMengZhao = data.m_128441_(MENG_ZHAO_KEY) && currentTime < data.m_128454_(MENG_ZHAO_KEY);

        int daoLayers = YingJieHelper.getDaoBodyLayers(stack);
        if (hasMengZhao) {
            // 梦兆释放：按当前道躯层数决定强度（最少按3层计），不扣除道躯
            if (daoLayers >= 5) {
                // With MengZhao, 7 layers cast at strength 5, 4 layers at 4, and 1 layer still at
                // 3.
                layersConsumed = 5;
            } else if (daoLayers == 4) {
                layersConsumed = 4;
            } else {
                layersConsumed = 3;
            }
            data.m_128473_(MENG_ZHAO_KEY);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5F, 0.7F);
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
        } else {
            // 普通模式下，必须有3层或以上
            if (daoLayers < 3) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.8F);
                return;
            }
            // 普通释放的层数上限为5
            layersConsumed = Math.min(daoLayers, 5);
            YingJieHelper.consumeDaoBodyLayers(stack, layersConsumed);
        }

        int appearanceProfile = YingJieAppearanceResolver.visualProfile(stack);

        // Opens the same 27-tick Gefa window and resets its reward flag exactly as the other skill
        // does.
        data.m_128356_(GEFA_ACTIVE_KEY, currentTime + 27L);
        data.m_128405_(GEFA_APPEARANCE_PROFILE_KEY, appearanceProfile);
        data.m_128473_("mymod:gefa_reward_claimed");

        // Strength 5 lasts 300 ticks, 4 lasts 240, and 3 lasts 180.
        long durationTicks = (long) layersConsumed * 60L;
        data.m_128356_(BING_JIE_KEY, currentTime + durationTicks);
        data.m_128347_(BING_JIE_CENTER_X, player.m_20185_());
        data.m_128347_(BING_JIE_CENTER_Y, player.m_20186_());
        data.m_128347_(BING_JIE_CENTER_Z, player.m_20189_());
        // The stored strength and profile are kept with the area's centre and expiry for later
        // readers.
        data.m_128405_(BING_JIE_DAO_CONSUMED, layersConsumed);
        data.m_128405_(BING_JIE_APPEARANCE_PROFILE, appearanceProfile);
        TrainingGroundManager.recordCast(serverPlayer, "ying_jie.bing_jie");

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The start of the effect goes to all players within 64 blocks, with the same strength,
        // duration and profile stored above.
        ModMessages.sendToAllAround(
                new BingJieEffectPacket(player.m_20148_(), player.m_20182_(), layersConsumed, true, durationTicks, appearanceProfile),
                level.m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0
        );
    }
}
