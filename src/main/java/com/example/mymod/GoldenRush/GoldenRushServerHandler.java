/*
 * Drives a repeating hymn sweep for players holding the GOLDEN_RUSH item. setHymning adds or
 * removes a player's UUID in a shared concurrent set and broadcasts a start (type 0) or stop (type
 * 1) visual. onPlayerTick runs at the end phase of server-side player ticks, advances a per-player
 * timer stored under HYMN_TIMER_KEY, and calls executeHymnSweep whenever the timer reaches the
 * current cooldown. The sweep damages valid targets in front of the player, broadcasts a type 2
 * visual and turns the number of landed hits into radiance on the stack.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.playerdata.PlayerDataAccess;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushServerHandler {
    /**
     * Public so other code can address the same skill timer; setHymning clears it both when a hymn
     * starts and when it stops.
     */
    public static final String HYMN_TIMER_KEY = "golden_rush_hymn";
    /**
     * Membership is the only on/off state of the hymn and lives only in memory; clearRuntimeData
     * drops a player without sending the stop visual or touching the stored timer.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();

    private GoldenRushServerHandler() {
    }

    /**
     * A true request counts only while the m_21205_ stack is GOLDEN_RUSH; otherwise it falls
     * through to the stop branch, so setHymning(player, true) with another item ends an active
     * hymn.
     */
    public static void setHymning(ServerPlayer player, boolean hymning) {
        if (hymning && player.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // add returns false for a player already hymning, so repeated start requests neither
            // reset the timer nor resend the start visual.
            if (ACTIVE_PLAYERS.add(player.m_20148_())) {
                PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
                GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 0,
                        player.m_146892_(), player.m_20154_(), 0.0F, 0);
            }
            return;
        }
        boolean wasActive = ACTIVE_PLAYERS.remove(player.m_20148_());
        // The timer is cleared even when the player was not active, but the stop visual is sent
        // only when the player had been hymning and m_6084_ holds.
        PlayerDataAccess.update(player, data -> data.clearSkillTimer(HYMN_TIMER_KEY), false);
        if (wasActive && player.m_6084_()) {
            GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 1,
                    player.m_146892_(), player.m_20154_(), 0.0F, 0);
        }
    }

    public static void clearRuntimeData(UUID playerId) {
        ACTIVE_PLAYERS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Client-side ticks return here, which is what makes the ServerPlayer cast below hold.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.player;
        ItemStack stack = player.m_21205_();
        // Changing the m_21205_ stack away from GOLDEN_RUSH ends the hymn on the next tick.
        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            if (ACTIVE_PLAYERS.contains(player.m_20148_())) {
                setHymning(player, false);
            }
            return;
        }
        if (!ACTIVE_PLAYERS.contains(player.m_20148_())) {
            return;
        }

        int radiance = RadianceHelper.getRadiance(stack);
        int cooldownTicks = getHymnCooldown(player, radiance);
        // Missing player data counts as 0, and the value is incremented before the check, so a
        // sweep fires once every cooldownTicks ticks: with a cooldown of 6 the stored timer goes 1
        // to 5, then the sixth tick reaches 6, sweeps and stores 0.
        long timer = PlayerDataAccess.get(player)
                .map(data -> data.getSkillTimer(HYMN_TIMER_KEY))
                .orElse(0L) + 1L;
        if (timer >= cooldownTicks) {
            timer = 0L;
            executeHymnSweep(player, stack, cooldownTicks);
        }
        // Copied into an effectively final local so the lambda can capture it.
        long updatedTimer = timer;
        PlayerDataAccess.update(player,
                data -> data.setSkillTimer(HYMN_TIMER_KEY, updatedTimer),
                false);
    }

    /**
     * Peak hymn overrides everything with 3 ticks; otherwise the radiance-based value from
     * GoldenRushBalance is used, capped at 6 when attunement level 2 applies, so a cooldown of 10
     * becomes 6 while 4 stays 4.
     */
    private static int getHymnCooldown(ServerPlayer player, int radiance) {
        if (GoldenRushDashHandler.hasPeakHymn(player)) {
            return 3;
        }
        int cooldown = GoldenRushBalance.hymnCooldown(radiance);
        return GoldenRushItem.hasAttunement(player, 2)
                ? Math.min(cooldown, 6)
                : cooldown;
    }

    private static void executeHymnSweep(ServerPlayer player, ItemStack stack, int cooldownTicks) {
        TrainingGroundManager.recordCast(player, "golden_rush.hymn");
        ServerLevel level = player.m_284548_();
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        AABB area = player.m_20191_().m_82377_(GoldenRushBalance.HYMN_REACH, GoldenRushBalance.HYMN_VERTICAL_REACH, GoldenRushBalance.HYMN_REACH);

        // hitsCount counts every landed hit, while hitIds keeps only the first 12 entity ids for
        // the packet.
        int hitsCount = 0;
        IntArrayList hitIds = new IntArrayList();
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                target -> GoldenRushCombat.isValidTarget(player, target));
        for (LivingEntity target : targets) {
            // The offset runs from the player's m_146892_ point to the target's, and its dot
            // product with lookVec is positive only when the target lies less than 90 degrees off
            // the look direction.
            Vec3 targetOffset = target.m_146892_().m_82546_(eyePos);
            // Only targets in reach and in front of the player are swept
            if (!GoldenRushBalance.withinHymnReach(targetOffset.m_82556_())
                    || lookVec.m_82526_(targetOffset.m_82541_()) <= 0.0D
                    || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }

            // Bypass hurt immunity for the hit; restore it if the damage did not land
            int previousInvulnerableTime = target.f_19802_;
            target.f_19802_ = 0;
            boolean hymnHit;
            // The training context wraps only the damage call and is popped by try-with-resources
            // even if deal throws.
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player,
                    "golden_rush.hymn")) {
                hymnHit = TrueDamageService.deal(target, GoldenRushCombat.hymnTrueDamage(player), 1.0F);
            }
            if (hymnHit) {
                // Each landed hit adds a 20-tick MobEffects.f_19597_ instance at amplifier 1 with
                // both boolean flags false.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        20, 1, false, false));
                GoldenRushCombat.alertTarget(player, target);
                hitsCount++;
                if (hitIds.size() < 12) {
                    hitIds.add(target.m_19879_());
                }
            } else {
                target.f_19802_ = previousInvulnerableTime;
            }
        }

        // Dividing by at least 1 avoids a zero divisor when max radiance is 0, and the clamp keeps
        // the packet strength within 0 to 1; the sweep visual goes out even when nothing was hit,
        // with cooldownTicks as its variant.
        float radianceRatio = (float) RadianceHelper.getRadiance(stack)
                / Math.max(1, RadianceHelper.getMaxRadiance(stack));
        GoldenRushVisualBroadcaster.send(level, player, (byte) 2,
                eyePos, lookVec, Mth.m_14036_(radianceRatio, 0.0F, 1.0F), cooldownTicks, hitIds.toIntArray());
        if (hitsCount <= 0) {
            return;
        }

        // Radiance grows by one per landed hit, and the pitch is computed afterwards so it
        // reflects the new total: at 50 of 100 radiance it is 0.8 + 0.5 * 1.2 = 1.4.
        RadianceHelper.addRadiance(stack, player, hitsCount);
        float pitch = 0.8F + (float) RadianceHelper.getRadiance(stack)
                / Math.max(1, RadianceHelper.getMaxRadiance(stack)) * 1.2F;
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F, pitch);
    }
}
