/*
 * Lets a server player wearing the watcher helmet kill or weaken a monster by holding it in view.
 * Per-player GazeData in gazeMap keeps the target UUID, a count of ticks gazed and the tick of the
 * next search. Each END tick, the stored target is re-resolved; a new search runs every 3 ticks or
 * when the target is lost, and switching target resets the count. At 20 ticks, if
 * DoriaSanctuaryRules allows it, the target is killed or debuffed and the entry is dropped.
 * Entries are also dropped when the helmet comes off, on logout and on server stop.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GazeKillHandler {

    private static final int TARGET_SEARCH_INTERVAL = 3;
    private static final double MAX_DISTANCE = 60.0;
    private static final double MAX_DISTANCE_SQR = MAX_DISTANCE * MAX_DISTANCE;
    /**
     * cos 5° is about 0.9962. A target is in the cone when the dot product of the look vector and
     * the unit vector toward it is at least this value, that is, when it lies within 5° of where
     * the player looks.
     */
    private static final double ANGLE_THRESHOLD = Math.cos(Math.toRadians(5.0)); // ~5 degree gaze cone
    /**
     * Keyed by player UUID. An entry lives from the first tick with the helmet on until a gaze
     * completes, the helmet is removed, the player logs out or the server stops.
     */
    private static final Map<UUID, GazeData> gazeMap = new HashMap<>();

    private static class GazeData {
        private UUID targetUUID;
        private int ticksGazed;
        private long nextSearchTick;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the START phase and any level where m_5776_() is true. That check is what guards
        // the ServerPlayer cast below.
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        if (!isWearingWatcherHelmet(player)) {
            gazeMap.remove(player.m_20148_());
            return;
        }

        long now = player.m_284548_().m_46467_();
        GazeData data = gazeMap.computeIfAbsent(player.m_20148_(), ignored -> new GazeData());
        LivingEntity target = resolveTarget(player, data.targetUUID);
        // A search runs when the stored target no longer resolves as valid or when the interval is
        // up. For example, a search at tick 100 sets nextSearchTick to 103, and ticks 101 and 102
        // reuse the resolved target.
        if (target == null || now >= data.nextSearchTick) {
            LivingEntity searchedTarget = findTarget(player);
            data.nextSearchTick = now + TARGET_SEARCH_INTERVAL;
            // With no valid monster found, both the target and the count are cleared.
            if (searchedTarget == null) {
                data.targetUUID = null;
                data.ticksGazed = 0;
                return;
            }
            // If the search returns the same UUID, the count is kept, so a target that stays the
            // nearest keeps building up across searches.
            if (data.targetUUID == null || !data.targetUUID.equals(searchedTarget.m_20148_())) {
                data.targetUUID = searchedTarget.m_20148_();
                data.ticksGazed = 0;
            }
            target = searchedTarget;
        }

        // A new target's count goes from 0 to 1 on the tick it is chosen, so the threshold takes
        // 20 ticks of gazing at the same target.
        data.ticksGazed++;
        if (data.ticksGazed >= 20) {// one second of gazing
            // A denied check removes the entry, so the gaze restarts from scratch.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                gazeMap.remove(player.m_20148_());
                return;
            }
            // Execute weak targets, otherwise debuff them
            if (target.m_21223_() <= 21.0f && !NewKingCombatRules.isExecutionImmune(target)) {
                target.m_6074_();
                playExecutionSound(player, target);
            } else {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
            }
            // The entry is removed after either outcome, so the next gaze starts at zero with a
            // fresh search.
            gazeMap.remove(player.m_20148_());
        }
    }

    /**
     * Returns the valid entity with the smallest m_20280_ distance within the box widened by
     * MAX_DISTANCE. Because the comparison is strict, the first one found wins a tie. Returns null
     * when nothing is valid.
     */
    private static LivingEntity findTarget(ServerPlayer player) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : player.m_284548_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(MAX_DISTANCE))) {
            if (!isValidTarget(player, entity)) continue;
            double distance = entity.m_20280_(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entity;
            }
        }
        return best;
    }

    private static LivingEntity resolveTarget(ServerPlayer player, UUID targetId) {
        if (targetId == null) return null;
        Entity entity = player.m_284548_().m_8791_(targetId);
        // Returns null when the UUID no longer resolves, is not living, or fails validity. A null
        // result forces an immediate search on this tick.
        return entity instanceof LivingEntity living && isValidTarget(player, living) ? living : null;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity e) {
        // Only a living Monster other than the player qualifies. Distance is compared against the
        // squared limit, 60 × 60 = 3600.
        if (e == player || !e.m_6084_() || !(e instanceof Monster)) return false;
        if (e.m_20280_(player) > MAX_DISTANCE_SQR) return false;
        // Monsters allied to the player under EmberThroneTeamRules are never targeted.
        if (EmberThroneTeamRules.areAllied(player, e)) return false;
        // Target must lie within the gaze cone
        Vec3 toEntity = e.m_20299_(1.0f).m_82546_(player.m_20299_(1.0f));
        // If the two eye positions nearly coincide, the target counts as in view, which avoids
        // normalizing a zero-length vector.
        if (toEntity.m_82556_() < 1.0E-6) return true;
        return player.m_20154_().m_82526_(toEntity.m_82541_()) >= ANGLE_THRESHOLD;
    }

    private static void playExecutionSound(ServerPlayer player, LivingEntity target) {
        // m_188503_(5) gives 0 to 4. Values 0 to 3 pick their own branch and 4 falls to the last
        // one, so each of the five sounds is equally likely.
        int choice = player.m_217043_().m_188503_(5);
        if (choice == 0) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12554_, SoundSource.HOSTILE, 1.0f, 1.0f);
        } else if (choice == 1) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_11689_.get(), SoundSource.AMBIENT, 1.5f, 1.0f);
        } else if (choice == 2) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12649_, SoundSource.AMBIENT, 2.0f, 1.0f);
        } else if (choice == 3) {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12650_, SoundSource.AMBIENT, 2.0f, 1.0f);
        } else {
            player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_215750_, SoundSource.AMBIENT, 1.0f, 1.0f);
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        gazeMap.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        gazeMap.clear();
    }
}
