/*
 * Runs a timed parry window kept in the player's persistent NBT under "mymod:gefa_active_until".
 * The tick handler expires that window, keeps a knockback-resistance modifier in step with it, and
 * ends the separate "mymod:meng_zhao_active" timer, telling the client. While the window is open,
 * the high-priority damage handler cancels each hit, records the parry, grants at most one random
 * reward per window and broadcasts sound, particle and visual effects. Which reward fires depends
 * on whether the hit would be lethal and on the player's health fraction.
 */
package com.example.mymod.YingJie;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.GefaFeedbackPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.YingJieGefaVisualPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GefaHandler {
    /**
     * A fixed UUID lets the tick handler find and remove exactly the modifier it added, without
     * touching other knockback-resistance sources.
     */
    private static final UUID GEFA_KNOCKBACK_RESISTANCE_UUID = UUID.fromString("a81b6b4a-2b3a-4b1e-9b0a-9b8a9b7a8b6b");
    /**
     * Adds a flat 1.0 to knockback resistance while the window is open.
     */
    private static final AttributeModifier GEFA_KNOCKBACK_RESISTANCE_MODIFIER = new AttributeModifier(GEFA_KNOCKBACK_RESISTANCE_UUID, "Gefa Knockback Immunity", 1.0, AttributeModifier.Operation.ADDITION);

    public static final String DOUBLE_JUMP_KEY = "mymod:can_double_jump";

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, after the player's own tick logic, in the END phase.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_()) {
            Player player = event.player;
            CompoundTag persistentData = player.getPersistentData();
            String gefaKey = "mymod:gefa_active_until";

            // 处理 Gefa 状态过期
            if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.canUseAbilities(serverPlayer)) {
                // A player who can no longer use abilities loses the window at once, even before
                // its end time.
                clearGefaState(persistentData);
            } else if (persistentData.m_128441_(gefaKey) && player.m_9236_().m_46467_() > persistentData.m_128454_(gefaKey)) {
                clearGefaState(persistentData);
            }

            AttributeInstance kbAttr = player.m_21051_(Attributes.f_22278_);
            // Returning here also skips the meng_zhao expiry further down for this tick.
            if (kbAttr == null) return;

            // Computed after the clearing above, so a window cleared this tick drops the modifier
            // in the same tick.
            boolean isDoriaActive = persistentData.m_128441_(gefaKey) && player.m_9236_().m_46467_() <= persistentData.m_128454_(gefaKey);
            boolean hasModifier = kbAttr.m_22111_(GEFA_KNOCKBACK_RESISTANCE_UUID) != null;

            // Comparing wanted and present state means the modifier is added once on entry and
            // removed once on exit, not every tick.
            if (isDoriaActive && !hasModifier) {
                kbAttr.m_22118_(GEFA_KNOCKBACK_RESISTANCE_MODIFIER);
            } else if (!isDoriaActive && hasModifier) {
                kbAttr.m_22120_(GEFA_KNOCKBACK_RESISTANCE_UUID);
            }

            if (player instanceof ServerPlayer serverPlayer) {
                String mengZhaoKey = "mymod:meng_zhao_active";
                // Unlike the parry window, this timer ends on the end tick itself (">=").
                if (persistentData.m_128441_(mengZhaoKey) && serverPlayer.m_9236_().m_46467_() >= persistentData.m_128454_(mengZhaoKey)) {
                    persistentData.m_128473_(mengZhaoKey);
                    // 通知客户端移除效果
                    ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), serverPlayer);
                }
            }
        }
    }

    private static final Random random = new Random();

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Daluo invulnerability cancels every hit before any other check, including execution
            // damage.
            if (YingJieAscensionManager.isDaluoInvulnerable(player)) {
                event.setCanceled(true);
                return;
            }
            // Execution damage is never parried and passes through untouched.
            if (ExecutionDamageTraits.isExecution(event)) return;
            if (!YingJieAscension.canUseAbilities(player)) return;

            CompoundTag persistentData = player.getPersistentData();
            String gefaKey = "mymod:gefa_active_until";

            if (!persistentData.m_128441_(gefaKey)) return;

            long gefaEndTime = persistentData.m_128454_(gefaKey);
            long currentTime = player.m_9236_().m_46467_();

            // A stale window found at damage time is cleared and the hit goes through normally.
            if (currentTime > gefaEndTime) {
                clearGefaState(persistentData);
                return;
            }

            // The amount is read before cancelling so the reward logic can judge how dangerous the
            // hit was.
            float originalDamage = event.getAmount();
            int appearanceProfile = gefaAppearanceProfile(player, persistentData);
            // The whole hit is cancelled whatever its size.
            event.setCanceled(true);
            ParryLedger.record(player);
            YingJieAscensionManager.markSpiritFlower(player, appearanceProfile);

            // 检查是否已领取过奖励
            boolean hasClaimedReward = persistentData.m_128471_("mymod:gefa_reward_claimed");

            if (!hasClaimedReward) { // 只有在未领取时才触发
                triggerRandomGefaReward(player, originalDamage);
                persistentData.m_128379_("mymod:gefa_reward_claimed", true); // 标记已领取
            }

            // 仅在未晋升时清除状态
            if (!AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")) {
                // Without this advancement each window parries only one hit; with it the window
                // stays open until expiry, but the claimed flag still limits it to one reward.
                clearGefaState(persistentData);
            }

            // Effects play for every parried hit, whether or not a reward fired.
            playParryEffects(player, appearanceProfile);
        }
    }

    /**
     * Sound and particles play server-side at the player, and a visual packet carries the
     * appearance profile to nearby clients.
     */
    private static void playParryEffects(ServerPlayer player, int appearanceProfile) {
        ServerLevel level = player.m_284548_();

        // --- 音效 ---
        // 五分之一概率播放高音调的原版音效，否则播放格挡音效
        int soundChoice = random.nextInt(5);
        // soundChoice is 0 to 4, so the high-pitched sound plays on one parry in five.
        if(soundChoice==0) {
            level.m_6263_(null,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    SoundEvents.f_11668_,
                    SoundSource.PLAYERS,
                    0.5F, // 音量
                    2.0F  // 音调 (较高)
            );
        } else {
            level.m_6263_(null,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    MyMod.PARRY_SOUND.get(),
                    SoundSource.PLAYERS,
                    0.7F,
                    1.0F
            );
        }

        // --- 粒子 ---
        // 仅武术风格 0 生成粒子
        if (YingJieAppearanceResolver.martialStyle(appearanceProfile) == 0) {
            // One particle at half the player's height, with zero spread and zero speed.
            level.m_8767_(ParticleTypes.f_123766_,
                    player.m_20185_(),
                    player.m_20227_(0.5D),
                    player.m_20189_(),
                    1,
                    0, 0, 0, 0
            );
        }
        // Sent to clients within 72 blocks in the player's dimension, with a fresh random long for
        // each parry.
        ModMessages.sendToAllAround(new YingJieGefaVisualPacket(
                player.m_19879_(), player.m_20182_(), player.m_20154_(), appearanceProfile, random.nextLong()),
                level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 72.0);
    }

    /**
     * All three keys go together, so the reward flag resets whenever the window ends.
     */
    private static void clearGefaState(CompoundTag persistentData) {
        persistentData.m_128473_("mymod:gefa_active_until");
        persistentData.m_128473_("mymod:gefa_appearance_profile");
        persistentData.m_128473_("mymod:gefa_reward_claimed");
    }

    /**
     * A profile stored with the window wins over the held weapon, and it is sanitized before use.
     */
    private static int gefaAppearanceProfile(ServerPlayer player, CompoundTag persistentData) {
        if (persistentData.m_128441_("mymod:gefa_appearance_profile")) {
            return YingJieAppearanceResolver.sanitizeProfile(
                    persistentData.m_128451_("mymod:gefa_appearance_profile"));
        }
        ItemStack stack = findYingJie(player);
        // 未持有武器时使用默认外观
        return stack == null ? 585 : YingJieAppearanceResolver.visualProfile(stack);
    }

    // 触发随机奖励
    private static void triggerRandomGefaReward(ServerPlayer player, float damage) {
        // Returning here still lets the caller mark the reward as claimed, so a sub-1 hit uses up
        // the window's reward with nothing granted.
        if(damage < 1.0f) return; // 忽略微小伤害的奖励

        // True when the hit would take health to zero or below, e.g. 8 health against 10 damage.
        boolean isEnough = player.m_21223_() - damage <=0.0f;
        float healthPercent = player.m_21223_() / player.m_21233_();
        int triggeredReward = -1;

        // 如果致命且残血 -> 必定触发两界
        if (isEnough && healthPercent < 0.5f) {
            // Example: 8 of 20 health (40%) against a lethal 10-damage hit always heals through
            // LiangJie, with no random roll.
            executeLiangJie(player);
            triggeredReward = 2;
        } else {
            // 随机池
            List<Integer> availableRewards = new ArrayList<>(List.of(0, 1, 2, 3));

            // 满血时不触发两界
            if (healthPercent >= 1.0f) {
                // At full health the pool becomes 0, 1 and 3, each with a one-in-three chance.
                availableRewards.removeIf(id -> id == 2);
            }

            if (!availableRewards.isEmpty()) {
                triggeredReward = availableRewards.get(random.nextInt(availableRewards.size()));
                switch (triggeredReward) {
                    case 0: executeLunZhuan(player); break;
                    case 1: executeWuShuang(player); break;
                    case 2: executeLiangJie(player); break;
                    case 3: executeMengZhao(player); break;
                }
            }
        }

        if (triggeredReward != -1) {
            ModMessages.sendToPlayer(new GefaFeedbackPacket(damage, triggeredReward), player);
        }
    }

    private static void executeLunZhuan(ServerPlayer player) {
        // Adds one or two layers, and only if a YingJie is held.
        int healAmount = random.nextInt(2) + 1;
        ItemStack yingJie = findYingJie(player);
        if (yingJie != null) YingJieHelper.addDaoBodyLayers(yingJie, healAmount, player);
    }

    private static void executeWuShuang(ServerPlayer player) {
        // The box is grown by 2 blocks on each side; it excludes the player, dead entities, all
        // players and the player's own legion members.
        AABB box = player.m_20191_().m_82400_(2.0D);
        List<LivingEntity> entities = player.m_9236_().m_6443_(LivingEntity.class, box, e -> e != player && e.m_6084_() && !(e instanceof Player) && !LegionRelations.isOwnedLegionMember(player, e));

        for (LivingEntity entity : entities) {
            // Targets that DoriaSanctuaryRules refuses are skipped.
            if (!DoriaSanctuaryRules.checkEntities(player, player, entity).allowed()) continue;
            // Knockback applies only when the 3-point player-attributed hit lands, pushing the
            // target away from the player.
            if (entity.m_6469_(player.m_269291_().m_269075_(player), 3.0f)) {
                entity.m_147240_(0.5D, player.m_20185_() - entity.m_20185_(), player.m_20189_() - entity.m_20189_());
            }
        }
        // Gives the player an effect for 100 ticks (5 seconds) at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 0));
    }

    // 两界效果
    private static void executeLiangJie(ServerPlayer player) {
        float missingHp = player.m_21233_() - player.m_21223_();
        // Heals 42% of missing health, e.g. max 20 and current 6 gives missing 14 and a heal of
        // 5.88.
        float healAmount = missingHp * 0.42f;
        player.m_5634_(healAmount);

    }


    // 梦诏效果
    private static void executeMengZhao(ServerPlayer player) {
        // 持续 30秒 (600 ticks)
        long endTime = player.m_9236_().m_46467_() + 600L;
        // Stores an absolute end tick; the tick handler removes it and sends a false sync once it
        // is reached.
        player.getPersistentData().m_128356_("mymod:meng_zhao_active", endTime);
        // 同步给客户端
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(true), player);
    }

    private static ItemStack findYingJie(Player player) {
        // The main hand is checked before the off-hand, so a YingJie in the main hand wins.
        if (player.m_21205_().m_41720_() instanceof YingJie) return player.m_21205_();
        if (player.m_21206_().m_41720_() instanceof YingJie) return player.m_21206_();
        return null;
    }

}
