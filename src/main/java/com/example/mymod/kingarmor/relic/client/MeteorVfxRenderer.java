/*
 * Draws client-side effects for a spear throw followed by a leap and a diving ground slam, driven
 * by MeteorVfxPacket phases. handle() records each phase into three static collections: spears
 * keyed by cast id, wakes keyed by horse id, and a bounded list of bursts. tick() ages and prunes
 * that state, samples a trail behind each horse, emits step beats to MeteorImpactEmitter, and
 * spawns smoke and ember particles. render() draws solid spear geometry, then camera-facing glow
 * ribbons, rings and queued flames at the AFTER_WEATHER stage. Every entry point calls ensureWorld
 * first, so all state is dropped when the client level changes; held() and the age queries let an
 * in-hand renderer reuse the same spear and timing.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.kingarmor.boss.client.KingStompFx;
import com.example.mymod.networking.MeteorVfxPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorVfxRenderer {
    /**
     * Most spears kept at once; trim evicts in insertion order, so the oldest cast goes first.
     */
    private static final int MAX_CASTS = 32;
    /**
     * Upper bound on BURSTS; addBurst drops the oldest entry once it is exceeded.
     */
    private static final int MAX_BURSTS = 64;
    /**
     * Most trail samples per wake; tick also drops samples older than 12 units of now, whichever
     * limit bites first.
     */
    private static final int MAX_TRAIL = 22;
    /**
     * A squared distance of 160 blocks, compared with squared distances so render needs no square
     * root when culling spears, bursts and trails.
     */
    private static final double VIEW_RANGE_SQR = 160D * 160D;
    /**
     * Distance from the tip to the end of the shaft, where spear() starts the butt cap.
     */
    private static final double SPEAR_LENGTH = 4.4D;
    /**
     * Brightness factors for the eight faces segment() draws around the shaft, indexed by face
     * number 0 to 7.
     */
    private static final double[] FACE_SHADE = {0.88D, 0.54D, 0.48D, 0.76D, 0.62D, 0.38D, 0.52D, 1.12D};

    /**
     * Keyed by packet id; insertion order lets trim remove the oldest. Re-putting an existing key
     * keeps its original position.
     */
    private static final Map<UUID, Spear> SPEARS = new LinkedHashMap<>();
    /**
     * Keyed by the horse id carried in packets; isHolding and the age queries find a wake only
     * when the rider's m_20202_ entity has that same id.
     */
    private static final Map<Integer, Wake> WAKES = new LinkedHashMap<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * The level the stored state belongs to, compared by reference in ensureWorld.
     */
    private static ClientLevel world;

    /**
     * Returns false when the rider's m_20202_ entity is null or the rider fails m_6084_; otherwise
     * true only if a wake exists for that entity's id and its holding flag is set.
     */
    public static boolean isHolding(LivingEntity rider) {
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (rider.m_20202_() == null || !rider.m_6084_()) return false;
        Wake w = WAKES.get(rider.m_20202_().m_19879_());
        return w != null && w.holding;
    }

    /**
     * Age since PRE_THROW, including the partial tick, inside a window of [0, 16); -1 outside it
     * or without a wake. Example: preThrowAt 100, level time 110, partial 0.5 gives 10.5; at time
     * 116 it gives -1.
     */
    public static float preThrowAge(LivingEntity rider, float partial) {
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (world == null || rider.m_20202_() == null) return -1;
        Wake w = WAKES.get(rider.m_20202_().m_19879_());
        if (w == null || w.preThrowAt < 0) return -1;
        float age = (float) (world.m_46467_() + partial - w.preThrowAt);
        return age >= 0 && age < 16F ? age : -1;
    }

    /**
     * Same as preThrowAge but measured from LAUNCH with a window of [0, 10).
     */
    public static float releaseAge(LivingEntity rider, float partial) {
        ensureWorld(Minecraft.m_91087_().f_91073_);
        if (world == null || rider.m_20202_() == null) return -1;
        Wake w = WAKES.get(rider.m_20202_().m_19879_());
        if (w == null || w.releaseAt < 0) return -1;
        float age = (float) (world.m_46467_() + partial - w.releaseAt);
        return age >= 0 && age < 10F ? age : -1;
    }

    /** 0 when no throw is being prepared, otherwise easing from 0.22 up to 1 over the wind-up. */
    public static float preThrowFocus(LivingEntity rider, float partial) {
        // LAUNCH clears holding, so focus falls to 0 at release even while the pre-throw age
        // window is still open.
        if (!isHolding(rider)) return 0F;
        float age = preThrowAge(rider, partial);
        if (age < 0F) return 0F;
        return 0.22F + 0.78F * (float) MeteorVfxMotion.smoothProgress(age, 4D);
    }

    /**
     * A change of level, including to or from null, clears every collection plus the fire mesh
     * queue and impact emitter, so no effect from the old level's coordinates is drawn. Whichever
     * entry point first sees the new level performs the reset.
     */
    private static void ensureWorld(ClientLevel level) {
        if (world == level) return;
        world = level;
        SPEARS.clear();
        WAKES.clear();
        BURSTS.clear();
        MeteorFireMesh.clear();
        MeteorImpactEmitter.clear();
    }

    /**
     * Applies one phase to the stored state. Times are stamped with the local level time when the
     * packet is handled, so all later ages are measured on the client's clock.
     */
    public static void handle(MeteorVfxPacket p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ensureWorld(level);
        if (level == null) return;
        double now = level.m_46467_();

        switch (p.phase()) {
            // HOLD replaces any existing wake, discarding its trail, step state and timestamps.
            case HOLD -> {
                Wake w = new Wake(now);
                w.holding = true;
                WAKES.put(p.horseId(), w);
                trim(WAKES, 32);
            }
            case PRE_THROW -> {
                // Keeps an existing wake and its trail; a fresh one is made only if HOLD was never
                // seen.
                Wake w = WAKES.computeIfAbsent(p.horseId(), ignored -> new Wake(now));
                w.holding = true;
                w.preThrowAt = now;
                trim(WAKES, 32);
            }
            // The wake is optional here, but the spear is created regardless; a repeated LAUNCH
            // with the same id replaces the spear and restarts its flight.
            case LAUNCH -> {
                Wake w = WAKES.get(p.horseId());
                if (w != null) {
                    w.holding = false;
                    w.releaseAt = now;
                }
                SPEARS.put(p.id(), new Spear(p, now));
                trim(SPEARS, MAX_CASTS);
            }
            // The id hash seeds the burst, shock and emitter together, so all three share one
            // pattern for this cast.
            case EMBED -> {
                Wake w = WAKES.get(p.horseId());
                if (w != null) w.holding = false;
                // When LAUNCH was missed the spear is backdated by one unit; since embedded is set
                // right after, spearTip uses the embedded branch and draws it at the target.
                Spear s = SPEARS.computeIfAbsent(p.id(), ignored -> new Spear(p, now - 1D));
                s.end = p.to();
                s.embedded = now;
                trim(SPEARS, MAX_CASTS);
                addBurst(p.to(), now, 4.8D, 0, p.id().hashCode());
                KingStompFx.shock(level, p.to(), 4.8F, p.id().hashCode(), 0.55F, false);
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.SPEAR, p.to(), 4.8D, now, p.id().hashCode());
            }
            case PULL -> {
                // A missed EMBED is backdated so the spear counts as embedded 20 units ago. Tick
                // smoke only runs within 24 units of embedding, so such a spear smokes for about 4
                // more units; render's inward swirl is skipped because pulled is set.
                Spear s = SPEARS.computeIfAbsent(p.id(), ignored -> new Spear(p, now - 21D));
                if (s.embedded < 0) s.embedded = now - 20D;
                s.pulled = now;
                trim(SPEARS, MAX_CASTS);
                // Kind 1 is the inward spiral, pruned 13 units after it starts.
                addBurst(p.to(), now, p.radius(), 1, p.id().hashCode());
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.PULL, p.to(), p.radius(), now, p.id().hashCode());
            }
            case STOMP -> {
                // Creates a holding wake only if none exists; an existing wake keeps its trail and
                // flags.
                WAKES.computeIfAbsent(p.horseId(), ignored -> {
                    Wake w = new Wake(now);
                    w.holding = true;
                    return w;
                });
                trim(WAKES, 32);
                addBurst(p.to(), now, p.radius(), 0, p.id().hashCode());
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.TAKEOFF, p.to(), p.radius(), now, p.id().hashCode());
                // The shock radius is raised to at least 3, and the +5 seed offset keeps it from
                // matching other shocks of the same cast.
                KingStompFx.shock(level, p.to(), Math.max(3F, p.radius()), p.id().hashCode() + 5, 0.70F, false);
            }
            case ASCENT -> {
                // Every spear of this horse is marked; render switches those past flight or
                // embedded, and not yet impacted, to the calling effect.
                for (Spear s : SPEARS.values()) if (s.horseId == p.horseId()) s.ascent = now;
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.TAKEOFF, p.to(), p.radius(), now, p.id().hashCode());
                // Kind 3 has no branch of its own, so render draws it as a default burst (ring,
                // sparks, rays) and tick prunes it after 30 units.
                addBurst(p.to(), now, 3D, 3, p.id().hashCode());
            }
            case DIVE -> {
                Wake w = WAKES.get(p.horseId());
                // Without a wake this phase has no effect; diving switches the trail to
                // interpolated, wider ribbons and enables the comet.
                if (w != null) w.diving = true;
            }
            case IMPACT -> {
                Wake w = WAKES.get(p.horseId());
                if (w != null) {
                    // tick removes the wake 14 units after this stamp, and render fades the comet
                    // linearly over the same span.
                    w.impact = now;
                    w.diving = true;
                    w.holding = false;
                }
                for (Spear s : SPEARS.values()) if (s.horseId == p.horseId()) s.impact = now;
                // Kind 2 adds a second ring and the pillar, and lives 34 units.
                addBurst(p.to(), now, p.radius(), 2, p.id().hashCode());
                KingStompFx.shock(level, p.to(), p.radius(), p.id().hashCode() + 11, 1.0F, false);
                MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.IMPACT, p.to(), p.radius(), now, p.id().hashCode());
            }
            // A wake that has already impacted is kept so its fading comet can finish.
            case STOP -> {
                // Spears of this cast vanish at once, including embedded ones still settling.
                SPEARS.remove(p.id());
                Wake w = WAKES.get(p.horseId());
                if (w == null || w.impact < 0) WAKES.remove(p.horseId());
            }
        }
    }

    /**
     * Removes the first key in iteration order until the size is at most limit. Example: 33
     * entries with limit 32 cause one removal.
     */
    private static <K, V> void trim(Map<K, V> map, int limit) {
        while (map.size() > limit) map.remove(map.keySet().iterator().next());
    }

    /**
     * One removal is enough because each call adds exactly one burst.
     */
    private static void addBurst(Vec3 at, double now, double radius, int kind, int seed) {
        BURSTS.add(new Burst(at, now, radius, kind, seed));
        if (BURSTS.size() > MAX_BURSTS) BURSTS.remove(0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ensureWorld(level);
        if (level == null) return;
        double now = level.m_46467_();
        // Camera position used to skip particles for spears farther than 64 blocks.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        // Spears expire 280 units after they start, whatever phase they reached.
        SPEARS.values().removeIf(s -> now - s.start > 280D);
        // Lifetimes by kind: 1 lasts 13, 2 lasts 34, all others 30. Kind 1's inward animation
        // completes at age 12, inside that window.
        BURSTS.removeIf(b -> now - b.start > (b.kind == 1 ? 13D : b.kind == 2 ? 34D : 30D));

        // One smoke allowance shared by all spears per tick.
        int smokeBudget = 24;
        var it = WAKES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Wake w = entry.getValue();
            Entity horse = level.m_6815_(entry.getKey());
            // A wake is dropped after 280 units, when its horse passes the m_213877_ check, or 14
            // units after impact. A horse missing from the level keeps the wake but skips
            // sampling, so it still expires by age.
            if (now - w.start > 280D || (horse != null && horse.m_213877_())
                    || (w.impact >= 0 && now - w.impact > 14D)) {
                it.remove();
                continue;
            }
            if (horse == null) continue;

            // Samples sit 0.30 above the horse; render adds the same offset to the live head
            // ribbon so the two line up.
            Vec3 point = horse.m_20182_().m_82520_(0D, 0.30D, 0D);
            if (w.lastPosition != null) {
                // Only horizontal movement counts. Each tick's contribution is capped at 1.5, so a
                // sudden jump in position adds at most one stride's worth.
                Vec3 step = horse.m_20182_().m_82546_(w.lastPosition).m_82542_(1D, 0D, 1D);
                w.stride += Math.min(1.5D, step.m_82553_());
                BlockPos foot = BlockPos.m_274446_(
                        horse.m_20182_().m_82520_(0D, -0.15D, 0D));
                // Grounded needs the horse's m_20068_ flag to be false and the shape test on the
                // block 0.15 below its position to pass.
                boolean grounded = !horse.m_20068_() && !level.m_8055_(foot)
                        .m_60812_(level, foot).m_83281_();
                // A step needs at least 1.15 of stride and 4 units since the last one. Example:
                // moving 0.3 per tick, stride reaches 1.2 on the fourth tick, giving one step
                // every 4 ticks.
                if (grounded && w.stride >= 1.15D && now - w.lastStep >= 4D) {
                    // Perpendicular to the horizontal motion, (-z, 0, x) normalized; the x axis
                    // stands in when the horse barely moved.
                    Vec3 lateral = step.m_82556_() > 0.001D
                            ? new Vec3(-step.f_82481_, 0D, step.f_82479_).m_82541_()
                            : new Vec3(1D, 0D, 0D);
                    w.stepIndex++;
                    // Even step indices go +0.32 to one side, odd ones -0.32; the first step has
                    // index 1, so it lands on the negative side.
                    double side = (w.stepIndex % 2 == 0) ? 0.32D : -0.32D;
                    Vec3 at = horse.m_20182_().m_82549_(lateral.m_82490_(side))
                            .m_82520_(0D, 0.04D, 0D);
                    MeteorImpactEmitter.add(MeteorImpactEmitter.Beat.STEP,
                            at, 1D, now, entry.getKey() + w.stepIndex * 17);
                    w.stride = 0D;
                    w.lastStep = now;
                } else if (!grounded) {
                    // While airborne the stride restarts, so the first landing step needs a full
                    // 1.15 of travel.
                    w.stride = 0D;
                }
            }
            w.lastPosition = horse.m_20182_();
            // A new sample is taken only when the point moved more than about 0.14 (squared
            // distance 0.02) from the last one.
            if (w.points.isEmpty() || point.m_82557_(w.points.getLast().at) > 0.02D) {
                // While diving, interpolate between samples so the trail stays continuous.
                if (w.diving && !w.points.isEmpty()) {
                    Trail last = w.points.getLast();
                    // Adds points at 1/4, 2/4 and 3/4 of the gap, backdated by 0.75, 0.5 and 0.25
                    // so their times stay ordered. Each diving sample thus adds four points, so 22
                    // points hold about five real samples.
                    for (int k = 1; k < 4; k++) {
                        w.points.add(new Trail(
                                last.at.m_165921_(point, k / 4D), now - (4 - k) / 4D));
                    }
                }
                w.points.add(new Trail(point, now));
            }
            // Points older than 12 are dropped; render fades each segment over the same 12 units,
            // so a point reaches zero alpha as it is removed.
            while (w.points.size() > MAX_TRAIL
                    || (!w.points.isEmpty() && now - w.points.getFirst().tick > 12D)) {
                w.points.removeFirst();
            }
        }

        for (Spear s : SPEARS.values()) {
            // Smoke only for spears within 64 blocks that embedded no more than 24 units ago,
            // while the shared budget lasts.
            if (smokeBudget <= 0 || s.end.m_82557_(camera) > 64D * 64D
                    || s.embedded < 0 || now - s.embedded > 24D) continue;
            // The seed staggers spears so each emits on about one tick in three; with a negative
            // sum Java's remainder can be negative, but only an exact 0 passes.
            if ((level.m_46467_() + s.seed) % 3 != 0) continue;
            // The smoke position circles the landing point at radius 0.45, advancing 0.7 radians
            // per unit of now.
            double a = now * 0.7D + s.seed;
            level.m_7106_(ParticleTypes.f_123755_,
                    s.end.f_82479_ + Math.cos(a) * 0.45D, s.end.f_82480_ + 0.08D,
                    s.end.f_82481_ + Math.sin(a) * 0.45D, 0D, 0.035D, 0D);
            smokeBudget--;
        }

        // Embers trail behind the spear tip, in flight and once embedded.
        int fireBudget = 48;
        // Each spear uses 3 of the 48 embers, and the < 3 check stops once the budget cannot cover
        // a full spear, so at most 16 spears get embers per tick.
        for (Spear s : SPEARS.values()) {
            if (fireBudget < 3 || s.end.m_82557_(camera) > 64D * 64D) continue;
            Vec3 tip = spearTip(s, now);
            Vec3 back = spearFacing(s, now).m_82490_(-1D);
            for (int i = 0; i < 3; i++) {
                // The remainder ranges 0 to 30, so embers fall 0.95 to 3.95 behind the tip along
                // the shaft. Example: a remainder of 15 gives 2.45.
                double along = 0.95D + ((level.m_46467_() * 7L + i * 11
                        + (s.seed & 31)) % 31L) / 10D;
                Vec3 p = tip.m_82549_(back.m_82490_(along));
                level.m_7106_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                        0D, 0.045D, 0D);
                fireBudget--;
            }
        }
        // Runs after this tick's step beats were queued so they are processed in the same tick.
        MeteorImpactEmitter.tick(level);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at AFTER_WEATHER; other stages return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        ensureWorld(mc.f_91073_);
        // Returns before pushing the pose when there is nothing to draw, keeping push and pop
        // balanced.
        if (mc.f_91073_ == null || (SPEARS.isEmpty() && BURSTS.isEmpty()
                && WAKES.isEmpty())) return;

        Vec3 camera = event.getCamera().m_90583_();
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Translating by minus the camera lets world coordinates be passed straight to vertex();
        // the pose pushed above is popped at the end of this method.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        var matrix = LevelStageMatrix.forStage(pose);
        MultiBufferSource.BufferSource buffers =
                mc.m_91269_().m_110104_();

        // Solid spear geometry is written and its batch ended before the translucent glow pass
        // starts.
        VertexConsumer solid = buffers.m_6299_(RenderType.m_269166_());
        for (Spear s : SPEARS.values()) {
            if (s.end.m_82557_(camera) > VIEW_RANGE_SQR) continue;
            spear(solid, matrix, spearTip(s, now), spearFacing(s, now));
        }
        buffers.m_109912_(RenderType.m_269166_());

        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        // Halve the ribbon detail when many effects are active at once.
        int detail = SPEARS.size() + BURSTS.size() + WAKES.size() > 12 ? 12 : 24;

        for (Spear s : SPEARS.values()) {
            if (s.end.m_82557_(camera) > VIEW_RANGE_SQR) continue;
            // Flight progress from 0 to 1; flight is at least 1, so the division cannot be by
            // zero.
            double t = Mth.m_14008_((now - s.start) / s.flight, 0D, 1D);
            Vec3 tip = spearTip(s, now);
            burningSpear(glow, matrix, tip, spearFacing(s, now),
                    camera, now, s.seed, detail / 2, 1D);
            // In-flight branch: the flight has not finished and no EMBED has arrived.
            if (t < 1D && s.embedded < 0) {
                // Flames stream behind the tip along the flight direction.
                flame(glow, matrix, tip.m_82546_(s.direction.m_82490_(1.4D)),
                        tip.m_82546_(s.direction.m_82490_(7.2D)).m_82520_(0D, 0.35D, 0D),
                        camera, 0.54D, 0.78D, s.seed + 31);
                flame(glow, matrix, tip.m_82546_(s.direction.m_82490_(2.3D)),
                        tip.m_82546_(s.direction.m_82490_(8.3D)).m_82520_(0D, 0.65D, 0D),
                        camera, 0.31D, 0.60D, s.seed + 73);
                ribbon(glow, matrix, tip.m_82546_(s.direction.m_82490_(0.2D)),
                        tip.m_82546_(s.direction.m_82490_(6D)), camera, 0.12D,
                        0xFF9D30, 0.65D);
                ribbon(glow, matrix, tip,
                        tip.m_82546_(s.direction.m_82490_(3D)),
                        camera, 0.028D, 0xFFE3A0, 0.9D);
                // The launch ring eases over the first 5 units: it slides up to 0.9 along the path
                // and grows from 0.3 to 1.8. Example: at age 2.5, launch is 0.5, radius 1.05 and
                // fade 0.2.
                double launch = Mth.m_14008_((now - s.start) / 5D, 0D, 1D);
                double fade = Math.pow(1D - launch, 2D) * 0.8D;
                pressureRing(glow, matrix,
                        s.from.m_82549_(s.direction.m_82490_(launch * 0.9D)),
                        s.direction, 0.3D + launch * 1.5D,
                        0.07D, fade, detail);
                // Builds a frame perpendicular to the flight direction, falling back to the x axis
                // for vertical throws where the cross product vanishes.
                Vec3 side = s.direction.m_82537_(new Vec3(0D, 1D, 0D));
                if (side.m_82556_() < 1.0E-3D) side = new Vec3(1D, 0D, 0D);
                side = side.m_82541_();
                Vec3 up = s.direction.m_82537_(side).m_82541_();
                // Three helical strands 120 degrees apart, each six ribbon pieces from 1.5 to 6
                // behind the tip, twisting 1.8 radians and spreading to radius 0.38 while thinning
                // to 40% width.
                for (int strand = 0; strand < 3; strand++) {
                    Vec3 last = tip.m_82546_(s.direction.m_82490_(1.5D));
                    for (int j = 1; j <= 6; j++) {
                        double u = j / 6D;
                        double angle = strand * Math.PI * 2D / 3D + u * 1.8D;
                        Vec3 next = tip.m_82546_(s.direction.m_82490_(
                                1.5D + u * 4.5D))
                                .m_82549_(side.m_82490_(Math.cos(angle) * u * 0.38D))
                                .m_82549_(up.m_82490_(Math.sin(angle) * u * 0.38D));
                        ribbon(glow, matrix, last, next, camera,
                                0.028D * (1D - u * 0.6D),
                                0xD68A42, (1D - u * 0.7D) * 0.65D);
                        last = next;
                    }
                }
            } else if (s.ascent >= 0 && s.impact < 0) {
                calling(glow, matrix, s, now - s.ascent, camera, detail);
            } else {
                // Age since landing; a spear that never embedded counts from the end of its
                // flight. Before a pull, a swirl runs from age 14 to 20, its progress going 0 to 1
                // across those 6 units.
                double age = s.embedded < 0 ? now - s.start - s.flight : now - s.embedded;
                if (age >= 14D && age <= 20D && s.pulled < 0)
                    inward(glow, matrix, s.end, 2.4D,
                            (age - 14D) / 6D, camera, detail / 2, s.seed, 0.32D);
            }
        }

        for (Burst b : BURSTS) {
            if (b.at.m_82557_(camera) > VIEW_RANGE_SQR) continue;
            double age = now - b.start;
            if (b.kind == 1) {
                // Kind 1 draws only the inward spiral, completing at age 12.
                inward(glow, matrix, b.at, b.radius, Mth.m_14008_(age / 12D, 0D, 1D),
                        camera, detail, b.seed, 0.85D);
                continue;
            }

            // The ground ring eases out to the burst radius over 26 units while fading
            // quadratically. Example: at age 13, t is 0.5, the ring radius is 0.875 of the burst
            // radius and alpha is 0.175.
            double t = Mth.m_14008_(age / 26D, 0D, 1D);
            double fade = Math.pow(1D - t, 2D);
            ring(glow, matrix, b.at.m_82520_(0D, 0.065D, 0D),
                    b.radius * (1D - Math.pow(1D - t, 3D)),
                    0.055D, 0xD49A50, fade * 0.7D, detail * 2);
            for (int i = 0; i < detail; i++) {
                // Stepping by 2.399963 radians spreads sparks evenly around the centre, offset by
                // the seed.
                double a = i * 2.399963D + b.seed;
                // (i * 7 % 11) / 10 lies between 0 and 1, so outward speed ranges 0.12 to 0.42.
                double speed = 0.12D + 0.30D * ((i * 7 % 11) / 10D);
                // A parabolic arc: upward rate 0.15 to 0.285 by i % 4, pulled down by 0.011 * age
                // squared, with a floor of 0.025. Example: i % 4 = 0 at age 10 gives 1.5 - 1.1 =
                // 0.4.
                double h = Math.max(0.025D,
                        (0.15D + (i % 4) * 0.045D) * age - 0.011D * age * age);
                Vec3 p = b.at.m_82520_(Math.cos(a) * age * speed, h,
                        Math.sin(a) * age * speed);
                // The streak's tail points back along the spark's current velocity (vertical 0.12
                // - 0.022 * age), scaled by 1.6.
                Vec3 prev = p.m_82546_(new Vec3(Math.cos(a) * speed,
                        0.12D - 0.022D * age, Math.sin(a) * speed).m_82490_(1.6D));
                ribbon(glow, matrix, p, prev, camera, 0.025D + (i % 3) * 0.009D,
                        i % 3 == 0 ? 0xFFCE78 : 0xCF6625, fade);
            }
            if (b.kind == 2) {
                // Impact bursts add a second, hotter ring that grows with the square root of t,
                // plus the flame pillar.
                ring(glow, matrix, b.at.m_82520_(0D, 0.20D, 0D),
                        b.radius * Math.sqrt(t), 0.10D, 0xE96120,
                        fade * 0.5D, detail * 2);
                pillar(glow, matrix, b, age, camera);
            }
            // Rays reach their length within 9 units, 5.2 for impacts and 2.8 otherwise. Each ray
            // is two ribbons joined at 58% of its reach and offset 0.08 radians, and their heat
            // fades out over 15 units.
            double strike = Mth.m_14008_(age / 9D, 0D, 1D);
            for (int ray = 0; ray < detail / 2; ray++) {
                double angle = ray * 2.399963D + b.seed;
                double reach = (b.kind == 2 ? 5.2D : 2.8D)
                        * (1D - Math.pow(1D - strike, 3D));
                Vec3 inner = b.at.m_82520_(Math.cos(angle) * 0.28D, 0.075D,
                        Math.sin(angle) * 0.28D);
                Vec3 bend = b.at.m_82520_(Math.cos(angle + 0.08D) * reach * 0.58D, 0.08D,
                        Math.sin(angle + 0.08D) * reach * 0.58D);
                Vec3 outer = b.at.m_82520_(Math.cos(angle) * reach, 0.09D,
                        Math.sin(angle) * reach);
                double heat = Math.pow(1D - Mth.m_14008_(age / 15D, 0D, 1D), 2D);
                ribbon(glow, matrix, inner, bend, camera, 0.065D, 0xEFAE65,
                        heat * 0.75D);
                ribbon(glow, matrix, bend, outer, camera, 0.035D, 0xB85524,
                        heat * 0.6D);
            }
            // An echo ring between ages 2 and 15, growing to 80% of the radius while fading.
            if (age > 2D && age < 15D) {
                double echo = (age - 2D) / 13D;
                ring(glow, matrix, b.at.m_82520_(0D, 0.12D, 0D),
                        b.radius * 0.8D * Math.sqrt(echo), 0.035D, 0xE4AD68,
                        Math.pow(1D - echo, 2D) * 0.5D, detail * 2);
            }
        }

        for (Map.Entry<Integer, Wake> entry : WAKES.entrySet()) {
            Wake w = entry.getValue();
            Entity horse = mc.f_91073_.m_6815_(entry.getKey());
            if (w.diving && w.points.size() > 1) {
                // Comet strength is 1 before impact, then falls linearly to 0 at 14 units after
                // it, when tick removes the wake.
                comet(w.points, matrix, camera, now, w.impact < 0 ? 1D
                        : 1D - (now - w.impact) / 14D);
            }
            // The comet above is drawn before this check, so only the trail ribbons are culled by
            // the newest sample's distance.
            if (w.points.size() < 2
                    || w.points.getLast().at.m_82557_(camera) > VIEW_RANGE_SQR)
                continue;
            Trail prev = null;
            for (Trail point : w.points) {
                if (prev != null) {
                    // Segment alpha peaks at 0.4 and drops to 0 as its newer point reaches age 12.
                    double alpha = Mth.m_14008_(1D - (now - point.tick) / 12D, 0D, 1D) * 0.4D;
                    ribbon(glow, matrix, prev.at, point.at, camera,
                            w.diving ? 0.10D : 0.035D, 0xCB742C, alpha);
                    ribbon(glow, matrix, prev.at.m_82520_(0D, 0.16D, 0D),
                            point.at.m_82520_(0D, 0.16D, 0D), camera, 0.016D,
                            0xFFCA6A, alpha);
                }
                prev = point;
            }
            if (horse != null && prev != null) {
                // Joins the last sample to the horse's partial-tick position so the trail stays
                // attached between samples.
                Vec3 head = horse.m_20318_(event.getPartialTick()).m_82520_(0D, 0.30D, 0D);
                ribbon(glow, matrix, prev.at, head, camera,
                        w.diving ? 0.10D : 0.035D, 0xCB742C, 0.32D);
            }
        }

        // The glow batch is ended, then the flames queued by flame() during this frame are
        // flushed.
        buffers.m_109912_(RenderType.m_110502_());
        MeteorFireMesh.flush(buffers, now);
        pose.m_85849_();
    }

    /**
     * Builds the spear from octagonal frustums running back from the tip: a flattened blade to
     * 1.48, a collar band at 1.53 to 1.60, a shaft to 4.4 with three bands at 1.85, 2.82 and 3.79,
     * and a cap tapering to a point at 4.65.
     */
    private static void spear(VertexConsumer c, Matrix4f m, Vec3 tip, Vec3 forward) {
        Vec3 axis = forward.m_82490_(-1D);
        Vec3 side = axis.m_82537_(new Vec3(0D, 1D, 0D));
        if (side.m_82556_() < 1.0E-3D) side = new Vec3(1D, 0D, 0D);
        side = side.m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        segment(c, m, tip, axis, side, up, 0D, 0D, 0.64D, 0.105D, 0x717982);
        segment(c, m, tip, axis, side, up, 0.64D, 0.105D, 1.04D, 0.185D, 0x515B64);
        segment(c, m, tip, axis, side, up, 1.04D, 0.185D, 1.48D, 0.06D, 0x404951);
        segment(c, m, tip, axis, side, up, 1.48D, 0.07D, 1.73D, 0.06D, 0x252B30);
        segment(c, m, tip, axis, side, up, 1.53D, 0.078D, 1.60D, 0.078D, 0x80643C);
        segment(c, m, tip, axis, side, up, 1.73D, 0.06D, 4.4D, 0.052D, 0x96703C);
        for (int i = 0; i < 3; i++) {
            double h = 1.85D + i * 0.97D;
            segment(c, m, tip, axis, side, up, h, 0.066D, h + 0.045D, 0.066D,
                    0x927146);
        }
        segment(c, m, tip, axis, side, up, SPEAR_LENGTH, 0.065D, 4.65D, 0D, 0x535D65);
    }

    /**
     * Draws the spear in the pose's local space for in-hand rendering; first person points almost
     * straight up and slightly toward -z, otherwise straight down, with the tip 3.7 along that
     * direction.
     */
    static void held(PoseStack pose, MultiBufferSource buffers,
            double now, boolean firstPerson, float focus) {
        Vec3 forward = firstPerson ? new Vec3(0D, 0.995D, -0.10D).m_82541_()
                : new Vec3(0D, -1D, 0D);
        Vec3 tip = forward.m_82490_(3.7D);
        spear(buffers.m_6299_(RenderType.m_269166_()),
                pose.m_85850_().m_252922_(), tip, forward);

        // Viewer position in the pose's local space.
        Vector3f viewer = new Matrix4f(pose.m_85850_().m_252922_())
                .invert().transformPosition(new Vector3f());
        // rise is +1 in first person and -1 otherwise, flipping the vertical offset of the plume
        // tops in local space.
        burningSpear(buffers.m_6299_(RenderType.m_110502_()),
                pose.m_85850_().m_252922_(), tip, forward,
                new Vec3(viewer.x, viewer.y, viewer.z), now, 7, 12,
                firstPerson ? 1D : -1D);
        // Eight flames converge on a point 0.7 behind the tip, rotating 0.16 radians per unit of
        // now; their outer ends close from 0.72 to 0.44 as focus goes to 1, and width and opacity
        // scale with focus.
        if (focus > 0F) {
            VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
            Vec3 camera = new Vec3(viewer.x, viewer.y, viewer.z);
            Vec3 center = tip.m_82546_(forward.m_82490_(0.7D));
            Vec3 side = forward.m_82537_(new Vec3(0D, 1D, 0D));
            if (side.m_82556_() < 1.0E-3D) side = new Vec3(1D, 0D, 0D);
            side = side.m_82541_();
            Vec3 across = forward.m_82537_(side).m_82541_();
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4D + now * 0.16D;
                Vec3 radial = side.m_82490_(Math.cos(angle))
                        .m_82549_(across.m_82490_(Math.sin(angle)));
                Vec3 outer = center.m_82546_(
                        forward.m_82490_(0.40D + (i % 3) * 0.13D))
                        .m_82549_(radial.m_82490_(0.72D - focus * 0.28D));
                Vec3 inner = center.m_82549_(radial.m_82490_(0.08D));
                flame(glow, pose.m_85850_().m_252922_(), outer, inner, camera,
                        0.075D * focus, 0.48D * focus, i * 2.399963D);
                ribbon(glow, pose.m_85850_().m_252922_(), outer, inner, camera,
                        0.012D + focus * 0.013D,
                        i % 3 == 0 ? 0xFFE2A1 : 0xDD853D, 0.30D + focus * 0.5D);
            }
            flame(glow, pose.m_85850_().m_252922_(), center.m_82546_(forward.m_82490_(0.34D)),
                    center.m_82549_(forward.m_82490_(0.22D)), camera, 0.18D * focus,
                    0.62D * focus, 39D);
        }
        // In first person with a BufferSource both batches are ended here; with any other source
        // ending them is left to the caller.
        if (firstPerson && buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109912_(RenderType.m_269166_());
            source.m_109912_(RenderType.m_110502_());
        }
        MeteorFireMesh.flush(buffers, now);
    }

    /**
     * Places six flame plumes spaced 1.08 to 3.87 behind the tip at golden-angle phases offset by
     * seed & 63. Each sits 0.075 off the shaft, and its top leans a further 0.09 out and lifts by
     * rise * (0.46 ± 0.12).
     */
    private static void burningSpear(
            VertexConsumer c, Matrix4f m, Vec3 tip, Vec3 forward,
            Vec3 camera, double now, int seed, int count, double rise
    ) {
        Vec3 side = forward.m_82537_(new Vec3(0D, 1D, 0D));
        if (side.m_82556_() < 1.0E-3D) side = new Vec3(1D, 0D, 0D);
        side = side.m_82541_();
        Vec3 across = forward.m_82537_(side).m_82541_();
        int plumes = 6;
        for (int i = 0; i < plumes; i++) {
            double phase = i * 2.399963D + (seed & 63);
            double along = 0.8D + (i + 0.5D) / plumes * 3.35D;
            Vec3 radial = side.m_82490_(Math.cos(phase))
                    .m_82549_(across.m_82490_(Math.sin(phase)));
            Vec3 p = tip.m_82546_(forward.m_82490_(along))
                    .m_82549_(radial.m_82490_(0.075D));
            Vec3 end = p.m_82549_(radial.m_82490_(0.09D))
                    .m_82520_(0D, rise * (0.46D + 0.12D * Math.sin(phase * 1.7D)), 0D);
            flame(c, m, p, end, camera, 0.12D, 0.57D, phase);
        }
    }

    /**
     * Flames go to MeteorFireMesh's queue and appear only when flush runs, which is why comet can
     * pass null as the consumer.
     */
    private static void flame(
            VertexConsumer c, Matrix4f m, Vec3 root, Vec3 top,
            Vec3 camera, double width, double opacity, double phase
    ) {
        MeteorFireMesh.queue(m, root, top, camera, width, opacity, phase);
    }

    /**
     * Draws one frustum from radius ra at distance a to radius rb at distance b along axis, as
     * eight quads around side and up.
     */
    private static void segment(VertexConsumer c, Matrix4f m, Vec3 tip,
            Vec3 axis, Vec3 side, Vec3 up, double a, double ra, double b, double rb, int color) {
        for (int face = 0; face < 8; face++) {
            double p = face * Math.PI / 4D;
            double q = (face + 1) * Math.PI / 4D;
            // Sections before 1.48 are flattened into a blade.
            double fw = a < 1.48D ? 0.23D : 1.0D;
            Vec3 u = side.m_82490_(Math.cos(p)).m_82549_(up.m_82490_(Math.sin(p) * fw));
            Vec3 v = side.m_82490_(Math.cos(q)).m_82549_(up.m_82490_(Math.sin(q) * fw));
            // Channels are scaled by the face factor and truncated to int.
            double shade = FACE_SHADE[face];
            int r = (int) (((color >> 16) & 0xFF) * shade);
            int g = (int) (((color >> 8) & 0xFF) * shade);
            int bl = (int) ((color & 0xFF) * shade);
            quad(c, m,
                    tip.m_82549_(axis.m_82490_(a)).m_82549_(u.m_82490_(ra)),
                    tip.m_82549_(axis.m_82490_(b)).m_82549_(u.m_82490_(rb)),
                    tip.m_82549_(axis.m_82490_(b)).m_82549_(v.m_82490_(rb)),
                    tip.m_82549_(axis.m_82490_(a)).m_82549_(v.m_82490_(ra)), r, g, bl, 255);
        }
    }

    /**
     * In flight the spear faces its travel direction; once embedded it blends toward
     * groundedDirection by smoothProgress(age, 3) and adds a sideways shaftVibration(age) offset
     * before renormalizing.
     */
    private static Vec3 spearFacing(Spear s, double now) {
        if (s.embedded < 0D) return s.direction;
        double age = now - s.embedded;
        Vec3 facing = s.direction.m_165921_(s.groundedDirection,
                MeteorVfxMotion.smoothProgress(age, 3D));
        Vec3 lateral = s.groundedDirection.m_82537_(new Vec3(0D, 1D, 0D));
        if (lateral.m_82556_() < 1.0E-3D) lateral = new Vec3(1D, 0D, 0D);
        return facing.m_82549_(lateral.m_82541_()
                .m_82490_(MeteorVfxMotion.shaftVibration(age))).m_82541_();
    }

    /**
     * In flight the tip is interpolated from start to target by flightProgress; once embedded it
     * moves along groundedDirection by penetration(age) from the landing point.
     */
    private static Vec3 spearTip(Spear s, double now) {
        if (s.embedded < 0D) {
            return s.from.m_165921_(s.end,
                    MeteorVfxMotion.flightProgress(now - s.start, s.flight));
        }
        return s.end.m_82549_(s.groundedDirection
                .m_82490_(MeteorVfxMotion.penetration(now - s.embedded)));
    }

    private static void calling(VertexConsumer c, Matrix4f m, Spear s, double age, Vec3 camera, int detail) {
        // k ramps 0 to 1 over 50 units. The five flames circle the landing point at radius 0.35,
        // rotating 0.05 radians per unit, and rise from 1.2 to 3.8 ± 0.3 tall.
        double k = Mth.m_14008_(age / 50D, 0D, 1D);
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2D / 5D + s.seed * 0.1D + age * 0.05D;
            Vec3 root = s.end.m_82520_(Math.cos(a) * 0.35D, 0.05D, Math.sin(a) * 0.35D);
            Vec3 top = root.m_82520_(Math.cos(a) * 0.25D, 1.2D + k * 2.6D + Math.sin(age * 0.4D + i) * 0.3D,
                    Math.sin(a) * 0.25D);
            flame(c, m, root, top, camera,
                    0.22D + 0.18D * k, 0.35D + 0.45D * k, s.seed + i * 17);
        }
        // The inward spiral restarts every 12 units, its radius shrinking from 3.6 to 2.2 as k
        // grows.
        inward(c, m, s.end, 3.6D - 1.4D * k, (age % 12D) / 12D, camera,
                detail / 2, s.seed, 0.25D + 0.45D * k);
    }

    /**
     * Impact pillar, drawn up to age 24. Height eases in over 5 units and fade runs from age 4 to
     * 24; for example at age 14 fade is 0.5^1.5, about 0.354.
     */
    private static void pillar(VertexConsumer c, Matrix4f m, Burst b, double age, Vec3 camera) {
        if (age > 24D) return;
        double rise = 1D - Math.pow(1D - Mth.m_14008_(age / 5D, 0D, 1D), 3D);
        double fade = Math.pow(1D - Mth.m_14008_((age - 4D) / 20D, 0D, 1D), 1.5D);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2D / 12D + b.seed * 0.37D;
            double spread = 1D + (i % 3) * 0.45D;
            Vec3 root = b.at.m_82520_(Math.cos(a) * spread, 0.05D, Math.sin(a) * spread);
            // Heights range 4.5 to 8 depending on (i * 7 % 5) / 4, all scaled by rise.
            double height = (4.5D + 3.5D * ((i * 7 % 5) / 4D)) * rise;
            Vec3 top = root.m_82520_(Math.cos(a) * (0.5D + 1.1D * rise),
                    height, Math.sin(a) * (0.5D + 1.1D * rise));
            flame(c, m, root, top, camera, 0.8D, 0.9D * fade, b.seed + i * 29);
        }
        // Three central columns of height 9, 10.2 and 11.4 times rise.
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2D / 3D + b.seed;
            Vec3 root = b.at.m_82520_(Math.cos(a) * 0.3D, 0.05D, Math.sin(a) * 0.3D);
            flame(c, m, root, root.m_82520_(0D, (9D + i * 1.2D) * rise, 0D),
                    camera, 1.25D, 0.92D * fade, b.seed + i * 53);
        }
        // During the first 7 units, sixteen ribbons join a ring at 45% of the radius to a point
        // above the centre, fading as flash drops.
        double flash = 1D - Mth.m_14008_(age / 7D, 0D, 1D);
        if (flash > 0D) for (int i = 0; i < 16; i++) {
            double a = i * Math.PI * 2D / 16D;
            double r = b.radius * 0.45D * (1D - flash * 0.4D);
            Vec3 p = b.at.m_82520_(Math.cos(a) * r, 0.1D, Math.sin(a) * r);
            Vec3 q = b.at.m_82520_(0D, r * 0.7D, 0D);
            ribbon(c, m, p, q, camera, 0.35D, 0xFFD28A, flash * 0.35D);
        }
    }

    /**
     * Wide flame spine from head to tail: u is 0 at the head, and width runs from 1.1 down toward
     * 0.2 times strength. Example: n = 5 gives width 1.1 at the head and 0.425 at i = 1.
     */
    private static void comet(List<Trail> points, Matrix4f m, Vec3 camera,
            double now, double strength) {
        if (strength <= 0 || points.size() < 2) return;
        Trail head = points.get(points.size() - 1);
        int n = points.size();
        // Flame spine along the trail, widest and brightest at the head.
        for (int i = n - 1; i > 0; i--) {
            Trail a = points.get(i), b = points.get(i - 1);
            double u = (double) (n - 1 - i) / Math.max(1, n - 1);
            double width = (1.1D - u * 0.9D) * strength;
            double alpha = (1D - u) * 0.9D * strength;
            flame(null, m, a.at, b.at, camera,
                    width, alpha, i * 13 + head.tick);
        }

        // The halo uses a glow consumer from the client's buffer source with the same render type
        // render() uses.
        VertexConsumer glow = Minecraft.m_91087_().m_91269_()
                .m_110104_().m_6299_(RenderType.m_110502_());
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5D + now * 0.30D;
            // Ten rays in the plane facing the camera, length 1.6 times strength, rotating 0.30
            // radians per unit of now.
            Vec3 view = camera.m_82546_(head.at).m_82541_();
            Vec3 u = view.m_82537_(new Vec3(0D, 1D, 0D));
            if (u.m_82556_() < 1.0E-4D) u = new Vec3(1D, 0D, 0D);
            u = u.m_82541_();
            Vec3 v = view.m_82537_(u).m_82541_();
            Vec3 rim = head.at.m_82549_(u.m_82490_(Math.cos(a) * 1.6D * strength))
                    .m_82549_(v.m_82490_(Math.sin(a) * 1.6D * strength));
            ribbon(glow, m, head.at, rim, camera,
                    0.55D * strength, 0xFFB55A,
                    0.35D * strength);
        }

        // The backward direction points from the head to the sample two before it, or to the
        // first; straight up stands in when they coincide.
        Vec3 back = points.get(Math.max(0, n - 3)).at.m_82546_(head.at);
        if (back.m_82556_() < 1.0E-4D) back = new Vec3(0D, 1D, 0D);
        back = back.m_82541_();
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2D / 5D;
            // Five flames ring the head at 0.45 and stream 2.6 backwards; a direction parallel to
            // back is skipped.
            Vec3 side = back.m_82537_(new Vec3(Math.cos(a), 0.3D, Math.sin(a)));
            if (side.m_82556_() < 1.0E-4D) continue;
            Vec3 root = head.at.m_82549_(side.m_82541_().m_82490_(0.45D));
            flame(null, m, root, root.m_82549_(back.m_82490_(2.6D)), camera,
                    0.5D * strength, 0.8D * strength, i * 31 + head.tick);
        }
    }

    /**
     * A flat annulus of count quads in the plane perpendicular to axis, with a fixed colour and
     * the given alpha.
     */
    private static void pressureRing(VertexConsumer c, Matrix4f m, Vec3 center,
            Vec3 axis, double radius, double width, double alpha, int count) {
        Vec3 side = axis.m_82537_(new Vec3(0D, 1D, 0D));
        if (side.m_82556_() < 1.0E-3D) side = new Vec3(1D, 0D, 0D);
        side = side.m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2D / count;
            double b = (i + 1) * Math.PI * 2D / count;
            Vec3 u = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            Vec3 v = side.m_82490_(Math.cos(b)).m_82549_(up.m_82490_(Math.sin(b)));
            quad(c, m, center.m_82549_(u.m_82490_(radius)), center.m_82549_(v.m_82490_(radius)),
                    center.m_82549_(v.m_82490_(radius + width)), center.m_82549_(u.m_82490_(radius + width)),
                    219, 155, 83, (int) (255D * alpha));
        }
    }

    private static void inward(VertexConsumer c, Matrix4f m, Vec3 at, double radius,
            double t, Vec3 camera, int count, int seed, double opacity) {
        for (int i = 0; i < count; i++) {
            // Each quarter of the streaks starts 0.035 later. Dividing by 0.895 makes the most
            // delayed group (0.105) reach phase 1 exactly at t = 1.
            double phase = Mth.m_14008_((t - (i % 4) * 0.035D) / 0.895D, 0D, 1D);
            // Radius shrinks as (1 - phase)^1.65, and the streak arcs up to 0.45 in height at
            // mid-phase.
            double r = radius * Math.pow(1D - phase, 1.65D);
            double angle = i * 2.399963D + seed + phase * 0.28D;
            Vec3 p = at.m_82520_(Math.cos(angle) * r,
                    0.1D + Math.sin(phase * Math.PI) * 0.35D,
                    Math.sin(angle) * r);
            // The tail trails outward by 38% of the radius, at most 1.8.
            Vec3 tail = at.m_82520_(Math.cos(angle - 0.025D) * (r + Math.min(1.8D, r * 0.38D)),
                    0.13D, Math.sin(angle - 0.025D) * (r + Math.min(1.8D, r * 0.38D)));
            // sin(phase * pi) makes the streak invisible at the start and end of its travel.
            double a = Math.sin(phase * Math.PI) * opacity;
            ribbon(c, m, p, tail, camera, 0.040D, 0xD6A45A, a);
            ribbon(c, m, p, tail, camera, 0.130D, 0x804923, a * 0.25D);
        }
    }

    /**
     * A horizontal annulus of count quads from radius to radius + width.
     */
    private static void ring(VertexConsumer c, Matrix4f m, Vec3 at,
            double radius, double width, int color, double alpha, int count) {
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2D / count;
            double b = (i + 1) * Math.PI * 2D / count;
            quad(c, m,
                    at.m_82520_(Math.cos(a) * radius, 0D, Math.sin(a) * radius),
                    at.m_82520_(Math.cos(b) * radius, 0D, Math.sin(b) * radius),
                    at.m_82520_(Math.cos(b) * (radius + width), 0D, Math.sin(b) * (radius + width)),
                    at.m_82520_(Math.cos(a) * (radius + width), 0D, Math.sin(a) * (radius + width)),
                    (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                    (int) (255D * alpha));
        }
    }

    private static void ribbon(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b,
            Vec3 camera, double width, int color, double alpha) {
        // The quad's width axis is perpendicular to both the segment and the view direction, so it
        // faces the camera; a zero or view-parallel segment is skipped.
        Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        if (side.m_82556_() < 1.0E-8D) return;
        side = side.m_82541_().m_82490_(width);
        // Half-width is width at a and tapers to 20% of it at b; alpha is clamped to [0, 1] before
        // scaling to 255.
        quad(c, m, a.m_82549_(side), b.m_82549_(side.m_82490_(0.20D)), b.m_82546_(side.m_82490_(0.20D)),
                a.m_82546_(side), (color >> 16) & 0xFF, (color >> 8) & 0xFF,
                color & 0xFF, (int) (255D * Mth.m_14008_(alpha, 0D, 1D)));
    }

    /**
     * Emits the four corners in the given order with one colour.
     */
    private static void quad(VertexConsumer c, Matrix4f m, Vec3 a, Vec3 b, Vec3 d,
            Vec3 e, int r, int g, int bl, int alpha) {
        vertex(c, m, a, r, g, bl, alpha);
        vertex(c, m, b, r, g, bl, alpha);
        vertex(c, m, d, r, g, bl, alpha);
        vertex(c, m, e, r, g, bl, alpha);
    }

    /**
     * Writes a position transformed by m and a colour; no texture, normal or light data is added.
     */
    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 v, int r, int g, int b, int a) {
        c.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Per-cast state; embedded, pulled, ascent and impact stay at -1 until their phase arrives.
     */
    private static final class Spear {
        final Vec3 from;
        final Vec3 direction;
        final Vec3 groundedDirection;
        Vec3 end;
        final double start;
        final double flight;
        final int seed;
        final int horseId;
        double embedded = -1, pulled = -1, ascent = -1, impact = -1;
        Spear(MeteorVfxPacket p, double now) {
            this.from = p.from();
            this.end = p.to();
            this.start = now;
            // Flight is at least 1 so flight progress never divides by zero.
            this.flight = Math.max(1, p.duration());
            this.seed = p.id().hashCode();
            this.horseId = p.horseId();
            Vec3 d = end.m_82546_(from);
            // A zero-length path defaults to pointing straight down.
            this.direction = d.m_82556_() < 1.0E-8D
                    ? new Vec3(0D, -1D, 0D) : d.m_82541_();
            double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                    + direction.f_82481_ * direction.f_82481_);
            // Keeps the horizontal heading but replaces the downward pitch, computed as atan2(-y,
            // horizontal), with embeddedPitch's result; a vertical throw stays straight down.
            double pitch = MeteorVfxMotion.embeddedPitch(
                    Math.atan2(-direction.f_82480_, horizontal));
            this.groundedDirection = horizontal < 1.0E-8D
                    ? new Vec3(0D, -1D, 0D)
                    : new Vec3(direction.f_82479_ / horizontal * Math.cos(pitch),
                    -Math.sin(pitch),
                    direction.f_82481_ / horizontal * Math.cos(pitch));
        }
    }
    /**
     * Per-horse state: flags set by packets, step tracking updated in tick, and trail points
     * sampled each tick.
     */
    private static final class Wake {
        final double start;
        boolean diving, holding;
        double preThrowAt = -1, releaseAt = -1, impact = -1;
        Vec3 lastPosition;
        double stride, lastStep;
        int stepIndex;
        final LinkedList<Trail> points = new LinkedList<>();
        Wake(double start) { this.start = start; }
    }
    /**
     * kind 0 comes from EMBED and STOMP, 1 from PULL, 2 from IMPACT and 3 from ASCENT.
     */
    private record Burst(Vec3 at, double start, double radius, int kind, int seed) {}
    /**
     * tick holds the time of now at sampling, fractional for interpolated points.
     */
    private record Trail(Vec3 at, double tick) {}
}
