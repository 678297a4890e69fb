/*
 * Draws the client-side effects of the Yukong stride ability: charge spirals, foothold seals,
 * breaking rings, landing and collision bursts, trailing roads, wind streaks and a next-stride aim
 * preview. Server packets (onState, accept) and local predictions (the predictLocal methods) add
 * entries to static collections. onClientTick ages, expires and extends those entries once per
 * tick, and onRenderLevel draws what remains with a YukongBrush at the AFTER_PARTICLES stage.
 * Local predictions record timestamps so that the server's matching packets are skipped instead of
 * being drawn a second time. Every entry point calls ensureLevel first, so a level change wipes
 * all effect state, and logout or a client level unload also clears sound state.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.networking.YukongStatePacket;
import com.example.mymod.networking.YukongVisualPacket;
import com.example.mymod.yukong.YukongAttunements;
import com.example.mymod.yukong.YukongMotionProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongVisualRenderer {
    /**
     * Compared against squared distances, so charges, footholds and bursts more than 96 blocks
     * from the camera are skipped. Roads and wind streaks are not culled by this value.
     */
    private static final double RENDER_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Enforced by trimOwner before each new foothold is added, so a single owner UUID holds at
     * most eight footholds at once.
     */
    private static final int MAX_FOOTHOLDS_PER_OWNER = 8;
    /**
     * Global caps. When a cap is reached, the oldest entry at index 0 is evicted to make room for
     * the new one.
     */
    private static final int MAX_FOOTHOLDS = 64;
    private static final int MAX_BURSTS = 48;
    /**
     * Wind streaks are only added while the list is below this size, and no old streak is evicted
     * to make room.
     */
    private static final int MAX_WIND = 72;
    /**
     * Road timing, in ticks. Points older than ROAD_LIFETIME are pruned. A point keeps full alpha
     * for ROAD_FULL_TICKS and then fades over the remaining 28 ticks. ROAD_TAIL_TICKS is how many
     * more ticks a road keeps recording after its owner stops striding.
     */
    private static final int ROAD_LIFETIME = 40;
    private static final int ROAD_FULL_TICKS = 12;
    private static final int ROAD_TAIL_TICKS = 3;
    /**
     * Window used both for skipping server replays of locally predicted strides and for skipping a
     * server collision after a local one.
     */
    private static final int LOCAL_DEDUP_TICKS = 20;

    /**
     * Keyed by entity id. LinkedHashMap iterates in first-insertion order; put on an existing key
     * replaces the value but keeps its position.
     */
    private static final Map<Integer, Charge> CHARGES = new LinkedHashMap<>();
    /**
     * Footholds and bursts are appended in time order, so index 0 is the oldest entry and the one
     * that the caps evict.
     */
    private static final List<Foothold> FOOTHOLDS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * One trail per entity id. A road is created on that entity's first stride and removed in
     * onClientTick once it is empty and its tail has run out.
     */
    private static final Map<Integer, Road> ROADS = new HashMap<>();
    private static final List<Streak> WIND = new ArrayList<>();
    // Local strides are predicted on the client. These timestamps keep the server's replay
    // from drawing the same event twice.
    private static final Map<Integer, Long> LOCAL_STRIDES = new HashMap<>();
    /**
     * Player position at each predicted stride, keyed by step index. An entry is removed together
     * with its LOCAL_STRIDES entry after 200 ticks, and renderAimPreview reads it.
     */
    private static final Map<Integer, Vec3> LOCAL_ORIGINS = new HashMap<>();
    /**
     * Long.MIN_VALUE means "never happened". recent() checks for it explicitly, so now - at is
     * never computed against the minimum value.
     */
    private static long localLandingAt = Long.MIN_VALUE;
    private static long localCollisionAt = Long.MIN_VALUE;
    /**
     * State of the generator in random(). Only wind spawning advances it, and clearEffects does
     * not reset it.
     */
    private static long windSeed = 383683088206L;

    /**
     * Level that the current effect state belongs to. ensureLevel compares by reference.
     */
    private static ClientLevel activeLevel;

    /**
     * Shared scratch buffers. Each render helper fills them immediately before its stroke call, so
     * their contents are only meaningful until the next helper writes to them. The 640 capacity
     * bounds road segments.
     */
    private static final Vec3[] POINTS = new Vec3[640];
    private static final float[] ALPHAS = new float[POINTS.length];
    private static final double[] TIMES = new double[POINTS.length];
    private static final float[] WIDTHS = new float[POINTS.length];

    private YukongVisualRenderer() {
    }

    /**
     * Applies an ability phase change for any entity. It starts, fades or drops that entity's
     * charge, and it spawns collision and landing bursts with sounds unless the local player
     * already predicted them.
     */
    public static void onState(YukongStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        Entity owner = level.m_6815_(packet.entityId());
        boolean local = minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_();
        switch (packet.phase()) {
            case CHARGING -> {
                // Back-dates the charge start by the elapsed ticks the packet reports. For
                // example, stateStartedAt 500 with 3 elapsed ticks gives 497.
                long startedAt = packet.stateStartedAt() - packet.elapsedTicks();
                Charge existing = CHARGES.get(packet.entityId());
                // Keeps an existing charge's seed, so a repeated CHARGING packet does not change
                // the spiral rotation mid-charge.
                CHARGES.put(packet.entityId(), new Charge(startedAt, packet.durationTicks(), existing == null
                        ? packet.playerId().getLeastSignificantBits()
                        : existing.seed));
            }
            case CANCELLED, REJECTED -> {
                Charge charge = CHARGES.get(packet.entityId());
                if (charge != null) {
                    // endAt only takes effect on its first call. Later cancels keep the original
                    // end time and the 5-tick fade.
                    charge.endAt(now, 5);
                }
            }
            case COLLISION_STOP -> {
                CHARGES.remove(packet.entityId());
                // Remote owners always get the burst. For the local player it is drawn only if
                // predictLocalCollision did not fire in the last 20 ticks. For example, a local
                // hit at tick 100 suppresses a packet arriving at tick 115.
                if (owner != null && (!local || !recent(localCollisionAt, now, LOCAL_DEDUP_TICKS))) {
                    spawnCollision(packet.entityId(), owner.m_20182_(), packet.lockedYaw(), now);
                    YukongSoundController.playImpact(owner);
                }
            }
            case LANDED -> {
                // Uses the 40-tick ROAD_LIFETIME window rather than the 20-tick dedup window, so a
                // local landing predicted up to 39 ticks earlier still suppresses this one.
                if (owner != null && (!local || !recent(localLandingAt, now, ROAD_LIFETIME))) {
                    spawnLanding(packet.entityId(), owner.m_20182_(), now, packet.playerId().getMostSignificantBits());
                    YukongSoundController.playLanding(owner);
                }
            }
            // Any other phase removes the charge at once, with no fade.
            default -> {
                CHARGES.remove(packet.entityId());
            }
        }
    }

    /**
     * Handles a server stride packet. It drops the packet if the local player already predicted
     * that step index within 20 ticks, forwards it to the sound controller, then drops it if a
     * foothold with the same seed is still alive, and otherwise spawns the stride.
     */
    public static void accept(YukongVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) { return; }
        ensureLevel(level);
        long now = level.m_46467_();
        if (minecraft.f_91074_ != null && packet.entityId() == minecraft.f_91074_.m_19879_()) {
            Long predicted = LOCAL_STRIDES.get(packet.stepIndex());
            // Example: a prediction at tick 300 for step 2 suppresses a packet for step 2 received
            // at tick 310, but not one received at tick 320 or later.
            if (predicted != null && Math.abs(now - predicted) < LOCAL_DEDUP_TICKS) { return; }
        }
        YukongSoundController.onStep(packet);
        // Skip strides already displayed. Identity is the deterministic stride seed, not merely the
        // step number.
        for (Foothold existing : FOOTHOLDS) {
            if (existing.seed == packet.seed()) { return; }
        }
        spawnStride(packet.entityId(), packet.playerId(), packet.stepIndex(), new Vec3(packet.x(), packet.y(), packet.z()),
                packet.lockedYaw(), packet.attunementMask(), packet.startedAt(), packet.seed());
    }

    /**
     * Starts a charge at the current tick. The seed comes from the low bits of m_20148_(), and
     * onState keeps that seed if a CHARGING packet later replaces this charge.
     */
    public static void predictLocalCharge(LocalPlayer player, int duration) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        CHARGES.put(player.m_19879_(), new Charge(level.m_46467_(), duration, player.m_20148_().getLeastSignificantBits()));
    }

    public static void predictLocalStride(LocalPlayer player, int stepIndex, float yaw, int mask) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Recorded before spawning, so accept can recognise the server replay of this step and
        // renderAimPreview can use the exact start position.
        LOCAL_STRIDES.put(stepIndex, now);
        LOCAL_ORIGINS.put(stepIndex, player.m_20182_());
        // Mixes the UUID high bits, the current tick and the step index with multiplications and
        // XOR, so strides at different ticks or indices get different seeds. The low 16 bits set
        // the foothold rotation, and higher bit slices vary the splash rays.
        long seed = player.m_20148_().getMostSignificantBits() * 31L
                ^ (now * 0x9E3779B97F4A7C15L)
                ^ (stepIndex * 7146057691288625177L);
        spawnStride(player.m_19879_(), player.m_20148_(), stepIndex, player.m_20182_(), yaw, mask, now, seed);
        YukongSoundController.playLocalStride(player, stepIndex, YukongAttunements.isFinalStride(stepIndex, mask));
    }

    public static void predictLocalLanding(LocalPlayer player) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Predictions within 30 ticks of the previous one are ignored. Otherwise localLandingAt is
        // stamped, which also suppresses the server's LANDED burst in onState.
        if (recent(localLandingAt, now, 30L)) { return; }
        localLandingAt = now;
        YukongEdgeHudRenderer.onLocalLanding(now);
        spawnLanding(player.m_19879_(), player.m_20182_(), now, player.m_20148_().getMostSignificantBits());
        YukongSoundController.playLanding(player);
    }

    public static void predictLocalCollision(LocalPlayer player, float yaw, int stepIndex) {
        ClientLevel level = (ClientLevel) player.m_9236_();
        ensureLevel(level);
        long now = level.m_46467_();
        // Stamped before spawning so that the matching COLLISION_STOP packet is skipped by
        // onState's 20-tick window.
        localCollisionAt = now;
        spawnCollision(player.m_19879_(), player.m_20182_(), yaw, now);
        YukongSoundController.playImpact(player);
    }

    private static void spawnStride(int entityId, UUID ownerId, int stepIndex, Vec3 origin, float yaw, int mask,
                                    long startedAt, long seed) {
        // A stride ends any charge the entity had, without a fade.
        CHARGES.remove(entityId);
        // trimOwner runs before the global cap check, so after both steps the new foothold fits
        // under both the per-owner limit and the global limit.
        trimOwner(ownerId);
        if (FOOTHOLDS.size() >= MAX_FOOTHOLDS) {
            FOOTHOLDS.remove(0);
        }
        Foothold foothold = new Foothold(entityId, ownerId, stepIndex, origin, yaw, mask, startedAt, seed);
        FOOTHOLDS.add(foothold);
        // The ring sits 3.4 ahead of the stride origin along the foothold's forward vector and
        // 1.05 up. It lasts 8 ticks and is heavy (gold and larger) on a final stride.
        addBurst(new Burst(entityId, BurstKind.BREAKING_RING,
                foothold.origin.m_82549_(foothold.forward.m_82490_(3.4)).m_82520_(0.0, 1.05, 0.0), foothold.forward,
                startedAt, 8, foothold.rotation, foothold.finalStride));
        // Creates the road on the first stride and restarts its tail, so onClientTick records this
        // owner's path for at least three more ticks.
        ROADS.computeIfAbsent(entityId, ignored -> new Road()).tail = ROAD_TAIL_TICKS;
        // Make sure the owner's wind sound is running.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            Entity owner = minecraft.f_91073_.m_6815_(entityId);
            if (owner != null) { YukongSoundController.ensureWind(owner); }
        }
    }

    private static void spawnLanding(int entityId, Vec3 feet, long now, long seed) {
        // Maps the low 16 bits of the seed onto a full turn. For example, 0x8000 gives 32768 /
        // 65535 ≈ 0.5, or about 3.14 radians.
        double rotation = ((seed & 0xFFFFL) / 65535.0) * 6.2831855F;
        // The direction is a fixed +Z vector because landing effects lie flat in the XZ plane and
        // do not use a facing.
        addBurst(new Burst(entityId, BurstKind.LANDING, feet.m_82520_(0.0, 0.04, 0.0), new Vec3(0.0, 0.0, 1.0),
                now, 22, rotation, false));
    }

    private static void spawnCollision(int entityId, Vec3 position, float yaw, long now) {
        // The burst is placed half a block ahead along the yaw direction and 1.0 up, with a
        // rotation of yaw × 0.13 so that different headings vary the shard layout.
        Vec3 forward = YukongMotionProfile.forward(yaw);
        addBurst(new Burst(entityId, BurstKind.COLLISION, position.m_82549_(forward.m_82490_(0.5)).m_82520_(0.0, 1.0, 0.0),
                forward, now, 13, yaw * 0.13, false));
    }

    /**
     * True only if an event was stamped and fewer than window ticks have passed. For example,
     * at=100, now=115 and window=20 gives 15 < 20, which is true.
     */
    private static boolean recent(long at, long now, long window) {
        return at != Long.MIN_VALUE && now - at < window;
    }

    private static void addBurst(Burst burst) {
        // Evicts the oldest burst once 48 are alive.
        if (BURSTS.size() >= MAX_BURSTS) {
            BURSTS.remove(0);
        }
        BURSTS.add(burst);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level loaded, all effect and sound state is dropped.
            clearTransientState();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        YukongSoundController.tick(level);
        // A charge goes away when its entity id no longer resolves in the level or when
        // Charge.isExpired says so.
        CHARGES.entrySet().removeIf(chargeEntry -> level.m_6815_(chargeEntry.getKey()) == null
                || chargeEntry.getValue().isExpired(now));
        // Footholds live 46 ticks, or 54 on a final stride. Bursts live for their own lifetime.
        FOOTHOLDS.removeIf(foothold -> now - foothold.startedAt > foothold.lifetime);
        BURSTS.removeIf(burst -> now - burst.startedAt > burst.lifetime);
        WIND.removeIf(streak -> now - streak.born > streak.life);
        // Predicted stride stamps are kept for 200 ticks, well beyond the 20-tick dedup window, so
        // the aim preview can still find the origin. The matching origin is removed in the same
        // pass.
        LOCAL_STRIDES.entrySet().removeIf(strideEntry -> {
            boolean stale = now - strideEntry.getValue() > 200L;
            if (stale) { LOCAL_ORIGINS.remove(strideEntry.getKey()); }
            return stale;
        });

        Iterator<Map.Entry<Integer, Road>> roads = ROADS.entrySet().iterator();
        while (roads.hasNext()) {
            Map.Entry<Integer, Road> entry = roads.next();
            Road road = entry.getValue();
            Entity owner = level.m_6815_(entry.getKey());
            // While the owner is still striding, the tail is refilled each tick. Once striding
            // stops, recording continues for ROAD_TAIL_TICKS more ticks.
            if (owner != null && ClientYukongState.isStriding(entry.getKey())) {
                road.tail = ROAD_TAIL_TICKS;
            }
            // Points are recorded 0.1 above the owner position. An owner that no longer resolves
            // records nothing, so its road only shrinks.
            if (owner != null && road.tail > 0) {
                road.record(owner.m_20182_().m_82520_(0.0, 0.1, 0.0), now);
                road.tail--;
            }
            // Pruning runs even when nothing was recorded, so roads of vanished owners empty out
            // after 40 ticks and are then removed.
            road.prune(now);
            if (road.points.isEmpty() && road.tail <= 0) {
                roads.remove();
            }
        }
        // Wind is spawned after expiry, so new streaks start with a full life.
        spawnWind(minecraft, now);
    }

    private static void spawnWind(Minecraft minecraft, long now) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) { return; }
        // Wind only appears while the local player has an active stride.
        ClientYukongState.LocalStride stride = ClientYukongState.localStride(0f);
        if (stride == null) { return; }
        Vec3 forward = YukongMotionProfile.forward(stride.yaw());
        Vec3 right = YukongBrush.horizontalRight(forward);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 eye = player.m_146892_();
        double surge = YukongMotionProfile.speedFactor(stride.progress());
        // Faster strides spawn more streaks rather than a single larger one.
        int count = surge > 1.05 ? 4 : 3;
        // Stops early once 72 streaks exist, so a tick may add fewer than count streaks.
        for (int index = 0; index < count && WIND.size() < MAX_WIND; index++) {
            // Streak centres lie 7 to 16 blocks ahead of the eye, on an ellipse around the forward
            // axis with a radius of 1.9 to 4.6 (the vertical part scaled by 0.8). Lengths range
            // from 1.2 to 3.1 before the surge.
            double ahead = 7.0 + random() * 9.0;
            double angle = random() * 6.2831855F;
            double radius = 1.9 + random() * 2.7;
            double length = (1.2 + random() * 1.9) * surge;
            Vec3 center = eye.m_82549_(forward.m_82490_(ahead))
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius * 0.8));
            // Each streak is centred on its point and runs along forward. It lives 8 to 11 ticks,
            // with a weight of 0.6 to 1.0.
            WIND.add(new Streak(center.m_82546_(forward.m_82490_(length * 0.5)),
                    center.m_82549_(forward.m_82490_(length * 0.5)), now, 8 + (int) (random() * 4.0),
                    (float) (0.6 + random() * 0.4)));
        }
    }

    private static double random() {
        // A 64-bit linear congruential step. The top 53 bits of the new state are divided by 2^53,
        // which yields a double in [0, 1).
        windSeed = windSeed * 6364136223846793005L + 1442695040888963407L;
        return ((windSeed >>> 11) & ((1L << 53) - 1)) / (double) (1L << 53);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Effects are drawn once per frame, only at the AFTER_PARTICLES stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        ensureLevel(level);
        ClientYukongState.LocalStride localStride = ClientYukongState.localStride(event.getPartialTick());
        // Skips brush setup entirely when there is nothing to draw.
        if (CHARGES.isEmpty() && FOOTHOLDS.isEmpty() && BURSTS.isEmpty() && ROADS.isEmpty() && WIND.isEmpty() && localStride == null) {
            return;
        }
        float partial = event.getPartialTick();
        // now includes the partial tick, so ages and fades advance smoothly between ticks.
        double now = level.m_46467_() + partial;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Entity cameraEntity = minecraft.m_91288_();
        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
        // Every stroke in this frame goes through this brush, and it is closed with finish() at
        // the end.
        YukongBrush brush = YukongBrush.begin(event.getPoseStack().m_85850_().m_252922_(), camera);
        LocalPlayer viewer = minecraft.f_91074_;

        // Road first, effects after, so bright transient marks are drawn over their own road.
        for (Map.Entry<Integer, Road> entry : ROADS.entrySet()) {
            Entity owner = level.m_6815_(entry.getKey());
            if (hidden(owner, viewer)) {
                continue;
            }
            boolean self = firstPerson && owner != null && owner == cameraEntity;
            // The road is only extended to the owner's interpolated position while its tail is
            // active. Otherwise it ends at its last recorded point.
            Vec3 head = owner == null || entry.getValue().tail <= 0
                    ? null
                    : interpolated(owner, partial).m_82520_(0.0, 0.1, 0.0);
            renderRoad(brush, entry.getValue(), head, now, self);
        }
        for (Map.Entry<Integer, Charge> entry : CHARGES.entrySet()) {
            Entity owner = level.m_6815_(entry.getKey());
            if (owner == null || hidden(owner, viewer)) {
                continue;
            }
            Vec3 feet = interpolated(owner, partial);
            // Charges are culled by the owner's interpolated feet rather than a stored point.
            if (feet.m_82557_(camera) > RENDER_DISTANCE_SQR) {
                continue;
            }
            renderCharge(brush, entry.getValue(), feet, now, firstPerson && owner == cameraEntity);
        }
        for (Foothold foothold : FOOTHOLDS) {
            if (foothold.origin.m_82557_(camera) > RENDER_DISTANCE_SQR
                    || hidden(level.m_6815_(foothold.ownerEntityId), viewer)) {
                continue;
            }
            // Foothold age is fractional here, so renderFoothold receives partial-tick ages.
            renderFoothold(brush, foothold, now - foothold.startedAt);
        }
        for (Burst burst : BURSTS) {
            if (burst.center.m_82557_(camera) > RENDER_DISTANCE_SQR
                    || hidden(level.m_6815_(burst.ownerEntityId), viewer)) {
                continue;
            }
            double age = now - burst.startedAt;
            // A burst whose start time lies after now is not drawn yet.
            if (age < 0.0) { continue; }
            switch (burst.kind) {
                case BREAKING_RING -> renderBreakingRing(brush, burst, age);
                case LANDING -> renderLanding(brush, burst, age);
                case COLLISION -> renderCollision(brush, burst, age);
            }
        }
        for (Streak streak : WIND) {
            renderStreak(brush, streak, now);
        }
        // The aim preview is only for the local viewer and uses the render-time stride state.
        if (localStride != null && viewer != null) {
            renderAimPreview(brush, minecraft.f_91074_, localStride, partial, now);
        }
        brush.finish();
    }

    private static void renderCharge(YukongBrush brush, Charge charge, Vec3 feet, double now,
                                     boolean firstPersonSelf) {
        // A charge whose start lies in the future draws nothing.
        double age = now - charge.startedAt;
        if (age < 0.0) {
            return;
        }
        // progress runs from 0 to 1 over the charge duration. Charge.duration is at least 1, so
        // the division is defined.
        double progress = Mth.m_14008_(age / charge.duration, 0.0, 1.0);
        double formed = YukongBrush.smooth(progress);
        // Multiplies the cancel fade by a 2-tick fade-in at the start of the charge.
        double fade = charge.fade(now) * YukongBrush.smooth(age / 2.0);
        if (fade <= 0.004) { return; }
        // Rotation uses the same low-16-bit mapping as landings and footholds.
        double rotation = ((charge.seed & 0xFFFFL) / 65535.0) * 6.2831855F;

        // The spiral comets are skipped for the camera's own entity in first person. The floor
        // seal is still drawn.
        if (!firstPersonSelf) {
            // Six comets spiral inward and down toward the feet as the charge forms.
            for (int spiral = 0; spiral < 6; spiral++) {
                double base = rotation + spiral * 6.2831855F / 6.0;
                // The six spirals start at heights 0.2, 0.65 and 1.1, each used twice, because
                // spiral % 3 cycles.
                double startHeight = 0.2 + spiral % 3 * 0.45;
                // The visible window of each comet slides from [0, 0.22] to [0.54, 1.0] along the
                // path as the charge forms. The tail stays at most 0.46 behind the head.
                double head = 0.22 + 0.78 * formed;
                double tail = Math.max(0.0, head - 0.46);
                int count = 14;
                for (int index = 0; index < count; index++) {
                    // Samples 14 points between tail and head. Along the path the radius shrinks
                    // from 2.3 to 0.42, the angle advances by up to 1.9 radians, and the height
                    // drops toward 0.08.
                    double s = Mth.m_14139_(index / (double) (count - 1), tail, head);
                    double radius = Mth.m_14139_(s, 2.3, 0.42);
                    double angle = base + s * 1.9;
                    double y = Mth.m_14139_(Math.pow(s, 1.4), startHeight, 0.08);
                    POINTS[index] = feet.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                }
                float alpha = (float) fade;
                brush.stroke(POINTS, count, YukongBrush.Taper.COMET, 0.065, 0.30f * alpha,
                        YukongBrush.JADE, 0.020, 0.62f * alpha);
            }
        }

        // The seal grows from radius 0.55 to 0.93 and turns by up to 0.7 radians as the charge
        // forms. Its light colour blends from pale to gold with formation.
        seal(brush, feet.m_82520_(0.0, 0.045, 0.0), 0.55 + 0.38 * formed, rotation + formed * 0.7,
                0.25 + 0.75 * formed, 0.0, (float) ((0.22 + 0.34 * formed) * fade),
                (float) ((0.30 + 0.55 * formed) * fade),
                YukongBrush.PALE.mix(YukongBrush.GOLD, (float) formed));
    }

    private static void renderFoothold(YukongBrush brush, Foothold foothold, double age) {
        // Footholds up to half a tick in the future are drawn at age 0. Anything earlier than that
        // is skipped.
        if (age < -0.5) { return; }
        age = Math.max(0.0, age);
        // Final strides draw every part 28% larger and use gold as the strike colour.
        double scale = foothold.finalStride ? 1.28 : 1.0;
        Vec3 point = foothold.point;
        Vec3 u = new Vec3(1.0, 0.0, 0.0);
        Vec3 v = new Vec3(0.0, 0.0, 1.0);
        YukongBrush.Color strike = foothold.finalStride ? YukongBrush.GOLD : YukongBrush.PALE;

        // Initial contact: a bright ring that shrinks and fades over the first few ticks.
        if (age < 3.5) {
            double t = age / 3.5;
            double radius = Mth.m_14139_(YukongBrush.smooth(t), 0.80, 0.28) * scale;
            // The contact ring shrinks from radius 0.80 to 0.28 over 3.5 ticks while its alpha
            // falls linearly to zero.
            int count = YukongBrush.arc(POINTS, point, u, v, radius, 0,
                    6.2831855F, 28);
            brush.stroke(POINTS, count, YukongBrush.Taper.FLAT, 0.090 * scale,
                    (float) (0.28 * (1.0 - t)), YukongBrush.GOLD, 0.036 * scale,
                    (float) (0.90 * (1.0 - t)));
        }

        // Expanding ripples of three arcs each. The first uses the strike colour, later ones jade;
        // final strides get an extra ripple.
        int ripples = foothold.finalStride ? 3 : 2;
        for (int ripple = 0; ripple < ripples; ripple++) {
            // Ripple n starts 1.8 × n ticks after contact and runs for 12 ticks. For example, at
            // age 5 ripple 0 is at t ≈ 0.42 and ripple 1 is at t = 0.12.
            double t = (age - ripple * 1.8) / 12.0;
            if (t < 0.0 || t > 1.0) { continue; }
            // Each later ripple is 20% smaller. For example, ripple 1 at full expansion has a
            // radius of 3.4 × 0.8 = 2.72 times scale.
            double radius = (0.40 + 3.0 * YukongBrush.easeOut(t)) * scale * (1.0 - 0.2 * ripple);
            float alpha = (float) Math.pow(1.0 - t, 1.5);
            double swirl = foothold.rotation + ripple * 0.7 + t * 0.35;
            YukongBrush.Color light = ripple == 0 ? strike : YukongBrush.JADE;
            for (int arc = 0; arc < 3; arc++) {
                double start = swirl + arc * 6.2831855F / 3.0;
                int count = YukongBrush.arc(POINTS, point, u, v, radius, start, start + 1.801179838180542, 18);
                brush.stroke(POINTS, count, YukongBrush.Taper.BRUSH,
                        0.110 * (1.0 - 0.55 * t) * scale, 0.42f * alpha, light,
                        0.030 * (1.0 - 0.4 * t) * scale, 0.85f * alpha);
            }
        }

        // Splash rays. The deterministic seed varies their length and angle.
        if (age < 9.0) {
            double t = age / 9.0;
            float alpha = (float) Math.pow(1.0 - t, 1.2);
            for (int ray = 0; ray < 10; ray++) {
                // Each ray takes its own 5-bit slice of the seed, bits 5r to 5r+4, and maps the
                // value 0 to 31 onto a jitter in [-0.15, 0.15]. For example, a slice value of 31
                // gives +0.15.
                double jitter = ((foothold.seed >>> (ray * 5) & 31L) / 31.0 - 0.5) * 0.30;
                double angle = foothold.rotation + ray * 6.2831855F / 10.0 + jitter;
                Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                // Rays point outward, tilt backward against forward and sharply downward, so they
                // spray below and behind the foot.
                Vec3 direction = radial.m_82490_(0.85).m_82546_(foothold.forward.m_82490_(0.45))
                        .m_82520_(0.0, -1.0, 0.0).m_82541_();
                double reach = (0.30 + 2.4 * YukongBrush.easeOut(t)) * scale
                        * (0.8 + 0.4 * ((foothold.seed >>> (ray * 3 + 7) & 15L) / 15.0));
                double tail = reach * 0.35 + 0.20;
                int count = 6;
                for (int index = 0; index < count; index++) {
                    double s = index / (double) (count - 1);
                    double distance = Mth.m_14139_(s, tail, reach);
                    // Each ray bows sideways by up to 0.22 at its middle (sin(πs)), giving a
                    // curved splash.
                    POINTS[index] = point.m_82549_(direction.m_82490_(distance))
                            .m_82549_(radial.m_82490_(0.22 * Math.sin(Math.PI * s)));
                }
                brush.stroke(POINTS, count, YukongBrush.Taper.COMET, 0.060 * scale, 0.32f * alpha,
                        YukongBrush.PALE, 0.018 * scale, 0.72f * alpha);
            }
        }

        // The seal starts 22% oversized and settles over about 4 ticks.
        double squash = 1.0 + 0.22 * (1.0 - YukongBrush.smooth(age / 4.0));
        // Dissolve runs during the last 20 ticks of the foothold's life. For a normal 46-tick
        // foothold, it goes from 0 at age 26 to 1 at age 46.
        double dissolve = Mth.m_14008_((age - (foothold.lifetime - 20.0)) / 20.0, 0.0, 1.0);
        seal(brush, point.m_82520_(0.0, 0.01, 0.0), 0.95 * scale * squash,
                foothold.rotation + age * 0.012, YukongBrush.smooth(age / 5.0), dissolve, 0.50f,
                0.80f, strike);
    }

    private static void seal(YukongBrush brush, Vec3 center, double radius, double rotation,
                             double formation, double dissolve, float inkAlpha, float lightAlpha,
                             YukongBrush.Color light) {
        // The ink wash is drawn only while the seal is both formed and not yet dissolved.
        float presence = (float) (formation * (1.0 - YukongBrush.smooth(dissolve)));
        if (presence > 0.01f) {
            // One broad, nearly transparent wash grounds the mark.
            brush.wash(center.m_82492_(0.0, 0.004, 0.0), radius * 1.15, YukongBrush.INK_SOFT,
                    0.20f * inkAlpha * presence, 24);
        }

        // Three interleaved hooks. As the seal dissolves each one lifts and fades in turn.
        int hookPoints = 30;
        for (int hook = 0; hook < 3; hook++) {
            // The hooks lift one after another. At dissolve 0.5 the three hooks have lifts of
            // 0.75, 0.5 and 0.25, and from dissolve 0.5 onward hook 0 is fully lifted.
            double lift = Mth.m_14008_(dissolve * 1.5 - hook * 0.25, 0.0, 1.0);
            float alpha = (float) (1.0 - YukongBrush.smooth(lift));
            if (alpha <= 0.01f) { continue; }
            // A lifted hook sinks by up to 0.22 and widens by up to 30%.
            int count = hook(POINTS, center.m_82520_(0.0, -0.22 * lift, 0.0),
                    rotation + hook * 6.2831855F / 3.0, radius * (1.0 + 0.3 * lift), hookPoints);
            // Formation reveals the hook from its start. For example, formation 0.5 shows 15 of
            // the 30 points, and at least 2 points are always passed so the stroke has a segment.
            int visible = Math.max(2, (int) Math.round(count * Mth.m_14008_(formation, 0.0, 1.0)));
            brush.stroke(POINTS, visible, YukongBrush.Taper.HOOK, 0.085 * radius,
                    inkAlpha * alpha, light, 0.026 * radius, lightAlpha * alpha);
        }

        // The accent arcs fade linearly with dissolve rather than through smooth, so they vanish
        // sooner than the wash.
        float arcAlpha = (float) (formation * (1.0 - dissolve));
        if (arcAlpha > 0.01f) {
            Vec3 u = new Vec3(1.0, 0.0, 0.0);
            Vec3 v = new Vec3(0.0, 0.0, 1.0);
            for (int arc = 0; arc < 3; arc++) {
                double middle = rotation + arc * 6.2831855F / 3.0 + Math.PI / 3.0 + 0.55;
                int count = YukongBrush.arc(POINTS, center, u, v, radius * (1.05 + 0.2 * dissolve),
                        middle - 0.36, middle + 0.36, 8);
                brush.stroke(POINTS, count, YukongBrush.Taper.BRUSH, 0.030 * radius,
                        inkAlpha * 0.35f * arcAlpha, light, 0.012 * radius, lightAlpha * 0.55f * arcAlpha);
            }
        }
    }

    /**
     * Writes exactly points vertices into out: a spiral arm leaving the centre, then a curl that
     * winds around a point near the arm's end. All vertices stay at the centre's height. out must
     * hold at least points entries.
     */
    private static int hook(Vec3[] out, Vec3 center, double theta, double radius, int points) {
        // With 30 points, armPoints is 16, so the arm fills indices 0 to 16 (17 vertices) and the
        // curl fills the remaining 13.
        int armPoints = (int) (points * 0.55);
        for (int index = 0; index <= armPoints; index++) {
            double u = index / (double) armPoints;
            double r = radius * (0.20 + 0.64 * YukongBrush.smooth(u));
            double a = theta + 1.75 * u;
            out[index] = center.m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r);
        }
        // The curl starts from the arm's last vertex, taken relative to a centre 0.3 radians
        // further round at 0.56 of the radius, so the two parts join smoothly.
        Vec3 armEnd = out[armPoints];
        double curlAngle = theta + 1.75 + 0.30;
        Vec3 curlCenter = center.m_82520_(Math.cos(curlAngle) * radius * 0.56, 0.0,
                Math.sin(curlAngle) * radius * 0.56);
        double vx = armEnd.f_82479_ - curlCenter.f_82479_;
        double vz = armEnd.f_82481_ - curlCenter.f_82481_;
        int curlPoints = points - armPoints - 1;
        for (int index = 1; index <= curlPoints; index++) {
            double u = index / (double) curlPoints;
            double phi = 4.2 * u;
            double shrink = 1.0 - 0.70 * u;
            // Rotates the arm-end offset by up to 4.2 radians about the curl centre while
            // shrinking it to 30%, which winds the stroke inward.
            double x = vx * Math.cos(phi) - vz * Math.sin(phi);
            double z = vz * Math.cos(phi) + vx * Math.sin(phi);
            out[armPoints + index] = new Vec3(curlCenter.f_82479_ + x * shrink, center.f_82480_, curlCenter.f_82481_ + z * shrink);
        }
        return points;
    }

    /**
     * Draws a vertical ring across the stride direction: five broken wedges plus twelve short tick
     * marks that drift back against the direction as the ring ages.
     */
    private static void renderBreakingRing(YukongBrush brush, Burst burst, double age) {
        double t = age / burst.lifetime;
        if (t > 1.0) { return; }
        double scale = burst.heavy ? 1.22 : 1.0;
        // Alpha ramps in over the first 0.8 ticks and then decays with (1 - t)^1.3.
        float alpha = (float) (Math.min(1.0, age / 0.8) * Math.pow(1.0 - t, 1.3));
        double radius = (1.0 + 1.8 * YukongBrush.easeOut(t)) * scale;
        // u is horizontal and v is vertical, so the ring stands upright, facing along the burst
        // direction.
        Vec3 u = YukongBrush.horizontalRight(burst.direction);
        Vec3 v = new Vec3(0.0, 1.0, 0.0);
        YukongBrush.Color light = burst.heavy ? YukongBrush.GOLD : YukongBrush.PALE;
        // Segmented stroke wedges make the swung air appear broken and directed.
        for (int arc = 0; arc < 5; arc++) {
            double start = burst.rotation + arc * 6.2831855F / 5.0 + t * 0.4;
            int count = YukongBrush.arc(POINTS, burst.center, u, v, radius, start, start + 0.9047787094116211, 12);
            brush.stroke(POINTS, count, YukongBrush.Taper.BRUSH, 0.080 * scale * (1.0 - 0.5 * t),
                    0.34f * alpha, light, 0.026 * scale, 0.75f * alpha);
        }
        for (int tick = 0; tick < 12; tick++) {
            double angle = burst.rotation + tick * 6.2831855F / 12.0 + 0.13;
            Vec3 radial = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
            double inner = radius * 1.10;
            double outer = inner + 0.10 + 0.55 * (1.0 - t);
            POINTS[0] = burst.center.m_82549_(radial.m_82490_(inner));
            // The middle and outer points are pulled back by 0.15t and 0.30t, so each tick mark
            // bends backward as the ring expands.
            POINTS[1] = burst.center.m_82549_(radial.m_82490_((inner + outer) * 0.5))
                    .m_82546_(burst.direction.m_82490_(0.15 * t));
            POINTS[2] = burst.center.m_82549_(radial.m_82490_(outer)).m_82546_(burst.direction.m_82490_(0.30 * t));
            brush.stroke(POINTS, 3, YukongBrush.Taper.BRUSH, 0.030, 0.18f * alpha,
                    YukongBrush.PALE, 0.012, 0.50f * alpha);
        }
    }

    /**
     * Draws two staggered ground ripples, a dissolving gold seal and seven small rolling curls
     * spreading outward.
     */
    private static void renderLanding(YukongBrush brush, Burst burst, double age) {
        double t = age / burst.lifetime;
        if (t > 1.0) { return; }
        Vec3 u = new Vec3(1.0, 0.0, 0.0);
        Vec3 v = new Vec3(0.0, 0.0, 1.0);
        for (int ripple = 0; ripple < 2; ripple++) {
            // The second ripple starts 2.5 ticks later. Each ripple spans 14 ticks, inside the
            // 22-tick burst life.
            double local = (age - ripple * 2.5) / 14.0;
            if (local < 0.0 || local > 1.0) { continue; }
            double radius = (0.50 + 2.6 * YukongBrush.easeOut(local)) * (1.0 - 0.25 * ripple);
            float alpha = (float) Math.pow(1.0 - local, 1.5);
            for (int arc = 0; arc < 3; arc++) {
                double start = burst.rotation + ripple * 0.9 + arc * 6.2831855F / 3.0;
                int count = YukongBrush.arc(POINTS, burst.center, u, v, radius, start, start + 1.759291934967041, 18);
                brush.stroke(POINTS, count, YukongBrush.Taper.BRUSH, 0.100 * (1.0 - 0.5 * local),
                        0.40f * alpha, ripple == 0 ? YukongBrush.PALE : YukongBrush.JADE, 0.030,
                        0.75f * alpha);
            }
        }
        double settle = 1.0 + 0.30 * (1.0 - YukongBrush.smooth(age / 3.0));
        // The seal starts fully formed and 30% oversized. Its dissolve follows smooth(1.1t), so it
        // finishes shortly before the burst ends.
        seal(brush, burst.center, 0.85 * settle, burst.rotation, 1.0, YukongBrush.smooth(t * 1.1),
                0.45f, 0.70f, YukongBrush.GOLD);
        // Short rolled-wave caps curl outward around the landing point.
        for (int puff = 0; puff < 7; puff++) {
            double angle = burst.rotation + puff * 6.2831855F / 7.0 + 0.2;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            Vec3 at = burst.center.m_82549_(radial.m_82490_(0.45 + 1.9 * YukongBrush.easeOut(t)))
                    .m_82520_(0.0, 0.06 + 0.25 * t, 0.0);
            double curl = 0.20 + 0.15 * t;
            // Each curl is an arc in the vertical plane spanned by its radial direction and up,
            // centred on a point that moves outward and rises as t grows.
            int count = YukongBrush.arc(POINTS, at, radial, new Vec3(0.0, 1.0, 0.0), curl, Math.PI,
                    7.225663103256523, 8);
            float alpha = (float) (1.0 - t);
            brush.stroke(POINTS, count, YukongBrush.Taper.HOOK, 0.050, 0.35f * alpha,
                    YukongBrush.JADE, 0.015, 0.40f * alpha);
        }
    }

    /**
     * Draws seven short arcs that alternate spin direction, plus nine crack rays during the first
     * half of the burst. All of these lie in the vertical plane across the burst direction.
     */
    private static void renderCollision(YukongBrush brush, Burst burst, double age) {
        double t = age / burst.lifetime;
        if (t > 1.0) { return; }
        Vec3 u = YukongBrush.horizontalRight(burst.direction);
        Vec3 v = new Vec3(0.0, 1.0, 0.0);
        float alpha = (float) Math.pow(1.0 - t, 1.2);
        // The shard centre slides back by up to 0.9 along the direction while the radius grows
        // from 0.45 to 1.95.
        Vec3 center = burst.center.m_82546_(burst.direction.m_82490_(0.9 * YukongBrush.easeOut(t)));
        double radius = 0.45 + 1.5 * YukongBrush.easeOut(t);
        // Alternating offset arcs read as a small structural displacement rather than an impact star.
        for (int shard = 0; shard < 7; shard++) {
            double spin = (shard % 2 == 0 ? 1.0 : -1.0) * 0.8 * t;
            double start = burst.rotation + shard * 6.2831855F / 7.0 + spin;
            // shard % 3 gives radius factors of 0.9, 1.0 and 1.1, so neighbouring shards sit at
            // staggered radii.
            int count = YukongBrush.arc(POINTS, center, u, v, radius * (0.9 + 0.2 * (shard % 3) / 2.0),
                    start, start + 0.5, 6);
            brush.stroke(POINTS, count, YukongBrush.Taper.BRUSH, 0.070, 0.40f * alpha,
                    YukongBrush.PALE, 0.022, 0.80f * alpha);
        }
        // The cracks grow and fade over t in [0, 0.5]. At t = 0.25 they reach half of their 1.2
        // extent, eased, with half alpha.
        if (t < 0.5) {
            double crack = YukongBrush.easeOut(t * 2.0);
            float crackAlpha = (float) (1.0 - t * 2.0);
            for (int ray = 0; ray < 9; ray++) {
                double angle = burst.rotation * 1.7 + ray * 6.2831855F / 9.0;
                Vec3 radial = u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
                POINTS[0] = burst.center.m_82549_(radial.m_82490_(0.20));
                POINTS[1] = burst.center.m_82549_(radial.m_82490_(0.20 + 0.60 * crack));
                POINTS[2] = burst.center.m_82549_(radial.m_82490_(0.20 + 1.20 * crack));
                brush.stroke(POINTS, 3, YukongBrush.Taper.COMET, 0.035, 0.25f * crackAlpha,
                        YukongBrush.GOLD, 0.014, 0.85f * crackAlpha);
            }
        }
    }

    /**
     * Splits the road into separately drawn segments wherever a point is marked breakBefore, with
     * the live head appended as a final point at time now.
     */
    private static void renderRoad(YukongBrush brush, Road road, Vec3 head, double now,
                                   boolean firstPersonSelf) {
        if (road.points.isEmpty()) { return; }
        Vec3 camera = brush.camera();
        // Works on a copy, so appending the head never changes the stored road.
        List<RoadPoint> points = new ArrayList<>(road.points);
        if (head != null) {
            points.add(new RoadPoint(head, now, false));
        }
        int start = 0;
        // Example: with points A, B, C (marked breakBefore) and D, this draws [A, B] and then [C,
        // D]. Segments shorter than two points are dropped by renderRoadSegment.
        for (int index = 1; index <= points.size(); index++) {
            if (index == points.size() || points.get(index).breakBefore) {
                renderRoadSegment(brush, points, start, index, now, firstPersonSelf, camera);
                start = index;
            }
        }
    }

    private static void renderRoadSegment(YukongBrush brush, List<RoadPoint> points, int from, int to,
                                          double now, boolean firstPersonSelf, Vec3 camera) {
        // Resamples the segment with a Catmull-Rom spline, fades each sample by age, by distance
        // from the head and, in first person, by distance from the camera, then draws a pale
        // stroke and a gold wave riding along it.
        if (to - from < 2) { return; }
        int count = 0;
        int subdivisions = 3;
        // Each span adds 3 samples and the final point adds 1, so n points give 3(n - 1) + 1
        // samples. For example, 4 points give 10. The guard keeps count at 639 or below, so the
        // final write stays inside the 640-slot buffers.
        for (int index = from; index < to - 1 && count < POINTS.length - 3; index++) {
            // The end control points are clamped to the segment, so the first and last spans reuse
            // their endpoint instead of reading across a break.
            Vec3 p0 = points.get(Math.max(from, index - 1)).position;
            Vec3 p1 = points.get(index).position;
            Vec3 p2 = points.get(index + 1).position;
            Vec3 p3 = points.get(Math.min(to - 1, index + 2)).position;
            double t1 = points.get(index).time;
            double t2 = points.get(index + 1).time;
            for (int sub = 0; sub < subdivisions; sub++) {
                double s = sub / (double) subdivisions;
                POINTS[count] = catmullRom(p0, p1, p2, p3, s);
                TIMES[count] = Mth.m_14139_(s, t1, t2);
                count++;
            }
        }
        // The loop emits span starts only, so the segment's last point is added explicitly.
        POINTS[count] = points.get(to - 1).position;
        TIMES[count] = points.get(to - 1).time;
        count++;

        double fromHead = 0.0;
        // Walks backward from the newest sample so fromHead accumulates distance measured from the
        // head.
        for (int index = count - 1; index >= 0; index--) {
            if (index < count - 1) {
                fromHead += POINTS[index].m_82554_(POINTS[index + 1]);
            }
            double age = now - TIMES[index];
            // Example: a sample 26 ticks old gives (26 - 12) / 28 = 0.5, so alpha is 1 -
            // smooth(0.5). Samples younger than 12 ticks keep alpha 1.
            double alpha = age < ROAD_FULL_TICKS ? 1.0 : 1.0 - YukongBrush.smooth((age - ROAD_FULL_TICKS) / (ROAD_LIFETIME - ROAD_FULL_TICKS));
            // Fades in the road over its first 1.4 blocks behind the head, so the trail does not
            // start abruptly at the owner's feet.
            alpha *= YukongBrush.smooth(fromHead / 1.4);
            if (firstPersonSelf) {
                // For the camera's own entity in first person, samples near the camera are faded
                // by smooth((distance - 1.6) / 1.5).
                alpha *= YukongBrush.smooth((POINTS[index].m_82554_(camera) - 1.6) / 1.5);
            }
            ALPHAS[index] = (float) Math.max(0.0, alpha);
            // Width scales from 0.55 up to 1.0 and saturates once alpha reaches about 0.71. For
            // example, alpha 0.5 gives 0.55 + 0.45 × 0.7 = 0.865.
            WIDTHS[index] = (float) (0.55 + 0.45 * Math.min(1.0, alpha * 1.4));
        }
        brush.stroke(POINTS, ALPHAS, WIDTHS, count, 0.090, 0.40f, YukongBrush.PALE, 0.026, 0.70f);
        double travelled = 0.0;
        Vec3[] silk = new Vec3[count];
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                travelled += POINTS[index].m_82554_(POINTS[index - 1]);
            }
            // Central-difference tangent, clamped at both ends of the sample run.
            Vec3 tangent = POINTS[Math.min(count - 1, index + 1)].m_82546_(POINTS[Math.max(0, index - 1)]);
            Vec3 flat = new Vec3(tangent.f_82479_, 0.0, tangent.f_82481_);
            // A near-vertical tangent has no usable horizontal direction, so +X is used as the
            // side axis instead.
            Vec3 side = flat.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : YukongBrush.horizontalRight(flat.m_82541_());
            // The phase advances with distance travelled, so the wave shape stays fixed to the
            // ground rather than to time. One full cycle covers about 15 blocks.
            double phase = travelled * 0.42;
            silk[index] = POINTS[index]
                    .m_82549_(side.m_82490_(0.20 * Math.sin(phase)))
                    .m_82520_(0.0, 0.14 * Math.cos(phase), 0.0);
        }
        // Reuses the road's alphas and widths, so the wave fades exactly with the stroke beneath
        // it.
        brush.stroke(silk, ALPHAS, WIDTHS, count, 0.0, 0.0f, YukongBrush.GOLD, 0.012, 0.45f);
    }

    /**
     * Uniform Catmull-Rom interpolation between p1 and p2. At t = 0 the weights are (0, 1, 0, 0)
     * and the result is p1, and at t = 1 they are (0, 0, 1, 0) and the result is p2.
     */
    private static Vec3 catmullRom(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return p0.m_82490_(-0.5 * t3 + t2 - 0.5 * t)
                .m_82549_(p1.m_82490_(1.5 * t3 - 2.5 * t2 + 1.0))
                .m_82549_(p2.m_82490_(-1.5 * t3 + 2.0 * t2 + 0.5 * t))
                .m_82549_(p3.m_82490_(0.5 * t3 - 0.5 * t2));
    }

    private static void renderStreak(YukongBrush brush, Streak streak, double now) {
        double age = now - streak.born;
        if (age < 0.0 || age > streak.life) { return; }
        // Alpha follows sin(π × age / life), rising from 0 to its peak at half life and back to 0,
        // scaled by the streak's weight.
        float alpha = (float) (Math.sin(Math.PI * age / streak.life) * streak.weight);
        for (int index = 0; index < 4; index++) {
            // Four points at fractions 0, 1/3, 2/3 and 1 between from and to.
            POINTS[index] = streak.from.m_165921_(streak.to, index / 3.0);
        }
        brush.stroke(POINTS, 4, YukongBrush.Taper.BRUSH, 0.032, 0.20f * alpha,
                YukongBrush.PALE, 0.011, 0.60f * alpha);
    }

    /**
     * For the local player, marks where the next stride will start: a gold foot ring at the
     * predicted landing plus three chevrons along the current look direction.
     */
    private static void renderAimPreview(YukongBrush brush, LocalPlayer player,
                                         ClientYukongState.LocalStride stride, float partial,
                                         double now) {
        if (!stride.nextFollows()) { return; }
        // The preview shows only the immediate next movement, during the last six ticks of the stride.
        double remaining = stride.duration() - stride.tick();
        if (remaining > 6.0) {
            return;
        }
        float fade = (float) YukongBrush.smooth(1.0 - remaining / 6.0);
        Long predictedAt = LOCAL_STRIDES.get(stride.index());
        // The recorded prediction origin is used only if this stride was predicted locally no more
        // than duration + 2 ticks ago. The whole displacement is then added from tick 0. Otherwise
        // the remaining displacement is added from the interpolated position, starting at the
        // rounded-up current tick.
        Vec3 origin = predictedAt != null && now - predictedAt <= stride.duration() + 2
                ? LOCAL_ORIGINS.get(stride.index())
                : null;
        Vec3 landing = origin != null
                ? origin.m_82549_(YukongMotionProfile.remainingDisplacement(
                stride.index(), 0, stride.yaw(), stride.mask()))
                : interpolated(player, partial).m_82549_(YukongMotionProfile.remainingDisplacement(
                stride.index(), (int) Math.ceil(stride.tick()), stride.yaw(), stride.mask()));
        landing = landing.m_82520_(0.0, 0.05, 0.0);
        Vec3 next = YukongMotionProfile.forward(player.m_5675_(partial));
        Vec3 side = YukongBrush.horizontalRight(next);
        boolean nextLeft = YukongAttunements.isLeftStride(stride.index() + 1);
        // The ring is offset 0.36 sideways, to the left of the look direction when the next stride
        // index is a left stride, matching the foothold offset in Foothold.
        Vec3 foot = landing.m_82549_(side.m_82490_((nextLeft ? -1.0 : 1.0) * 0.36));
        int count = YukongBrush.arc(POINTS, foot, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
                0.55, 0.0, 6.2831855F, 24);
        brush.stroke(POINTS, count, YukongBrush.Taper.FLAT, 0.060, 0.28f * fade, YukongBrush.GOLD, 0.020,
                0.55f * fade);
        // Three slowly drifting chevrons point in the look direction from the landing spot.
        double drift = (now * 0.09) % 1.1;
        for (int chevron = 0; chevron < 3; chevron++) {
            double distance = 1.3 + chevron * 1.1 + drift;
            // Later chevrons are dimmer, and each one fades out as its distance nears 4.6. For
            // example, drift 1.0 puts the third chevron at 4.5, scaled by smooth(0.125).
            float alpha = fade * (float) (1.0 - chevron * 0.28)
                    * (float) YukongBrush.smooth((4.6 - distance) / 0.8);
            if (alpha <= 0.01f) { continue; }
            Vec3 apex = landing.m_82549_(next.m_82490_(distance));
            POINTS[0] = apex.m_82546_(next.m_82490_(0.42)).m_82549_(side.m_82490_(0.42));
            POINTS[1] = apex;
            POINTS[2] = apex.m_82546_(next.m_82490_(0.42)).m_82546_(side.m_82490_(0.42));
            brush.stroke(POINTS, 3, YukongBrush.Taper.FLAT, 0.055, 0.26f * alpha, YukongBrush.PALE, 0.018,
                    0.60f * alpha);
        }
    }

    /**
     * Effects are hidden only for an owner other than the viewer for which m_20177_(viewer) is
     * true. A null owner or a null viewer never hides anything.
     */
    private static boolean hidden(Entity owner, LocalPlayer viewer) {
        return owner != null && viewer != null && owner != viewer && owner.m_20177_(viewer);
    }

    /**
     * Blends f_19854_, f_19855_ and f_19856_ toward m_20185_(), m_20186_() and m_20189_() by
     * partialTick.
     */
    private static Vec3 interpolated(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * Removes the owner's oldest footholds so that one more fits under the cap. For example, 8
     * existing footholds give an overflow of 1, so the oldest is removed. With 3 existing,
     * overflow is -4 and nothing is removed.
     */
    private static void trimOwner(UUID ownerId) {
        int count = 0;
        for (Foothold foothold : FOOTHOLDS) {
            if (foothold.ownerId.equals(ownerId)) {
                count++;
            }
        }
        int overflow = count - MAX_FOOTHOLDS_PER_OWNER + 1;
        Iterator<Foothold> iterator = FOOTHOLDS.iterator();
        while (overflow > 0 && iterator.hasNext()) {
            if (iterator.next().ownerId.equals(ownerId)) {
                iterator.remove();
                overflow--;
            }
        }
    }

    /**
     * Effect state belongs to one level. Seeing a different level instance drops every effect and
     * prediction stamp before the new level is used.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) {
            return;
        }
        clearEffects();
        activeLevel = level;
    }

    private static void clearEffects() {
        CHARGES.clear();
        FOOTHOLDS.clear();
        BURSTS.clear();
        ROADS.clear();
        WIND.clear();
        LOCAL_STRIDES.clear();
        LOCAL_ORIGINS.clear();
        localLandingAt = Long.MIN_VALUE;
        localCollisionAt = Long.MIN_VALUE;
    }

    /**
     * Also forgets the active level and clears sound state, so the next level seen starts fresh.
     */
    public static void clearTransientState() {
        clearEffects();
        activeLevel = null;
        YukongSoundController.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearTransientState();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only unloads where the event level's m_5776_() is true clear the state.
        if (event.getLevel().m_5776_()) {
            clearTransientState();
        }
    }

    /**
     * A forming charge. It stays at full fade until endAt is called, then fades over fadeTicks,
     * and it expires either by timeout or once its fade is over.
     */
    private static final class Charge {
        private final long startedAt;
        private final int duration;
        private final long seed;
        private double endsAt = Double.POSITIVE_INFINITY;
        private int fadeTicks = 1;

        private Charge(long startedAt, int duration, long seed) {
            this.startedAt = startedAt;
            // Clamped to at least 1, so the progress division in renderCharge never divides by
            // zero.
            this.duration = Math.max(1, duration);
            this.seed = seed;
        }

        /**
         * Only the first call sets the end time, so repeated cancellations cannot restart or
         * extend the fade.
         */
        private void endAt(long now, int fade) {
            if (!Double.isInfinite(endsAt)) { return; }
            endsAt = now;
            fadeTicks = fade;
        }

        /**
         * Returns 1 until ended, then 1 - smooth(elapsed / fadeTicks). For example, ended at 130
         * with 5 fade ticks gives 1 - smooth(0.5) at now = 132.5.
         */
        private double fade(double now) {
            return Double.isInfinite(endsAt)
                    ? 1.0
                    : 1.0 - YukongBrush.smooth((now - endsAt) / fadeTicks);
        }

        private boolean isExpired(long now) {
            // Example: started at 100 with duration 20, the charge expires after tick 160 even
            // without an end. If endAt(130, 5) was called, it expires after tick 135.
            return now - startedAt > duration + 40L || now > endsAt + fadeTicks;
        }
    }

    /**
     * One stride's footprint, with every derived value fixed at creation.
     */
    private static final class Foothold {
        private final int ownerEntityId;
        private final UUID ownerId;
        private final Vec3 origin;
        private final Vec3 point;
        private final Vec3 forward;
        private final long startedAt;
        private final long seed;
        private final double rotation;
        private final boolean finalStride;
        private final int lifetime;

        private Foothold(int ownerEntityId, UUID ownerId, int stepIndex, Vec3 origin, float yaw, int mask,
                         long startedAt, long seed) {
            this.ownerEntityId = ownerEntityId;
            this.ownerId = ownerId;
            this.origin = origin;
            this.forward = YukongMotionProfile.forward(yaw);
            this.startedAt = startedAt;
            this.seed = seed;
            // Rotation uses the same low-16-bit mapping as charges and landings, so equal seeds
            // give identical orientation.
            this.rotation = ((seed & 0xFFFFL) / 65535.0) * 6.2831855F;
            this.finalStride = YukongAttunements.isFinalStride(stepIndex, mask);
            // Final strides live 54 ticks instead of 46. The seal's 20-tick dissolve therefore
            // starts at age 34 instead of 26.
            this.lifetime = finalStride ? 54 : 46;
            double side = YukongAttunements.isLeftStride(stepIndex) ? -1.0 : 1.0;
            Vec3 right = YukongBrush.horizontalRight(forward);
            // The mark sits 0.36 to the right of the stride origin, or to the left on a left
            // stride, and 0.02 above it.
            this.point = origin.m_82549_(right.m_82490_(side * 0.36)).m_82520_(0.0, 0.02, 0.0);
        }
    }

    private enum BurstKind {
        BREAKING_RING,
        LANDING,
        COLLISION
    }

    private record Burst(int ownerEntityId, BurstKind kind, Vec3 center, Vec3 direction, long startedAt, int lifetime,
                         double rotation, boolean heavy) {
    }

    private record Streak(Vec3 from, Vec3 to, long born, int life, float weight) {
    }

    /**
     * breakBefore marks a discontinuity, so renderRoad starts a new segment at this point instead
     * of joining it to the previous one.
     */
    private record RoadPoint(Vec3 position, double time, boolean breakBefore) {
    }

    /**
     * Recorded path of one owner, oldest point first. tail counts the remaining ticks of recording
     * after striding ends.
     */
    private static final class Road {
        private final ArrayDeque<RoadPoint> points = new ArrayDeque<>();
        private int tail;

        private void record(Vec3 position, long now) {
            RoadPoint last = points.peekLast();
            // A move of more than 6 blocks (squared distance over 36) is kept but flagged as a
            // break. A move of under 0.01 blocks without a break is ignored as a duplicate.
            boolean jump = last != null && last.position.m_82557_(position) > 36.0;
            if (last != null && !jump && last.position.m_82557_(position) < 1.0e-4) {
                return;
            }
            points.addLast(new RoadPoint(position, now, jump));
            // Caps the road at 180 points by dropping the oldest, which also keeps segment
            // resampling within the 640-slot scratch buffers.
            while (points.size() > 180) {
                points.removeFirst();
            }
        }

        private void prune(long now) {
            // Points are time-ordered, so pruning from the front stops at the first point that is
            // still young enough.
            while (!points.isEmpty() && now - points.peekFirst().time > ROAD_LIFETIME) {
                points.removeFirst();
            }
        }
    }
}
