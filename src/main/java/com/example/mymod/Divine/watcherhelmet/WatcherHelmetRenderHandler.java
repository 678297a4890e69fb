/*
 * Client-side rendering for a local player wearing the Watcher helmet. Invisible living entities
 * are drawn by clearing their invisible flag in the pre-render event and restoring it in the post
 * event. Spectator players reported by the server are drawn as separate client-only player
 * entities. updateSpectatorSnapshots keeps one render state per spectator UUID and drops any UUID
 * missing from the latest list. Each frame after entities, every state is blended over 200 ms
 * toward its newest snapshot and drawn at full brightness. The spectator states are discarded when
 * the helmet comes off or the client level changes.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;
import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class WatcherHelmetRenderHandler {

    /**
     * Marks entities whose invisible flag was cleared in the pre event so the post event can set
     * it back; only the key matters, as every stored value is true.
     */
    private static final Map<UUID, Boolean> originalInvisibility = new HashMap<>();
    /**
     * One render state per spectator UUID, valid only for snapshotLevel.
     */
    private static final Map<UUID, SpectatorRenderState> spectatorRenderers = new HashMap<>();
    /**
     * The client level the current states belong to, compared by identity so a world switch
     * discards entities built for the old level.
     */
    private static ClientLevel snapshotLevel;

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Player localPlayer = Minecraft.m_91087_().f_91074_;
        // Without the helmet, entities render with their own visibility untouched.
        if (localPlayer == null || !isWearingWatcherHelmet(localPlayer)) return;

        LivingEntity entity = event.getEntity();
        UUID id = entity.m_20148_();

        if (entity.m_20145_()) {
            // The entity is marked only once and made visible for this draw; the matching post
            // event makes it invisible again.
            if (!originalInvisibility.containsKey(id)) originalInvisibility.put(id, true);
            entity.m_6842_(false);
        }
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        UUID id = entity.m_20148_();
        // Runs even when the helmet is off, so an entity changed in the pre event is restored;
        // removing the entry lets the next frame start fresh.
        if (originalInvisibility.containsKey(id)) {
            entity.m_6842_(true);
            originalInvisibility.remove(id);
        }
    }

    @SubscribeEvent
    public static void onRenderSpectators(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Player localPlayer = minecraft.f_91074_;
        // Losing the helmet, the player or the level discards all spectator states at once.
        if (localPlayer == null || minecraft.f_91073_ == null || !isWearingWatcherHelmet(localPlayer)) {
            spectatorRenderers.clear();
            snapshotLevel = null;
            return;
        }

        // On a level change this frame draws nothing; old states are dropped and the new level is
        // adopted, to be filled by the next snapshot update.
        if (snapshotLevel != minecraft.f_91073_) {
            spectatorRenderers.clear();
            snapshotLevel = minecraft.f_91073_;
            return;
        }

        // Draw offsets are positions minus the camera position, e.g. a spectator at x 105 with the
        // camera at x 100 is drawn 5 blocks along x.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        boolean rendered = false;
        long now = System.nanoTime();
        for (SpectatorRenderState state : spectatorRenderers.values()) {
            VisibleSpectatorPlayer visibleTarget = state.player();

            state.applyInterpolatedState(now);
            // The push here and the pop in finally keep the shared pose stack balanced even if
            // rendering throws.
            event.getPoseStack().m_85836_();
            try {
                minecraft.m_91290_().m_114384_(
                        visibleTarget,
                        visibleTarget.m_20185_() - camera.f_82479_,
                        visibleTarget.m_20186_() - camera.f_82480_,
                        visibleTarget.m_20189_() - camera.f_82481_,
                        visibleTarget.m_146908_(),
                        event.getPartialTick(),
                        event.getPoseStack(),
                        minecraft.m_91269_().m_110104_(),
                        // Full-bright packed light
                        15728880
                );
            } finally {
                event.getPoseStack().m_85849_();
            }
            rendered = true;
        }
        // Buffered draws are flushed once after the loop, and only when at least one spectator was
        // drawn.
        if (rendered) {
            minecraft.m_91269_().m_110104_().m_109911_();
        }
    }

    public static void updateSpectatorSnapshots(List<WatcherSpectatorSnapshotPacket.SpectatorSnapshot> snapshots) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !isWearingWatcherHelmet(minecraft.f_91074_)) {
            spectatorRenderers.clear();
            snapshotLevel = null;
            return;
        }

        // Unlike the render path, a level change here resets and then continues, so the new level
        // is filled from this packet.
        if (snapshotLevel != minecraft.f_91073_) {
            spectatorRenderers.clear();
            snapshotLevel = minecraft.f_91073_;
        }

        long now = System.nanoTime();
        Set<UUID> received = snapshots.stream()
                .map(WatcherSpectatorSnapshotPacket.SpectatorSnapshot::playerId)
                .collect(Collectors.toSet());
        // Spectators absent from this list are dropped, e.g. a player beyond the server's
        // 128-block range.
        spectatorRenderers.keySet().retainAll(received);

        for (WatcherSpectatorSnapshotPacket.SpectatorSnapshot s : snapshots) {
            // A new UUID gets a fresh entity and state; a known one blends toward the new
            // snapshot.
            spectatorRenderers.compute(s.playerId(), (ignored, existing) -> {
                if (existing == null) {
                    VisibleSpectatorPlayer player = new VisibleSpectatorPlayer(
                            minecraft.f_91073_,
                            new GameProfile(s.playerId(), s.playerName())
                    );
                    return new SpectatorRenderState(player, s, now);
                }

                existing.accept(s, now);
                return existing;
            });
        }
    }

    private static boolean isWearingWatcherHelmet(Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_41720_() == MyMod.WATCHER_HELMET.get();
    }

    /**
     * Overrides m_5833_ to always return false; the sync handler selects targets by that same
     * check, so these entities answer it opposite to the players they copy.
     */
    private static final class VisibleSpectatorPlayer extends RemotePlayer {
        private VisibleSpectatorPlayer(ClientLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_5833_() {
            return false;
        }
    }

    private static final class SpectatorRenderState {
        /**
         * Blend time of 200 ms, the same span as the server's 4-tick send interval at 20 ticks per
         * second.
         */
        private static final long INTERPOLATION_NANOS = 200_000_000L;

        private final VisibleSpectatorPlayer player;
        /**
         * previous and target are the two ends of the current blend, and updateNanos is when the
         * blend toward target began.
         */
        private WatcherSpectatorSnapshotPacket.SpectatorSnapshot previous;
        private WatcherSpectatorSnapshotPacket.SpectatorSnapshot target;
        private long updateNanos;

        private SpectatorRenderState(VisibleSpectatorPlayer player,
                                     WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot,
                                     long now) {
            this.player = player;
            this.previous = snapshot;
            this.target = snapshot;
            // Backdating by the full interval makes progress 1 at once, so a new spectator appears
            // at its snapshot instead of sliding in.
            this.updateNanos = now - INTERPOLATION_NANOS;
            applyEquipment(snapshot);
        }

        private VisibleSpectatorPlayer player() {
            return player;
        }

        private void accept(WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot, long now) {
            // The next blend starts from where the entity is drawn now, not from the old target;
            // e.g. at progress 0.5 between x 0 and 10 it starts at x 5, so there is no jump.
            float progress = interpolationProgress(now);
            previous = interpolateSnapshot(previous, target, progress);
            target = snapshot;
            updateNanos = now;
            applyEquipment(snapshot);
        }

        private void applyInterpolatedState(long now) {
            float progress = interpolationProgress(now);
            WatcherSpectatorSnapshotPacket.SpectatorSnapshot state = interpolateSnapshot(previous, target, progress);

            player.m_6034_(state.x(), state.y(), state.z());
            // The second set of position and rotation fields gets the same values, so any
            // partial-tick blend between the two sets changes nothing and only this class's
            // blending moves the entity.
            player.f_19854_ = state.x();
            player.f_19855_ = state.y();
            player.f_19856_ = state.z();
            player.m_146922_(state.yRot());
            player.f_19859_ = state.yRot();
            player.m_146926_(state.xRot());
            player.f_19860_ = state.xRot();
            player.f_20883_ = state.bodyRot();
            player.f_20884_ = state.bodyRot();
            player.f_20885_ = state.headRot();
            player.f_20886_ = state.headRot();
            player.f_19797_ = state.tickCount();
            player.m_20124_(state.pose());
            player.m_20260_(state.crouching());
            player.m_6842_(false);
        }

        private float interpolationProgress(long now) {
            // Elapsed fraction of 200 ms, clamped to 0 to 1; e.g. 50 ms after an update gives
            // 0.25.
            return Mth.m_14036_((now - updateNanos) / (float) INTERPOLATION_NANOS, 0.0f, 1.0f);
        }

        private void applyEquipment(WatcherSpectatorSnapshotPacket.SpectatorSnapshot snapshot) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Reads stacks by slot ordinal, so the snapshot list must hold one stack per
                // EquipmentSlot in enum order, as the sync handler builds it.
                player.m_8061_(slot, snapshot.equipment().get(slot.ordinal()).m_41777_());
            }
        }

        private static WatcherSpectatorSnapshotPacket.SpectatorSnapshot interpolateSnapshot(
                WatcherSpectatorSnapshotPacket.SpectatorSnapshot from,
                WatcherSpectatorSnapshotPacket.SpectatorSnapshot to,
                float progress
        ) {
            // Positions and angles are blended by progress, with xRot using a different Mth helper
            // from the other three angles; identity, pose, crouching, tick count and equipment
            // come from the target snapshot without blending.
            return new WatcherSpectatorSnapshotPacket.SpectatorSnapshot(
                    to.playerId(),
                    to.playerName(),
                    Mth.m_14139_(progress, from.x(), to.x()),
                    Mth.m_14139_(progress, from.y(), to.y()),
                    Mth.m_14139_(progress, from.z(), to.z()),
                    Mth.m_14189_(progress, from.yRot(), to.yRot()),
                    Mth.m_14179_(progress, from.xRot(), to.xRot()),
                    Mth.m_14189_(progress, from.bodyRot(), to.bodyRot()),
                    Mth.m_14189_(progress, from.headRot(), to.headRot()),
                    to.pose(),
                    to.crouching(),
                    to.tickCount(),
                    to.equipment()
            );
        }
    }
}
