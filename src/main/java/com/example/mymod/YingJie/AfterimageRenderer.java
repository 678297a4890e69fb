/*
 * Client-only ghost drawing. trigger starts or lengthens a per-entity trail, and at the end of
 * each client tick every running trail adds one ghost at its entity's current position and yaw.
 * addStationaryDecoy freezes one copy at the owner's spot. The tick counts every ghost down and
 * drops expired ones. The level stage after entities redraws each live ghost, and a level change
 * or logout wipes all three collections.
 */
package com.example.mymod.YingJie;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Afterimages: a trail of ghost copies left behind a moving entity for a while (the Luo dash, the
 * cloak dodge), and stationary decoys that copy a player where it stood.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AfterimageRenderer {
    /** Each ghost of a trail lingers this many ticks. */
    private static final int GHOST_TICKS = 6;
    /**
     * Ghosts farther than 96 blocks from the camera are skipped; the test compares squared
     * distances.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;
    /** Entity id to the remaining ticks that it leaves ghosts. */
    private static final Map<Integer, Integer> TRAILING = new HashMap<>();
    /**
     * Trail ghosts keep a reference to their live entity, so each redraw uses that entity at the
     * stored place and yaw.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Decoys are keyed by the caller's id, so adding an id that already exists replaces the old
     * decoy.
     */
    private static final Map<Integer, Ghost> DECOYS = new HashMap<>();
    /**
     * This is the level seen on the previous tick; any switch, including to null, clears the
     * trails and ghosts before they are processed again.
     */
    private static ClientLevel lastLevel;

    private AfterimageRenderer() {
    }

    public static void trigger(int entityId, int durationTicks) {
        // merge keeps the longer of the remaining and new durations, so a shorter trigger never
        // cuts a trail short. For example, 10 ticks left followed by trigger(id, 4) stays at 10,
        // and a duration of 0 or less still gives 1.
        TRAILING.merge(entityId, Math.max(1, durationTicks), Math::max);
    }

    public static void addStationaryDecoy(int decoyId, Player owner, int durationTicks) {
        // The position and yaw are captured now, so the decoy stays put while the owner moves on.
        DECOYS.put(decoyId, new Ghost(owner, owner.m_20182_(), owner.m_146908_(), Math.max(1, durationTicks)));
    }

    public static void removeStationaryDecoy(int decoyId) {
        DECOYS.remove(decoyId);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        if (level == null) {
            return;
        }
        // One ghost per tick at the entity's current place while its trail runs.
        Iterator<Map.Entry<Integer, Integer>> trailing = TRAILING.entrySet().iterator();
        while (trailing.hasNext()) {
            Map.Entry<Integer, Integer> entry = trailing.next();
            Entity entity = level.m_6815_(entry.getKey());
            // A trail ends when its entity is missing from the level, removed, or out of ticks. A
            // duration of 3 yields three ghosts, and the entry is dropped on the fourth tick.
            if (entity == null || entity.m_213877_() || entry.getValue() <= 0) {
                trailing.remove();
                continue;
            }
            GHOSTS.add(new Ghost(entity, entity.m_20182_(), entity.m_146908_(), GHOST_TICKS));
            entry.setValue(entry.getValue() - 1);
        }
        // Ghosts are decremented in the same tick that made them, so one created with 6 goes 5, 4,
        // 3, 2, 1 and is removed on the sixth pass. A ghost also goes early once its entity is
        // removed.
        GHOSTS.removeIf(ghost -> --ghost.ticksLeft <= 0 || ghost.entity.m_213877_());
        DECOYS.values().removeIf(ghost -> --ghost.ticksLeft <= 0);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens after the world's entities, and the method returns at once when there is
        // nothing to draw.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || (GHOSTS.isEmpty() && DECOYS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        List<Ghost> all = new ArrayList<>(GHOSTS);
        all.addAll(DECOYS.values());
        for (Ghost ghost : all) {
            if (ghost.position.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            try {
                // Each position is passed relative to the camera, matching the camera-relative
                // pose stack at this stage.
                dispatcher.m_114384_(ghost.entity, ghost.position.f_82479_ - camera.f_82479_,
                        ghost.position.f_82480_ - camera.f_82480_, ghost.position.f_82481_ - camera.f_82481_,
                        ghost.yaw, event.getPartialTick(), pose, buffer, 15728880);
            } catch (RuntimeException e) {
                // A ghost that fails to draw is skipped.
            }
        }
        // The shared buffers are flushed once, after every ghost has been queued.
        buffer.m_109911_();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        TRAILING.clear();
        GHOSTS.clear();
        DECOYS.clear();
    }

    /**
     * ticksLeft is the only mutable field, and the tick handler counts it down.
     */
    private static final class Ghost {
        private final Entity entity;
        private final Vec3 position;
        private final float yaw;
        private int ticksLeft;

        private Ghost(Entity entity, Vec3 position, float yaw, int ticksLeft) {
            this.entity = entity;
            this.position = position;
            this.yaw = yaw;
            this.ticksLeft = ticksLeft;
        }
    }
}
