/*
 * Drives the Silence shield's server-side combat for a player holding an unbroken
 * SilenceShieldItem in the offhand. Small hits are cancelled and slowly repair the shield, larger
 * hits are cancelled only while the shield is raised and drain its integrity, and knockback is
 * zeroed while it is raised. On each start-of-tick with the shield in use, projectiles in flight
 * within 8 blocks, plus qualifying tridents returned by GrandJudgmentManager.releaseInside, go to
 * SilenceProjectileHolds.freeze; thunder tridents also jitter, emit effects and wear the shield
 * down. A was-using flag in the player's persistent data lets the first tick after lowering the
 * shield release every hold this player owns.
 */
package com.example.mymod.Silence;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SilenceCombatHandler {

    /**
     * Hits of this size or less are absorbed whether or not the shield is raised; anything larger
     * needs the shield actively in use.
     */
    private static final float FILTER_THRESHOLD = 2.0f;
    /**
     * Game-time stamp of the last repair from a small hit; a missing key reads as 0, so the first
     * small hit normally qualifies.
     */
    private static final String KEY_LAST_RECOVERY = "mymod:last_silence_recovery";
    /**
     * Game-time stamp of the last absorbed large hit, giving a 4-tick window in which further
     * large hits are cancelled without costing integrity.
     */
    private static final String KEY_LAST_ABSORB = "mymod:last_silence_absorb";

    /**
     * Runs at highest priority so the cancel is set before lower-priority handlers see the attack;
     * work happens only on the server and only with an unbroken Silence shield in the offhand.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) return;
        CompoundTag data = player.getPersistentData();

        ItemStack offhand = player.m_21206_();
        if (!(offhand.m_41720_() instanceof SilenceShieldItem)) return;
        
        if (offhand.m_41784_().m_128471_("mymod:is_broken")) return;

        float amount = event.getAmount();
        long currentTime = player.m_9236_().m_46467_();

        // The shield counts as raised only if the item in use is this exact offhand stack,
        // compared by reference.
        boolean isUsingShield = player.m_6117_() && player.m_21211_() == offhand;

        // Small hit: always cancelled, but repair is rate-limited to once per 10 game ticks.
        // Example: 1.4 rounds to 1, while 0.3 rounds to 0 and is lifted to 1, so every repair adds
        // at least 1.
        if (amount <= FILTER_THRESHOLD) {
            event.setCanceled(true);
            long lastRec = data.m_128454_(KEY_LAST_RECOVERY);
            if (currentTime - lastRec >= 10) {
                SilenceShieldItem.repairIntegrity(offhand, Math.max(1, Math.round(amount)));
                data.m_128356_(KEY_LAST_RECOVERY, currentTime);
                // The cast holds because client-side levels returned at the top of the method.
                ServerLevel serverLevel = (ServerLevel) player.m_9236_();
                serverLevel.m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(), 15, 0.2, 0.2, 0.2, 0.05);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11915_, SoundSource.PLAYERS, 0.5f, 0.1f);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        } else {
            // Large hits with the shield lowered are left uncancelled and deal normal damage; when
            // raised they are cancelled even inside the 4-tick window, where no integrity is
            // taken.
            if (isUsingShield) {
                event.setCanceled(true);
                long lastAbs = data.m_128454_(KEY_LAST_ABSORB);
                if (currentTime - lastAbs >= 4) {
                    // 巨鲸陨落判定: 使用盾牌且本次受到大于50点伤害，且本次攻击耗尽盾牌完整性
                    if (amount > 50.0f && (SilenceShieldItem.getIntegrity(offhand) - amount) <= 0 && player instanceof ServerPlayer sp) {
                        AdvancementHelper.awardAdvancement(sp, "whale_fall");
                    }

                    // The advancement check above reads integrity before this call subtracts it;
                    // e.g. integrity 60 and a 75-damage hit give 60 - 75 = -15, which awards it,
                    // and then 75 is taken here.
                    SilenceShieldItem.damageIntegrity(offhand, Math.round(amount), player);
                    data.m_128356_(KEY_LAST_ABSORB, currentTime);
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
                }
            }
        }
    }

    /**
     * Sets knockback strength to zero only while the unbroken Silence shield is raised from the
     * offhand, regardless of the hit's size.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack offhand = player.m_21206_();
        if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_("mymod:is_broken")) {
            if (player.m_6117_() && player.m_21211_() == offhand) {
                event.setStrength(0.0f);
            }
        }
    }

    @SubscribeEvent
    public static void onVibration(NoteBlockEvent.Play event) {
        // Intentionally does nothing.
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof Player player) {
            ItemStack offhand = player.m_21206_();
            if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_("mymod:is_broken")) {
            }
        }
    }

    /**
     * Works in the START phase on the server only; capture runs every tick the shield is raised,
     * and release runs once, on the first tick it is not.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        ItemStack offhand = player.m_21206_();
        CompoundTag playerData = player.getPersistentData();

        // Also false when the shield breaks mid-use, so that tick releases the holds just as
        // lowering the shield would.
        boolean isCurrentlyUsing = player.m_6117_() && player.m_21211_() == offhand && offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_("mymod:is_broken");
        boolean wasUsing = playerData.m_128471_("mymod:was_using_silence");

        if (isCurrentlyUsing) {
            // Remembered so a later tick can tell that the shield was just lowered.
            playerData.m_128379_("mymod:was_using_silence", true);
            ServerLevel serverLevel = (ServerLevel) player.m_9236_();
            // Player box grown by 8 blocks on every side; SilenceProjectileHolds.inRange uses the
            // same 8-block margin, so projectiles captured here are not dropped for range alone.
            AABB area = player.m_20191_().m_82400_(8.0D);

            // Copied into a mutable list so tridents from GrandJudgmentManager can be appended.
            List<Projectile> projectiles = new ArrayList<>(serverLevel.m_6443_(
                    Projectile.class,
                    area,
                    SilenceCombatHandler::isProjectileInFlight));
            // A trident from releaseInside is added only if it passes the same in-flight test and
            // is not already in the list, so none is handled twice in one tick.
            for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(serverLevel, area)) {
                if (isProjectileInFlight(trident) && !projectiles.contains(trident)) {
                    projectiles.add(trident);
                }
            }
            for (Projectile projectile : projectiles) {
                // Enhanced thunder tridents have their grand projection dispelled on every held
                // tick and count held ticks per player under a key built from that player's UUID;
                // at 120 ticks, about 6 seconds at 20 ticks per second, the advancement is
                // awarded, and the check repeats on each later tick.
                if (projectile instanceof ThunderTridentEntity tte && tte.isEnhanced()) {
                    tte.dispelGrandProjection();
                    
                    // Trident 捕获时长成就检测
                    String timerKey = "mymod:freeze_timer_" + player.m_20148_().toString();
                    int currentTicks = projectile.getPersistentData().m_128451_(timerKey) + 1;
                    projectile.getPersistentData().m_128405_(timerKey, currentTicks);
                    if (currentTicks >= 120 && player instanceof ServerPlayer sp) {
                        AdvancementHelper.awardAdvancement(sp, "the_day_the_heavens_fell_silent");
                    }
                }
                // freeze returns true only when this call created the hold, so the capture effect
                // and sound play once per capture, not once per player or per tick.
                boolean firstCapture = SilenceProjectileHolds.freeze(projectile, player);
                // Thunder tridents get the full struggle treatment; other projectiles only show
                // one particle every 10 player ticks.
                if (projectile instanceof ThunderTridentEntity) {
                    handleTridentStruggle(serverLevel, projectile, player, offhand);
                } else {
                    if (player.f_19797_ % 10 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_123765_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 1, 0.0, 0.0, 0.0, 0.01);
                    }
                }
                if (firstCapture) {
                    drawCaptureEffect(serverLevel, projectile.m_20182_());
                    serverLevel.m_5594_(null, projectile.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.5f);
                }
            }
        } else {
            // Clearing the flag keeps later ticks with the shield lowered from releasing again.
            if (wasUsing) {
                playerData.m_128473_("mymod:was_using_silence");
                releaseProjectiles(player);
            }
        }
    }

    /**
     * Decides what counts as catchable: it must be alive and not removed; frozen projectiles
     * always pass because they stand still and would fail the movement test; grounded ones fail;
     * the rest must have moved.
     */
    private static boolean isProjectileInFlight(Projectile projectile) {
        if (!projectile.m_6084_() || projectile.m_213877_()) return false;
        // Frozen projectiles have been captured and must remain capturable while held.
        if (projectile.getPersistentData().m_128471_("mymod:silence_frozen")) return true;
        if (projectile.m_20096_()) return false;
        // Squared distance from the previous-tick position; on a projectile's first tick the
        // velocity is tested instead. The threshold 1.0e-6 equals a movement of 0.001 blocks.
        double dx = projectile.m_20185_() - projectile.f_19790_;
        double dy = projectile.m_20186_() - projectile.f_19791_;
        double dz = projectile.m_20189_() - projectile.f_19792_;
        double travelledSqr = dx * dx + dy * dy + dz * dz;
        return projectile.f_19797_ <= 1 ? projectile.m_20184_().m_82556_() > 1.0e-6D
                : travelledSqr > 1.0e-6D;
    }

    /**
     * Called on every held tick for each thunder trident, with effect timing keyed to the player's
     * tick count. Each call shifts the trident by up to 0.04 blocks per axis from wherever it
     * already is, so offsets accumulate as a random walk. It also costs 4 integrity every 5 ticks,
     * i.e. 16 per second at 20 ticks per second.
     */
    private static void handleTridentStruggle(ServerLevel level, Projectile projectile, Player player, ItemStack offhand) {
        RandomSource random = player.m_217043_();
        int tick = player.f_19797_;

        // 抖动逻辑：极其微小的位置扰动
        double jitter = 0.08;
        projectile.m_6034_(
            projectile.m_20185_() + (random.m_188500_() - 0.5) * jitter,
            projectile.m_20186_() + (random.m_188500_() - 0.5) * jitter,
            projectile.m_20189_() + (random.m_188500_() - 0.5) * jitter
        );

        // 专属音效表演
        playHighTierStruggleSound(level, projectile.m_20183_(), tick);

        // 每 2 tick 一次高频粒子反馈
        if (tick % 2 == 0) {
            level.m_8767_(ParticleTypes.f_175830_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 10, 0.2, 0.2, 0.2, 0.5);
        }

        // 每 8 tick（约 0.4 秒）爆发一次粒子，并有概率附带额外特效
        if (tick % 8 == 0) {
            level.m_8767_(ParticleTypes.f_123789_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 20, 0.4, 0.4, 0.4, 0.15);
            if (random.m_188501_() < 0.2f) {
                level.m_8767_(ParticleTypes.f_123747_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 1, 0, 0, 0, 0);
            }
        }

        // 同时消耗更多耐久
        if (tick % 5 == 0) {
            SilenceShieldItem.damageIntegrity(offhand, 4, player);
        }
    }

    /**
     * Example: tick 40 plays the thud and the 10-tick sound at pitch 0.8 + 0 * 0.01 = 0.8; tick 50
     * gives 0.8 + 10 * 0.01 = 0.9, so that pitch alternates between these two values.
     */
    private static void playHighTierStruggleSound(ServerLevel level, BlockPos pos, int tick) {
        // 每 40 tick 一次沉闷撞击声
        if (tick % 40 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_11737_, SoundSource.PLAYERS, 1.5f, 0.5f);
        }
        // 每 10 tick 一次，音调随 tick 变化
        if (tick % 10 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2f, 0.8f + (tick % 20) * 0.01f);
        }
        // 随机的强烈音效，像突破壁垒
        if (level.f_46441_.m_188501_() < 0.1f) {
            // A 10% chance per call, independent of the tick, drawn from the level's random source
            // rather than the player's.
            level.m_5594_(null, pos, SoundEvents.f_12557_, SoundSource.PLAYERS, 0.4f, 0.5f);
            level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.3f, 0.1f);
        }
    }

    /**
     * Drawn once per capture at the projectile's position: a centre flash, eight ring points of
     * radius 0.6 at 45-degree steps, a cross of particles along X and Z, and a small burst.
     */
    private static void drawCaptureEffect(ServerLevel level, Vec3 pos) {
        // 一个非常凝实、但微小的特效，避免视觉噪点
        // 中央亮起的一点，营造“锁定”的感觉
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);

        // 半径 0.6 的微小“捕捉魔法阵”环
        double radius = 0.6;
        for (int i = 0; i < 360; i += 45) { // 减少环上的点，显得更精致而非散乱
            double rad = Math.toRadians(i);
            double x = pos.f_82479_ + Math.cos(rad) * radius;
            double z = pos.f_82481_ + Math.sin(rad) * radius;
            level.m_8767_(ParticleTypes.f_123810_, x, pos.f_82480_, z, 1, 0, 0, 0, 0.01);
        }
        
        // 沿 X 轴和 Z 轴穿过中心的十字“丝线”
        for(double offset = -0.4; offset <= 0.4; offset += 0.2) {
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_ + offset, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_, pos.f_82480_, pos.f_82481_ + offset, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_123771_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 5, 0.1, 0.1, 0.1, 0.05);
    }

    /**
     * Releases every hold this player owns; holds that still have other owners stay frozen.
     */
    private static void releaseProjectiles(Player player) {
        SilenceProjectileHolds.release(player);
    }

    /**
     * Cancels any cancellable vanilla game event caused by a player carrying an unbroken Silence
     * shield in the offhand, whether or not the shield is raised.
     */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof Player player) {
            ItemStack offhand = player.m_21206_();
            if (offhand.m_41720_() instanceof SilenceShieldItem && !offhand.m_41784_().m_128471_("mymod:is_broken")) {
                if (event.isCancelable()) {
                    event.setCanceled(true);
                }
            }
        }
    }
}
