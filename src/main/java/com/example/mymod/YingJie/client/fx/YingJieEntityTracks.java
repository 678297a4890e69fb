/*
 * Two static maps keyed by entity id are filled from join events and emptied on leave, on logout
 * or when the client tick sees a different level. For 落 projectiles, leaving only stamps a removal
 * tick. The client tick then appends one position per tick while the projectile is alive and
 * deletes the track after the linger period. render refreshes each live track's cached head,
 * direction and age, assembles the trail and passes a fade value to the family chosen by spell
 * style. Spears keep no history and are drawn straight from the entity each frame.
 */
package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.YingJieProjectile;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.XuanDuSpearEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side tracking and rendering for 落 ({@link YingJieProjectile}) trails
 * and {@link XuanDuSpearEntity} projectiles.
 *
 * <p>落 trails are recorded from the projectile's position once per tick, with
 * the interpolated position appended as the head while it is alive. After
 * removal a trail lingers and fades out; all tracking is cleared when the level
 * changes or the player logs out.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieEntityTracks {
    /** Trail history length, in ticks. */
    private static final int TRAIL_POINTS = 14;
    /** How long the last trail lingers after the projectile is removed. */
    private static final float LINGER_TICKS = 9.0F;
    /**
     * Squared 160-block culling radius, compared against squared distances from the camera.
     */
    private static final double MAX_DISTANCE_SQR = 160.0D * 160.0D;

    /**
     * A track stays here after its entity leaves, until its linger time runs out in onClientTick.
     */
    private static final Map<Integer, LuoTrack> LUO = new HashMap<>();
    /**
     * Unlike 落 tracks, spears are removed immediately on leave, with no linger.
     */
    private static final Map<Integer, XuanDuSpearEntity> SPEARS = new HashMap<>();
    /**
     * The level seen on the previous client tick; any change, including to null, clears both maps.
     */
    private static ClientLevel trackedLevel;

    private YingJieEntityTracks() {}

    public static boolean isEmpty() {
        return LUO.isEmpty() && SPEARS.isEmpty();
    }

    // -----------------------------------------------------------------
    //  Tracking state
    // -----------------------------------------------------------------

    /** Mutable per-projectile tracking state. */
    private static final class LuoTrack {
        final YingJieProjectile entity;
        /** Oldest first. */
        final Deque<Vec3> history = new ArrayDeque<>();
        Vec3 lastPosition;
        /**
         * Fallback direction until render sees a velocity above its threshold.
         */
        Vec3 lastDirection = YingJieBrush.Z;
        /**
         * Age including the partial tick; it stops updating once the projectile is removed.
         */
        float lastAge;
        /** {@link Double#NaN} while alive; the game tick of removal once gone. */
        double removedAt = Double.NaN;

        LuoTrack(YingJieProjectile entity) {
            this.entity = entity;
            this.lastPosition = entity.m_20182_();
        }
    }

    // -----------------------------------------------------------------
    //  Tick sampling, join and leave
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof YingJieProjectile projectile) {
            // put replaces any track already held for this id, which discards its history.
            LUO.put(projectile.m_19879_(), new LuoTrack(projectile));
        } else if (entity instanceof XuanDuSpearEntity spear) {
            SPEARS.put(spear.m_19879_(), spear);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof YingJieProjectile) {
            LuoTrack track = LUO.get(entity.m_19879_());
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (track != null && level != null) {
                // Only the removal tick is recorded; the track stays so its trail can fade in
                // render.
                track.removedAt = level.m_46467_();
            }
        } else if (entity instanceof XuanDuSpearEntity) {
            SPEARS.remove(entity.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // clear() runs before trackedLevel is updated, so entries from the old level never survive
        // into the new one.
        if (level != trackedLevel) {
            clear();
            trackedLevel = level;
        }
        if (level == null) {
            return;
        }
        long now = level.m_46467_();

        Iterator<LuoTrack> it = LUO.values().iterator();
        while (it.hasNext()) {
            LuoTrack track = it.next();
            // Removed tracks get no new samples; one removed at tick 200 is deleted at tick 210,
            // the first tick more than 9 past removal.
            if (!Double.isNaN(track.removedAt)) {
                if (now - track.removedAt > LINGER_TICKS) {
                    it.remove();
                }
                continue;
            }
            // The newest sample goes to the tail, and the loop trims from the head so the 14
            // newest remain, oldest first.
            track.history.addLast(track.entity.m_20182_());
            while (track.history.size() > TRAIL_POINTS) {
                track.history.removeFirst();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        LUO.clear();
        SPEARS.clear();
    }

    // -----------------------------------------------------------------
    //  Render
    // -----------------------------------------------------------------

    static void render(YingJieBrush brush, float partialTick, double now) {
        Vec3 camera = brush.camera();

        for (LuoTrack track : LUO.values()) {
            YingJieProjectile entity = track.entity;
            boolean alive = Double.isNaN(track.removedAt);

            // Cache the newest interpolated head so a removed projectile still
            // draws its trail from the last rendered position.
            if (alive) {
                // These cached values are refreshed only while alive, so after removal they hold
                // the last rendered head.
                track.lastPosition = entity.m_20318_(partialTick);
                Vec3 velocity = entity.m_20184_();
                // Near-zero velocity is not normalised; the previous direction is kept instead.
                if (velocity.m_82556_() > 1.0E-6D) {
                    track.lastDirection = velocity.m_82541_();
                }
                track.lastAge = entity.f_19797_ + partialTick;
            }
            // Culling uses the cached head, so a lingering trail is culled at its last drawn
            // position.
            if (track.lastPosition.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }

            // Oldest first: the recorded tail, then the interpolated head.
            List<Vec3> trail = new ArrayList<>(track.history.size() + 1);
            trail.addAll(track.history);
            if (alive) {
                // A live trail has up to 15 points, the 14 samples plus the interpolated head; a
                // removed one has only the samples.
                trail.add(track.lastPosition);
            }
            // Fade rises linearly after removal: 4.5 ticks after removal it is 0.5, and it stays
            // at 1 from 9 ticks on.
            float fade = alive ? 0.0F
                    : YingJieBrush.clamp01((float) ((now - track.removedAt) / LINGER_TICKS));

            // 落 picks its family by spell style, while spears below use qi style.
            int style = YingJieAppearanceResolver.spellStyle(entity.getAppearanceProfile());
            YingJieFamilies.of(style).luo(brush, new YingJieFrames.Luo(
                    track.lastPosition, track.lastDirection, track.lastAge,
                    entity.isGuided(), trail, entity.m_20148_().getLeastSignificantBits(), fade));
        }

        for (XuanDuSpearEntity spear : SPEARS.values()) {
            Vec3 position = spear.m_20318_(partialTick);
            if (position.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            Vec3 velocity = spear.m_20184_();
            // A nearly still spear takes its direction from its rotation instead; the result is
            // normalised when the frame is built.
            Vec3 direction = velocity.m_82556_() < 1.0E-7D
                    ? Vec3.m_82498_(spear.m_146909_(), spear.m_146908_())
                    : velocity;
            int style = YingJieAppearanceResolver.qiStyle(spear.getAppearanceProfile());
            YingJieFamilies.of(style).spear(brush, new YingJieFrames.Spear(
                    position, direction.m_82541_(), spear.f_19797_ + partialTick,
                    spear.isEmbedded(), spear.getQiColor(), spear.m_20148_().getLeastSignificantBits()));
        }
    }
}
