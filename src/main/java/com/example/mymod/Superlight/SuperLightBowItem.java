/*
 * Implements a bow whose release handling, chosen in this order, teleports the player, accepts a
 * SuperlightBowHandler return, fires a chained light attack at a marked target or shoots an
 * ordinary arrow. A pending teleport lives in the player's persistent data: setCanTeleport writes
 * it and the release path removes it through clearTeleportData once used. Attunement slots from
 * ConceptDeconstructionService alter the outcome. Slot 1 feeds the chain attack and adds an effect
 * on enemies hit by the teleport. Slot 2 frees ammo and speeds arrows. Slot 4 speeds arrows and
 * doubles a heavy-charged light shot.
 */
package com.example.mymod.Superlight;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SuperLightBowItem extends BowItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:super_light_bow";

    /**
     * The four keys are always written together by setCanTeleport and removed together by
     * clearTeleportData.
     */
    private static final String CAN_TELEPORT_KEY = "mymod:can_teleport";
    private static final String TELEPORT_POS_X_KEY = "mymod:teleport_pos_x";
    private static final String TELEPORT_POS_Y_KEY = "mymod:teleport_pos_y";
    private static final String TELEPORT_POS_Z_KEY = "mymod:teleport_pos_z";

    public SuperLightBowItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Returns true for every stack, so the bow is always enchantable.
     */
    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    /**
     * Writes the Unique tag on the first inventory tick where the stack lacks it, and leaves an
     * existing value untouched.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "super_light_bow");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.super_light_bow");
    }

    /**
     * Drawing starts even with no ammo; ammo is checked only on release.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {

        ItemStack itemstack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(itemstack);
    }


    @Override
    public void m_5551_(ItemStack bowStack, Level level, LivingEntity entity, int chargeTime) {
        if (!(entity instanceof Player player)) return;
        if (level.f_46443_) return;

        // Ticks actually drawn: the full use duration minus the ticks remaining, so 72000 - 71985
        // = 15.
        int count = this.m_8105_(bowStack) - chargeTime;

        // --- 瞬移逻辑拦截 ---
        CompoundTag persistentData = player.getPersistentData();
        boolean canTeleport = persistentData.m_128471_(CAN_TELEPORT_KEY);

        // A quick release under 10 ticks with a stored teleport spends it instead of shooting; a
        // longer draw leaves the teleport stored.
        if (canTeleport && count < 10) {
            Vec3 targetPos = new Vec3(persistentData.m_128459_(TELEPORT_POS_X_KEY), persistentData.m_128459_(TELEPORT_POS_Y_KEY), persistentData.m_128459_(TELEPORT_POS_Z_KEY));
            handleTeleport(level, player, bowStack, targetPos);
            clearTeleportData(player);
            return;
        }

        // --- 正常射箭逻辑 ---
        if (count < 10 && player instanceof ServerPlayer serverPlayer
                && SuperlightBowHandler.tryReturn(serverPlayer)) {
            // A quick release that tryReturn accepts ends here without a shot.
            return;
        }

        // Vanilla draw curve: 2 ticks give (0.01 + 0.2) / 3 = 0.07 and fire nothing, while 3 ticks
        // give about 0.108 and do fire.
        float rawPower = m_40661_(count);
        if (rawPower < 0.1f) return;

        // --- 弹药消耗检测 ---
        // 4转明曜：无视弹药数量
        boolean isInfinite = player.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) > 0;
        // Attunement slot 2 frees ammo.
        boolean hasAttunement2 = hasAttunement(player, 2);

        // Ammo is required only when creative, Infinity and slot 2 all fail to apply; with no
        // arrow available, the release does nothing.
        if (!isInfinite && !hasAttunement2) {
            if (player.m_6298_(bowStack).m_41619_()) {
                return; // 没有箭，什么都不发生
            }
        }

        // --- 分流：超轻箭 vs 普通箭 ---
        LivingEntity lock = SuperlightBowHandler.getMarkedTarget(player);

        // A live marked target gets the light shot; a dead or missing mark falls through to a
        // normal arrow at the drawn power.
        if (lock != null && lock.m_6084_()) {
            // A. 存在锁定目标 -> 发射魂导激光
            // 3转明曜：蓄力 ≥ 1秒 (20 ticks) 伤害 × 2
            boolean hasAttunement4 = hasAttunement(player, 4);
            // 20 ticks is one second of draw.
            boolean isHeavyCharge = count >= 20;
            boolean applyDouble = hasAttunement4 && isHeavyCharge;

            handleSuperlightShot(bowStack, level, player, lock, applyDouble);
        } else {
            // B. 无锁定目标 -> 发射普通箭
            fireNormalArrow(bowStack, level, player, rawPower);
        }
    }

    /**
     * 逻辑：发射普通箭
     */
    private void fireNormalArrow(ItemStack bowStack, Level level, Player player, float power) {
        if (level.f_46443_) return;

        boolean hasAttunement2 = hasAttunement(player, 2);
        // Creative, Infinity or slot 2 make the shot free here; the check below narrows Infinity.
        boolean freeShot = player.m_150110_().f_35937_ || (EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) > 0) || hasAttunement2;

        ItemStack ammoStack = player.m_6298_(bowStack);
        if (ammoStack.m_41619_() && !freeShot) return;

        // A free shot with no ammo still fires, using a plain arrow.
        if (ammoStack.m_41619_()) ammoStack = new ItemStack(Items.f_42412_);
        // Infinity makes only plain arrows free; creative and attunement slot 2 free every arrow.
        if (!player.m_150110_().f_35937_ && !hasAttunement2 && !ammoStack.m_150930_(Items.f_42412_)) freeShot = false;

        // Ammo that is not an ArrowItem is replaced by the plain arrow item for creating the
        // entity.
        ArrowItem arrowitem = (ArrowItem)(ammoStack.m_41720_() instanceof ArrowItem ? ammoStack.m_41720_() : Items.f_42412_);
        AbstractArrow arrowEntity = arrowitem.m_6394_(level, ammoStack, player);
        // Both tags mark the arrow as coming from this bow and carry its skin profile for other
        // code to read.
        arrowEntity.getPersistentData().m_128379_("mymod:from_superlight_bow", true);
        arrowEntity.getPersistentData().m_128405_(
                "mymod:superlight_appearance_profile",
                SuperlightAppearanceResolver.visualProfile(bowStack));
        // Launch speed is power × 3 × projectileSpeedMultiplier with inaccuracy 1: a full draw
        // with slots 2 and 4 gives 1.0 × 3 × 1.5 = 4.5.
        arrowEntity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F * projectileSpeedMultiplier(player), 1.0F);

        // Free arrows can be picked up only in creative, so free shots never produce ammo.
        if (freeShot) {
            arrowEntity.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
        }

        // Costs one durability; if the bow breaks, the break event is sent for the hand in use.
        bowStack.m_41622_(1, player, (p) -> p.m_21190_(p.m_7655_()));

        level.m_7967_(arrowEntity);

        // A paid shot removes one arrow, and a stack left empty is taken out of the inventory.
        if (!freeShot) {
            ammoStack.m_41774_(1);
            if (ammoStack.m_41619_()) {
                player.m_150109_().m_36057_(ammoStack);
            }
        }
    }

    /**
     * 逻辑：发动超轻弓箭 (Chain Lightning)
     *
     * @param hasDamageBoost3 3转明曜：是否激活 x2 伤害
     */
    private void handleSuperlightShot(ItemStack bowStack, Level level, Player player, LivingEntity initialTarget, boolean hasDamageBoost3) {
        // Base damage comes from the handler and doubles for a heavy charge, so 10 becomes 20.
        float dmg = SuperlightBowHandler.superlightDamage(player, bowStack);
        if (hasDamageBoost3) {
            dmg *= 2.0f;
        }

        // The shot visual is sent before the chain attack runs.
        if (player instanceof ServerPlayer serverPlayer) {
            SuperlightBowHandler.sendShotEffect(
                    serverPlayer, initialTarget, hasDamageBoost3,
                    SuperlightAppearanceResolver.visualProfile(bowStack));
        }

        boolean hasAttunement1 = hasAttunement(player, 1);

        // 执行连锁攻击
        SuperlightBowHandler.performChainAttack(
                player, initialTarget, dmg, bowStack, hasAttunement1
        );

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.5f);

        bowStack.m_41622_(1, player, (p) -> p.m_21190_(player.m_7655_()));

        boolean hasAttunement2 = hasAttunement(player, 2);
        // One arrow is spent only when creative, slot 2 and Infinity all fail to apply; here
        // Infinity frees any ammo type, and no ammo is not an error.
        if (!player.m_150110_().f_35937_ && !hasAttunement2 && EnchantmentHelper.m_44843_(Enchantments.f_44952_, bowStack) == 0) {
            ItemStack ammo = player.m_6298_(bowStack);
            if (!ammo.m_41619_()) ammo.m_41774_(1);
        }
    }

    /**
     * On the server, this moves the player, applies a 10-tick effect, hits nearby entities, clears
     * mark slot 1, fires teleport attunements and sends the effect packet; the sound at the
     * requested point is played outside that check.
     */
    private void handleTeleport(Level level, Player player, ItemStack bowStack, Vec3 targetPos) {
        if (!level.f_46443_) {
            Vec3 ownerPos = player.m_20182_();
            int skinProfile = SuperlightAppearanceResolver.visualProfile(bowStack);
            Vec3 safeTp = landingPoint(targetPos);
            player.m_6021_(safeTp.f_82479_, safeTp.f_82480_, safeTp.f_82481_);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 5, false, false));
            // The 8-block box is centred on the requested point, not the landing point: a request
            // at (10.7, 64, 3.2) lands at (10.5, 64.1, 3.5) but damages around (10.7, 64, 3.2).
            AABB damageBox = new AABB(targetPos, targetPos).m_82400_(4.0D);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, damageBox, e -> e != player && !LegionRelations.isOwnedLegionMember(player, e));
            if (player instanceof ServerPlayer serverPlayer) {
                TrainingGroundManager.recordCast(
                        serverPlayer, "superlight.teleport_impact");
            }
            for (LivingEntity target : targets) {
                // Targets the sanctuary rules refuse are skipped individually; the rest of the
                // loop still runs.
                if (!DoriaSanctuaryRules
                        .checkEntities(player, player, target).allowed()) {
                    continue;
                }
                if (player instanceof ServerPlayer sp) {
                    try (TrainingDamageContext.Scope ignored =
                                 TrainingDamageContext.push(
                                         sp, "superlight.teleport_impact")) {
                        // Deals a flat 4 damage, inside a training scope for server players, then
                        // applies a 60-tick, amplifier-1 effect.
                        target.m_6469_(player.m_269291_().m_269425_(), 4.0f);
                    }
                } else {
                    target.m_6469_(player.m_269291_().m_269425_(), 4.0f);
                }
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));

                boolean hasAttunement1 = hasAttunement(player, 1);

                // With slot 1, only targets that are Enemy also get a 60-tick effect.
                if (hasAttunement1 && target instanceof Enemy) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                }
                // The knockback direction is player minus target, which pushes each target away
                // from the player with strength 0.8.
                target.m_147240_(0.8f, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
            }

            SuperlightBowHandler.clearMark(player, 1); // 清除锁定

            if (player instanceof ServerPlayer serverPlayer) {
                // ownerPos was captured before the teleport, so attunements and the effect run
                // from the departure point to the arrival point.
                SuperlightBowHandler.activateTeleportAttunements(
                        serverPlayer, bowStack, ownerPos);
                SuperlightBowHandler.sendTeleportEffect(serverPlayer,
                        ownerPos, serverPlayer.m_20182_(), skinProfile, 0);
            }
        }
        level.m_6263_(null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /**
     * Centres the request on its block and lifts it 0.1: (10.7, 64.0, 3.2) becomes (10.5, 64.1,
     * 3.5).
     */
    public static Vec3 landingPoint(Vec3 requested) {
        BlockPos block = BlockPos.m_274446_(requested);
        return new Vec3(block.m_123341_() + 0.5D, block.m_123342_() + 0.1D, block.m_123343_() + 0.5D);
    }

    /**
     * Overwrites any earlier pending teleport; only a quick release of this bow consumes it.
     */
    public static void setCanTeleport(Player player, Vec3 pos) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_(CAN_TELEPORT_KEY, true);
        data.m_128347_(TELEPORT_POS_X_KEY, pos.f_82479_);
        data.m_128347_(TELEPORT_POS_Y_KEY, pos.f_82480_);
        data.m_128347_(TELEPORT_POS_Z_KEY, pos.f_82481_);
    }

    /**
     * Removing missing keys does nothing, so this can be called whether or not a teleport is
     * pending.
     */
    public static void clearTeleportData(Player player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(CAN_TELEPORT_KEY);
        data.m_128473_(TELEPORT_POS_X_KEY);
        data.m_128473_(TELEPORT_POS_Y_KEY);
        data.m_128473_(TELEPORT_POS_Z_KEY);
    }

    public static boolean hasAttunement(Player player, int slotIndex) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, slotIndex);
    }

    /**
     * Returns 1.0 with neither slot, 1.25 with one of slots 2 or 4, and 1.5 with both.
     */
    public static float projectileSpeedMultiplier(Player player) {
        float speed = 1.0F;
        if (hasAttunement(player, 2)) {
            speed += 0.25F;
        }
        if (hasAttunement(player, 4)) {
            speed += 0.25F;
        }
        return speed;
    }

    /**
     * Delegates entirely to SuperlightBowHandler.
     */
    public static void refreshAttunement(ServerPlayer player) {
        SuperlightBowHandler.refreshAttunement(player);
    }
}
