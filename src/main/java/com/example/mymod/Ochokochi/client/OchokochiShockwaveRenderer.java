/*
 * Client-side store and renderer for short-lived ground effects left by a stomping owner. add()
 * either records a one-off Footfall (a single step) or starts or extends a per-owner Field that
 * grows with each repeated beat; both spawn particles and props at once. The client tick expires
 * entries by age and releases fields after a quiet gap. The AFTER_PARTICLES render stage then
 * draws every live entry through one OchokochiBrush, opened with begin and closed with finish. All
 * state lives in static lists and maps tied to a single ClientLevel: a new level, a null level or
 * a logout wipes it, and per-entry seeds keep generated shapes stable from frame to frame.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.client.ClientEffectManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiShockwaveRenderer {
    /**
     * Variant ids, matched against the flags given to add. STOMP has no case label of its own;
     * every per-variant switch handles it through the default branch.
     */
    static final int STOMP = 0;
    static final int DUST_RING = 1;
    static final int RAGEFIRE = 2;
    static final int THUNDER_RIFT = 3;
    static final int FLOWER_LORD = 4;
    static final int BURIED_MOUNTAIN = 5;

    /**
     * Squared limit of 72 blocks. Entries whose center is farther from the camera are skipped at
     * render time but still age out.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72D * 72D;
    /**
     * Cap on stored footfalls. add drops the oldest one once the list holds this many.
     */
    private static final int MAX_FOOTFALLS = 64;
    /**
     * Kept in insertion order, so index 0 is always the oldest footfall and is the one evicted
     * first.
     */
    private static final List<Footfall> FOOTFALLS = new ArrayList<>();
    /**
     * May hold several fields per owner: the current one plus older ones still fading out after
     * being replaced.
     */
    private static final List<Field> FIELDS = new ArrayList<>();
    /**
     * The one field per owner that new beats extend. Older fields for that owner stay in FIELDS
     * until they expire.
     */
    private static final Map<Integer, Field> ACTIVE_FIELDS = new HashMap<>();
    /**
     * The latest step per owner. The next step reads it to decide whether to chain a link back to
     * it.
     */
    private static final Map<Integer, Footfall> LAST_FOOTFALL = new HashMap<>();

    /**
     * The level the stored effects belong to. It is null after clear, so the next ensureLevel
     * always rebinds it.
     */
    private static ClientLevel activeLevel;

    // Outline of one half of the hoof; mirrored on X for the other half.
    private static final double[] TOE_X = {0.030, 0.080, 0.122, 0.132, 0.112, 0.062, 0.030, 0.024};
    /**
     * Paired index by index with TOE_X, giving eight outline points in hoof-local units; z runs
     * along the hoof's length.
     */
    private static final double[] TOE_Z = {0.170, 0.152, 0.082, -0.020, -0.100, -0.140, -0.118, 0.0};
    /**
     * Filled by the static block below; hoof draws this mirror to complete the print.
     */
    private static final double[] TOE_X_LEFT = new double[TOE_X.length];

    static {
        // Negating each x mirrors the outline across the hoof's center line while reusing TOE_Z
        // unchanged.
        for (int i = 0; i < TOE_X.length; i++) TOE_X_LEFT[i] = -TOE_X[i];
    }

    /**
     * Palette for non-grass plants. plant picks one entry uniformly at random for each sprout.
     */
    private static final BlockState[] FLOWERS = {
            Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(),
            Blocks.f_50121_.m_49966_(), Blocks.f_50120_.m_49966_(),
            Blocks.f_50115_.m_49966_(), Blocks.f_50114_.m_49966_(),
            Blocks.f_50116_.m_49966_(), Blocks.f_50118_.m_49966_(),
            Blocks.f_50119_.m_49966_(), Blocks.f_50071_.m_49966_()
    };

    /**
     * Only static members are used, so instances are never created.
     */
    private OchokochiShockwaveRenderer() {
    }

    /**
     * Entry point for one impact from ownerId. Negative flags only trigger a teleport impact and
     * store nothing. With mainStomp false it records a Footfall and bursts its particles.
     * Otherwise it extends the owner's current Field, or replaces it when the variant, timing or
     * position no longer match, then counts a beat and spawns that beat's effects. seed feeds
     * every random stream for the entry, so equal inputs give equal visuals.
     */
    public static void add(int ownerId, Vec3 origin, float maxRadius, int flags, boolean mainStomp, float yRot, long seed) {
        // With no level loaded there is nothing to attach effects to. ensureLevel then drops
        // leftovers from a previous level before anything new is stored.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        ensureLevel(level);

        // The negative-flags path returns before the variant and ground lookups, so it never
        // touches the stored lists.
        if (flags < 0) {
            ClientEffectManager.playTeleportImpact(origin);
            return;
        }

        // The variant is derived from flags with the bounds 0 and 5, matching the six variant ids
        // above.
        int variant = Mth.m_14045_(flags, 0, 5);
        // The impact is re-seated on the ground below the origin, keeping its x and z. Every later
        // position is built from this ground point.
        double groundY = OchokochiWorld.groundY(level, origin.f_82479_, origin.f_82480_, origin.f_82481_);
        Vec3 ground = new Vec3(origin.f_82479_, groundY, origin.f_82481_);
        long now = level.m_46467_();
        // Floors the radius at 0.5, so a zero or negative maxRadius still gives a visible ring.
        // For example, maxRadius 0 becomes 0.5 and maxRadius 3 stays 3.
        float radius = Math.max(0.5F, maxRadius);

        // Steps that are not the main stomp never touch fields. They only add to FOOTFALLS and
        // LAST_FOOTFALL.
        if (!mainStomp) {
            Footfall last = LAST_FOOTFALL.get(ownerId);
            Vec3 chainFrom = null;
            // Chains to the owner's previous step only if it began at most 14 ticks ago and lies
            // within 12 blocks (compared as a square). For example, a step at tick 100 links to
            // one made at tick 114 but not at tick 115. The thunder variant draws a bolt along
            // this link.
            if (last != null && now - last.start <= 14 && last.center.m_82557_(ground) < 12D * 12D) {
                chainFrom = last.center;
            }
            Footfall footfall = new Footfall(level, ownerId, ground, radius, variant, yRot, seed, now, chainFrom);
            // At the cap, the oldest entry is dropped before appending, so the list never grows
            // past MAX_FOOTFALLS.
            if (FOOTFALLS.size() >= MAX_FOOTFALLS) FOOTFALLS.remove(0);
            FOOTFALLS.add(footfall);
            // Replaces any earlier entry, so only the newest step can become the next link.
            LAST_FOOTFALL.put(ownerId, footfall);
            onFootfall(level, footfall);
            return;
        }

        // A new field starts when the owner has none, the variant changed, more than 12 ticks
        // passed since the last beat, or the impact moved more than 1.5 blocks. With lastBeat at
        // 200, a beat at tick 212 extends the field and one at 213 starts a fresh one. The
        // replaced field stays in FIELDS to fade out.
        Field field = ACTIVE_FIELDS.get(ownerId);
        if (field == null || field.variant != variant
                || now - field.lastBeat > 12 || field.center.m_82557_(ground) > 1.5D * 1.5D) {
            field = new Field(level, ownerId, ground, radius, variant, yRot, seed, now);
            ACTIVE_FIELDS.put(ownerId, field);
            FIELDS.add(field);
        }
        // beat must run before onBeat. onBeat seeds from the updated beat count, treats beats - 1
        // as this beat's index, and stamps new arcs with lastBeat.
        field.beat(now);
        onBeat(level, field);
    }

    /**
     * Runs housekeeping once per client tick. Entries are only removed here and in clear;
     * rendering only reads them, apart from trimming arcs.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick runs the expiry pass once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A missing level means the world was left, so stored effects are dropped rather than kept
        // for the next level.
        if (level == null) {
            clear();
            return;
        }
        ensureLevel(level);
        long now = level.m_46467_();
        // A footfall lives for exactly footfallLife ticks. A RAGEFIRE step started at tick 100 is
        // still kept at tick 184 (84 ticks) and removed at tick 185.
        FOOTFALLS.removeIf(footfall -> now - footfall.start > footfallLife(footfall.variant));
        // Handles two field stages in one pass: release after more than 6 quiet ticks, then
        // removal once the fade has also passed.
        FIELDS.removeIf(field -> {
            long quiet = now - field.lastBeat;
            // The released flag makes the release fire only once per field, so the FLOWER_LORD
            // wither runs a single time even though this check repeats every tick.
            if (!field.released && quiet > 6) {
                field.released = true;
                if (field.variant == FLOWER_LORD) {
                    OchokochiProps.witherAround(field.center, field.radius + 0.6);
                }
            }
            // Removal waits for the quiet gap plus the variant's fade. A STOMP field (fade 22)
            // goes once more than 28 ticks pass without a beat.
            boolean expired = quiet > fieldFade(field.variant) + 6;
            // The map entry is cleared only if it still points at this field. A newer field for
            // the same owner may already have replaced it and must stay reachable.
            if (expired && ACTIVE_FIELDS.get(field.ownerId) == field) {
                ACTIVE_FIELDS.remove(field.ownerId);
            }
            return expired;
        });
        // Removing through values() also removes the map key. Forty ticks leaves ample margin over
        // the 14-tick chaining window.
        LAST_FOOTFALL.values().removeIf(footfall -> now - footfall.start > 40);
    }

    /**
     * Leaving the server drops every stored effect, so nothing carries over to the next
     * connection.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Compares by identity. Any different level object, including after a dimension change,
     * discards everything recorded for the old one before rebinding.
     */
    private static void ensureLevel(ClientLevel level) {
        if (activeLevel == level) return;
        clear();
        activeLevel = level;
    }

    /**
     * Resets activeLevel too, so rendering stays off until the next add or tick binds a level
     * again.
     */
    private static void clear() {
        FOOTFALLS.clear();
        FIELDS.clear();
        ACTIVE_FIELDS.clear();
        LAST_FOOTFALL.clear();
        activeLevel = null;
    }

    /**
     * Lifetime in ticks of a footfall per variant. fireFootfall also reads the RAGEFIRE value to
     * time the end of its scorch fade.
     */
    private static int footfallLife(int variant) {
        return switch (variant) {
            case RAGEFIRE -> 84;
            case DUST_RING -> 48;
            case THUNDER_RIFT -> 40;
            case FLOWER_LORD -> 36;
            case BURIED_MOUNTAIN -> 40;
            default -> 38;
        };
    }

    /**
     * Length in ticks of a field's fade, counted after its 6-tick quiet grace. The same value
     * drives both the render alpha and the expiry check, so a field is removed after it has had
     * its full fade span.
     */
    private static int fieldFade(int variant) {
        return switch (variant) {
            case RAGEFIRE -> 56;
            case DUST_RING -> 36;
            case THUNDER_RIFT -> 26;
            case FLOWER_LORD -> 30;
            case BURIED_MOUNTAIN -> 30;
            default -> 22;
        };
    }

    // ==================== Particles spawned on footfalls and beats ====================

    private static void onFootfall(ClientLevel level, Footfall f) {
        // XOR-ing the footfall seed with a per-purpose constant gives this burst its own
        // repeatable stream, separate from the bolt and flame streams built from the same seed.
        RandomSource random = RandomSource.m_216335_(f.seed ^ 0x464F4F5446414C4CL);
        switch (f.variant) {
            // A fan of 11 motes kicked out ahead of the step, plus 3 slow puffs that hang over the
            // print.
            case DUST_RING -> {
                // The mote tint is the ground's dust color blended toward a fixed color; it is
                // computed once for all 11 motes.
                int color = OchokochiBrush.blend(f.dust, 0xE8DCC4, 0.25F);
                for (int i = 0; i < 11; i++) {
                    // The spread is 230 degrees wide, centred on the facing angle, so motes land
                    // within about 115 degrees either side of forward.
                    double a = f.forwardAngle + (random.m_188500_() - 0.5) * Math.toRadians(230);
                    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vec3 pos = f.center.m_82549_(dir.m_82490_(0.9 + random.m_188500_() * 0.5))
                            .m_82520_(0, 0.12 + random.m_188500_() * 0.2, 0);
                    OchokochiMotes.spawn(pos, dir.m_82490_(0.22 + random.m_188500_() * 0.1).m_82520_(0, 0.015, 0),
                            0.28F, 0.95F, color, 0.34F, 26 + random.m_188503_(9), false, 0.86F, 0.0005F);
                }
                for (int i = 0; i < 3; i++) {
                    Vec3 pos = f.center.m_82520_((random.m_188500_() - 0.5) * 0.6, 0.18, (random.m_188500_() - 0.5) * 0.6);
                    OchokochiMotes.spawn(pos, new Vec3(0, 0.008, 0), 0.35F, 1.2F, f.dust, 0.2F, 55, false, 0.95F, 0F);
                }
            }
            // Smoke drifts slightly against the step direction and rises, then six embers follow.
            case RAGEFIRE -> {
                Vec3 back = f.forward.m_82490_(-0.02);
                for (int i = 0; i < 3; i++) {
                    Vec3 pos = f.center.m_82520_((random.m_188500_() - 0.5) * 0.5, 0.3, (random.m_188500_() - 0.5) * 0.5);
                    OchokochiMotes.spawn(pos, back.m_82520_(0, 0.02, 0), 0.25F, 1.1F,
                            0x2B2523, 0.26F, 55 + random.m_188503_(16), false, 0.97F, 0.0015F)
                            .fadeTo(0x46413D);
                }
                embers(f.center, random, 6, 0.10);
            }
            // The THUNDER_RIFT case adds only sparks here; its bolts are drawn later by
            // thunderFootfall.
            case THUNDER_RIFT -> sparks(level, f.center, random, 4);
            // Six plants sprout at random angles 0.35 to 1.2 blocks from the print, each re-seated
            // on the ground. The sixth (i == 5) is always grass.
            case FLOWER_LORD -> {
                for (int i = 0; i < 6; i++) {
                    double angle = random.m_188500_() * 6.2831855F;
                    double distance = 0.35 + random.m_188500_() * 0.85;
                    Vec3 pos = f.center.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
                    pos = snap(level, pos);
                    plant(level, pos, random, random.m_188503_(4), 16 + random.m_188503_(8), i == 5);
                }
                pollen(f.center, random, 6);
            }
            // Rocks burst out on both sides of the step (side -1 then +1), a small random count
            // per side. Each sits 0.75 to 1.55 blocks sideways and up to 0.9 blocks behind the
            // print.
            case BURIED_MOUNTAIN -> {
                for (int side = -1; side <= 1; side += 2) {
                    int count = 1 + random.m_188503_(2);
                    for (int i = 0; i < count; i++) {
                        double dist = 0.75 + random.m_188500_() * 0.8;
                        double back = random.m_188500_() * 0.9;
                        Vec3 pos = f.center.m_82549_(f.right.m_82490_(side * dist)).m_82546_(f.forward.m_82490_(back));
                        pos = snap(level, pos);
                        // The push points outward on the rock's side and slightly backward, so
                        // debris flies away from the stride.
                        Vec3 pushDir = f.right.m_82490_(side).m_82546_(f.forward.m_82490_(0.35)).m_82541_();
                        // The rock block is chosen from the ground state at the rock's own snapped
                        // position, not at the print.
                        BlockState rock = OchokochiWorld.rockFor(level,
                                OchokochiWorld.groundState(level, pos.f_82479_, pos.f_82480_, pos.f_82481_), random);
                        float width = 0.45F + random.m_188501_() * 0.25F;
                        OchokochiProps.rock(pos, rock, pushDir,
                                0.30F + random.m_188501_() * 0.30F,
                                random.m_188501_() * 6.2831855F,
                                width,
                                0.7F + random.m_188501_() * 0.55F,
                                width * (0.9F + random.m_188501_() * 0.3F),
                                random.m_188503_(3),
                                3, 9 + random.m_188503_(4), 14);
                        // Each rock gets its own small dust puff, using the footfall's dust color.
                        dustBurst(pos, f.dust, random, 2, 0.05);
                    }
                }
                // One sound per BURIED_MOUNTAIN footfall, with a slightly randomised pitch.
                level.m_7785_(f.center.f_82479_, f.center.f_82480_, f.center.f_82481_, SoundEvents.f_144233_,
                        SoundSource.PLAYERS, 0.45F, 0.55F + random.m_188501_() * 0.1F, false);
            }
            default -> {
                // The plain stomp throws block debris on a ring at 35% of the radius, then two
                // dust puffs.
                groundDebris(level, f.center, f.ground, random, 6, f.radius * 0.35);
                dustBurst(f.center, f.dust, random, 2, 0.03);
            }
        }
    }

    private static void onBeat(ClientLevel level, Field field) {
        // The stream is keyed by seed plus beat count times a constant, so each beat gets a
        // different yet reproducible pattern. k is the zero-based index of this beat, since beat
        // already incremented beats.
        RandomSource random = RandomSource.m_216335_(field.seed + field.beats * 0x9E3779B97F4A7C15L);
        int k = field.beats - 1;
        switch (field.variant) {
            // Six motes start on the field's edge and drift outward and upward.
            case DUST_RING -> {
                int color = OchokochiBrush.blend(field.dust, 0xE8DCC4, 0.25F);
                for (int i = 0; i < 6; i++) {
                    double angle = random.m_188500_() * 6.2831855F;
                    Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    OchokochiMotes.spawn(field.center.m_82549_(dir.m_82490_(field.radius)).m_82520_(0, 0.2, 0),
                            dir.m_82490_(0.06).m_82520_(0, 0.035, 0), 0.30F, 0.9F, color, 0.26F, 30, false, 0.9F, 0F);
                }
            }
            // Two smoke puffs and an ember cluster appear at random points on the field's rim.
            case RAGEFIRE -> {
                for (int i = 0; i < 2; i++) {
                    double angle = random.m_188500_() * 6.2831855F;
                    Vec3 pos = field.center.m_82520_(Math.cos(angle) * field.radius, 0.45, Math.sin(angle) * field.radius);
                    OchokochiMotes.spawn(pos, new Vec3(0, 0.03, 0), 0.30F, 1.3F,
                            0x2A2422, 0.24F, 60, false, 0.97F, 0.0012F).fadeTo(0x46413D);
                }
                double angle = random.m_188500_() * 6.2831855F;
                embers(field.center.m_82520_(Math.cos(angle) * field.radius, 0, Math.sin(angle) * field.radius),
                        random, 3, 0.08);
            }
            // Up to two vertical arcs rise from the tips of crack segments revealed so far. A null
            // tip means no segment is live yet, so the loop stops early.
            case THUNDER_RIFT -> {
                for (int i = 0; i < 2; i++) {
                    Vec3 tip = field.randomTip(random);
                    if (tip == null) break;
                    // Arcs take lastBeat as their start, which beat just set to now. thunderField
                    // ages each arc from this beat and drops it after 5 ticks.
                    field.arcs.add(new Arc(tip, 0.6F + random.m_188501_() * 0.6F,
                            random.m_188505_(), field.lastBeat));
                }
                Vec3 tip = field.randomTip(random);
                if (tip != null) sparks(level, tip, random, 3);
            }
            case FLOWER_LORD -> {
                // Rings widen over eight beats and then wrap around. The third beat (k = 2) plants
                // 7 sprouts on a 1.62-block ring; the ninth (k = 8) wraps back to 5 sprouts at
                // 0.9.
                int wave = k % 8;
                double radius = 0.9 + 0.36 * wave;
                int count = 5 + wave;
                double offset = random.m_188500_() * 6.2831855F;
                for (int i = 0; i < count; i++) {
                    double angle = offset + 6.2831855F * i / count + (random.m_188500_() - 0.5) * 0.35;
                    Vec3 pos = field.center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                    pos = snap(level, pos);
                    // Every even-indexed sprout is grass. The r value cycles 0, 1, 2 around the
                    // ring.
                    plant(level, pos, random, i % 3, 16 + random.m_188503_(6), (i & 1) == 0);
                }
                pollen(field.center.m_82520_(0, 0.1, 0), random, 2);
            }
            // Rock rings widen over four beats and then wrap. The fourth beat (k = 3) raises 12
            // rocks on a 2.89-block ring at a base height of 1.21. The offset turns each ring 0.37
            // rad further, so rings don't line up.
            case BURIED_MOUNTAIN -> {
                int wave = k % 4;
                double radius = 1.15 + 0.58 * wave;
                int count = 6 + wave * 2;
                float height = 0.55F + 0.22F * wave;
                double offset = k * 0.37;
                for (int i = 0; i < count; i++) {
                    double angle = offset + 6.2831855F * i / count + (random.m_188500_() - 0.5) * 0.25;
                    Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    Vec3 pos = field.center.m_82549_(dir.m_82490_(radius * (0.94 + random.m_188500_() * 0.12)));
                    pos = snap(level, pos);
                    BlockState rock = OchokochiWorld.rockFor(level,
                            OchokochiWorld.groundState(level, pos.f_82479_, pos.f_82480_, pos.f_82481_), random);
                    float width = 0.5F + 0.1F * wave + random.m_188501_() * 0.15F;
                    OchokochiProps.rock(pos, rock, dir,
                            0.28F + 0.12F * wave + random.m_188501_() * 0.12F,
                            random.m_188501_() * 6.2831855F,
                            width,
                            height * (0.8F + random.m_188501_() * 0.4F),
                            width * (0.85F + random.m_188501_() * 0.3F),
                            i % 3, 3, 7, 12);
                }
                // Eight dust motes use the same ring radius as this beat's rocks.
                for (int i = 0; i < 8; i++) {
                    double angle = random.m_188500_() * 6.2831855F;
                    Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    OchokochiMotes.spawn(field.center.m_82549_(dir.m_82490_(radius)).m_82520_(0, 0.15, 0),
                            dir.m_82490_(0.05).m_82520_(0, 0.02, 0), 0.25F, 0.8F, field.dust, 0.28F, 28, false, 0.9F, 0F);
                }
                // The rumble plays only on wave-0 beats: the 1st, 5th, 9th and so on.
                if (wave == 0) level.m_7785_(field.center.f_82479_, field.center.f_82480_, field.center.f_82481_,
                        SoundEvents.f_144108_, SoundSource.PLAYERS, 0.6F, 0.5F, false);
            }
            default -> groundDebris(level, field.center, field.ground, random, 4, field.radius);
        }
    }

    /**
     * Grass sprouts use one of two grass states, picked at random, and get a tint queried at pos.
     * A tint result of -1 falls back to a fixed color. Flower sprouts take a random FLOWERS entry
     * and pass 0xFFFFFF.
     */
    private static void plant(ClientLevel level, Vec3 pos, RandomSource random, int r, int hold, boolean grass) {
        BlockState plant = grass
                ? (random.m_188503_(3) == 0 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_())
                : FLOWERS[random.m_188503_(FLOWERS.length)];
        int green = grass
                ? Minecraft.m_91087_().m_91298_().m_92577_(plant, level, BlockPos.m_274446_(pos), 0)
                : 0xFFFFFF;
        OchokochiProps.flower(pos, plant, 0.85F + random.m_188501_() * 0.3F,
                random.m_188501_() * 6.2831855F, r, 5, hold, 14, green == -1 ? 0x7FB24F : green);
    }

    /**
     * Pollen motes start within a 1.6-by-1.6 square around center, 0.2 to 0.6 above it. They rise
     * at a steady rate with a slight sideways drift and flicker.
     */
    private static void pollen(Vec3 center, RandomSource random, int count) {
        for (int i = 0; i < count; i++) {
            Vec3 pos = center.m_82520_((random.m_188500_() - 0.5) * 1.6,
                    0.2 + random.m_188500_() * 0.4, (random.m_188500_() - 0.5) * 1.6);
            OchokochiMotes.spawn(pos, new Vec3((random.m_188500_() - 0.5) * 0.02, 0.018,
                            (random.m_188500_() - 0.5) * 0.02),
                    0.05F, 0.03F, 0xF2E6A0, 0.6F, 36 + random.m_188503_(12), true, 0.96F, 0F)
                    .flicker();
        }
    }

    /**
     * Each ember rises at speed plus up to 0.05. Its sideways velocity stays within half of speed
     * either way.
     */
    private static void embers(Vec3 center, RandomSource random, int count, double speed) {
        for (int i = 0; i < count; i++) {
            Vec3 velocity = new Vec3((random.m_188500_() - 0.5) * speed, speed + random.m_188500_() * 0.05,
                    (random.m_188500_() - 0.5) * speed);
            OchokochiMotes.spawn(center.m_82520_(0, 0.15, 0), velocity, 0.045F, 0.02F,
                    0xFFB050, 0.9F, 22 + random.m_188503_(11), true, 0.95F, -0.004F)
                    .fadeTo(0xC02A0A).flicker();
        }
    }

    /**
     * Puffs start 0.12 above center and spread at a random heading with horizontal speed equal to
     * speed, plus a small fixed lift.
     */
    private static void dustBurst(Vec3 center, int dust, RandomSource random, int count, double speed) {
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * 6.2831855F;
            OchokochiMotes.spawn(center.m_82520_(0, 0.12, 0), new Vec3(Math.cos(angle) * speed, 0.02, Math.sin(angle) * speed),
                    0.2F, 0.7F, dust, 0.3F, 26, false, 0.9F, 0F);
        }
    }

    /**
     * Sparks appear within 0.2 of the point horizontally and 0.1 above it, and are thrown upward
     * at 0.15 with a random sideways spread.
     */
    private static void sparks(ClientLevel level, Vec3 at, RandomSource random, int count) {
        for (int i = 0; i < count; i++) {
            level.m_7106_(ParticleTypes.f_175830_,
                    at.f_82479_ + (random.m_188500_() - 0.5) * 0.4, at.f_82480_ + 0.1,
                    at.f_82481_ + (random.m_188500_() - 0.5) * 0.4,
                    (random.m_188500_() - 0.5) * 0.3, 0.15, (random.m_188500_() - 0.5) * 0.3);
        }
    }

    /**
     * Returns early when the ground state fails the first check or its render shape isn't MODEL.
     * Otherwise count block particles of that state start on a ring of ringRadius and fly outward
     * along their own angle.
     */
    private static void groundDebris(ClientLevel level, Vec3 center, BlockState ground, RandomSource random,
                                     int count, double ringRadius) {
        if (ground.m_60795_() || ground.m_60799_() != RenderShape.MODEL) return;
        BlockParticleOption options = new BlockParticleOption(ParticleTypes.f_123794_, ground);
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * 6.2831855F;
            level.m_7106_(options,
                    center.f_82479_ + Math.cos(angle) * ringRadius, center.f_82480_ + 0.1,
                    center.f_82481_ + Math.sin(angle) * ringRadius,
                    Math.cos(angle) * 0.18, 0.14 + random.m_188500_() * 0.1, Math.sin(angle) * 0.18);
        }
    }

    /**
     * Re-seats a point on the ground, keeping x and z. groundY is asked from 0.6 above the point's
     * height.
     */
    private static Vec3 snap(ClientLevel level, Vec3 point) {
        return new Vec3(point.f_82479_,
                OchokochiWorld.groundY(level, point.f_82479_, point.f_82480_ + 0.6, point.f_82481_), point.f_82481_);
    }

    // ==================== Rendering ====================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens only after particles, so the effects are layered over them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Returns before opening a brush when nothing is stored.
        if (FOOTFALLS.isEmpty() && FIELDS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Entries recorded for another level are not drawn until the next tick rebinds or clears
        // them.
        if (level == null || level != activeLevel) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Adding the partial tick gives a fractional time, so animations move smoothly between
        // ticks.
        double now = level.m_46467_() + event.getPartialTick();
        // One brush serves the whole frame. Every draw below goes through it, and finish at the
        // end must always be reached once begin has run.
        OchokochiBrush brush = OchokochiBrush.begin(event.getPoseStack(), camera);

        for (Footfall footfall : FOOTFALLS) {
            // Culled entries keep aging, so they resume at the correct point if the camera comes
            // back in range.
            if (footfall.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            float age = (float) (now - footfall.start);
            switch (footfall.variant) {
                case DUST_RING -> dustFootfall(brush, footfall, age);
                case RAGEFIRE -> fireFootfall(brush, footfall, age, now);
                case THUNDER_RIFT -> thunderFootfall(brush, footfall, age, now);
                case FLOWER_LORD -> flowerFootfall(brush, footfall, age);
                case BURIED_MOUNTAIN -> mountainFootfall(brush, footfall, age);
                default -> stompFootfall(brush, footfall, age);
            }
        }

        for (Field field : FIELDS) {
            if (field.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            // Alpha ramps in over the first 3 ticks of the field, holds until 6 quiet ticks, then
            // ramps out over fieldFade. A STOMP field 10 ticks after its last beat is 4 ticks into
            // its 22-tick fade.
            float sinceBeat = (float) (now - field.lastBeat);
            float appear = OchokochiBrush.smooth((float) (now - field.start) / 3F);
            float disappear = 1F - OchokochiBrush.smooth((sinceBeat - 6F) / fieldFade(field.variant));
            float alpha = appear * disappear;
            // Near-invisible fields are skipped, saving their geometry.
            if (alpha <= 0.003F) continue;
            // 1 right after a beat, falling to 0 over 5 ticks
            float charge = 1F - Mth.m_14036_(sinceBeat / 5F, 0F, 1F);

            switch (field.variant) {
                case DUST_RING -> dustField(brush, field, alpha, now);
                case RAGEFIRE -> fireField(brush, field, alpha, charge, now);
                case THUNDER_RIFT -> thunderField(brush, field, alpha, charge, now, sinceBeat);
                case FLOWER_LORD -> flowerField(brush, field, alpha, charge, now);
                case BURIED_MOUNTAIN -> mountainField(brush, field, alpha);
                default -> stompField(brush, field, alpha, charge, now);
            }
        }
        // Must run once after every draw in the frame.
        brush.finish();
    }

    // --- STOMP ---

    private static void stompFootfall(OchokochiBrush brush, Footfall f, float age) {
        // The print holds for 16 ticks and then fades over 22. The shock ring expands to full
        // radius within 7 ticks, thinning from 0.20 to 0.04 wide as it goes.
        float fade = 1F - OchokochiBrush.smooth((age - 16F) / 22F);
        hoof(brush, brush.matter, f.center.m_82520_(0, 0.015, 0), f.yaw, 1.35, 0x2A2016, 0.55F * fade, 0.30F * fade);

        float t = Mth.m_14036_(age / 7F, 0F, 1F);
        if (t < 1F) {
            double radius = f.radius * OchokochiBrush.easeOut(t);
            brush.groundRing(brush.matter, f.center.m_82520_(0, 0.03, 0), radius, 0.16 * (1F - t) + 0.04,
                    0xE4D8BF, 0.40F * (1F - t));
            brush.groundRing(brush.glow, f.center.m_82520_(0, 0.035, 0), radius, 0.05,
                    0xFFF0D0, 0.16F * (1F - t));
        }
    }

    /**
     * Draws a standing rim that brightens with charge after each beat, ripple rings from recent
     * beats, cracks that multiply with beats, and a large hoof print.
     */
    private static void stompField(OchokochiBrush brush, Field f, float alpha, float charge, double now) {
        Vec3 c = f.center;
        float pulse = 0.26F + 0.20F * charge;
        brush.groundRing(brush.matter, c.m_82520_(0, 0.03, 0), f.radius, 0.06, 0xD9CDB3, pulse * alpha);
        brush.groundRing(brush.glow, c.m_82520_(0, 0.035, 0), f.radius, 0.035,
                0xFFF0D0, (0.08F + 0.18F * charge) * alpha);

        // Each stored beat tick sends a ripple out across the field over 6 ticks. Slot order
        // doesn't matter, because each ripple depends only on its own tick.
        for (long beatTick : f.recentBeats()) {
            float t = (float) (now - beatTick) / 6F;
            // Skips beats whose 6-tick ripple is over or has not started yet.
            if (t < 0F || t >= 1F) continue;
            brush.groundRing(brush.matter, c.m_82520_(0, 0.032, 0), f.radius * OchokochiBrush.easeOut(t),
                    0.03 + 0.10 * (1F - t), 0xE4D8BF, 0.32F * (1F - t) * alpha);
        }
        // At most 10 cracks, one more per beat. cracks reseeds each call, so existing cracks keep
        // their shape as new ones appear.
        cracks(brush, f, Math.min(f.beats, 10), 0x21180F, 0.55F * alpha);
        hoof(brush, brush.matter, c.m_82520_(0, 0.016, 0), f.yaw, 1.60, 0x2A2016, 0.5F * alpha, 0.28F * alpha);
    }

    // --- DUST RING ---

    private static void dustFootfall(OchokochiBrush brush, Footfall f, float age) {
        // The dust patch and print hold for 14 ticks, then fade over 32.
        float fade = 1F - OchokochiBrush.smooth((age - 14F) / 32F);
        brush.groundDisc(brush.matter, f.center.m_82520_(0, 0.02, 0), 1.0, f.dust, 0.22F * fade, 0F);
        hoof(brush, brush.matter, f.center.m_82520_(0, 0.022, 0), f.yaw, 1.35,
                OchokochiBrush.blend(f.dust, 0, 0.45F), 0.4F * fade, 0.20F * fade);
    }

    private static void dustField(OchokochiBrush brush, Field f, float alpha, double now) {
        Vec3 c = f.center;
        int haze = OchokochiBrush.blend(f.dust, 0xE8DCC4, 0.25F);
        // Columns grow 0.06 per beat from 0.35 and stop at 1.1. Five beats give 0.65, and the cap
        // is reached on the 13th beat.
        float columnHeight = Math.min(1.1F, 0.35F + f.beats * 0.06F);
        double spin = (now - f.start) * 0.045;

        brush.groundDisc(brush.matter, c.m_82520_(0, 0.02, 0), f.radius * 0.9, f.dust, 0.14F * alpha, 0F);
        // 28 puffs orbit the rim, turning 0.045 rad per tick. Their orbit wobbles 0.18 in and out
        // in a three-lobed pattern.
        int puffs = 28;
        for (int i = 0; i < puffs; i++) {
            double angle = 6.2831855F * i / (double) puffs + spin;
            double orbit = f.radius + 0.18 * Math.sin(angle * 3 + now * 0.1);
            float shine = 0.8F + 0.2F * Mth.m_14031_(i * 1.3F + clock(now) * 0.2F);
            // The upper layer sits higher as the column grows, is larger, uses the haze color, and
            // is 35% fainter.
            for (int layer = 0; layer < 2; layer++) {
                double height = 0.25 + layer * 0.45 * columnHeight;
                Vec3 position = c.m_82520_(Math.cos(angle) * orbit, height, Math.sin(angle) * orbit);
                brush.sprite(brush.matter, position, 0.55 + 0.20 * layer,
                        layer == 0 ? f.dust : haze, 0.20F * (1F - 0.35F * layer) * shine * alpha);
            }
        }
    }

    // --- RAGEFIRE ---

    private static void fireFootfall(OchokochiBrush brush, Footfall f, float age, double now) {
        // The scorch fades over the last 24 ticks of the 84-tick life, ages 60 to 84. Heat cools
        // to zero earlier, at age 62, so the glowing print dies before the dark mark.
        float life = footfallLife(RAGEFIRE);
        float fade = 1F - OchokochiBrush.smooth((age - (life - 24F)) / 24F);
        float heat = 1F - Mth.m_14036_(age / 62F, 0F, 1F);
        Vec3 ground = f.center.m_82520_(0, 0.014, 0);

        brush.groundDisc(brush.matter, ground, 0.8, 0x150D09, 0.50F * fade, 0F);
        hoof(brush, brush.matter, ground.m_82520_(0, 0.002, 0), f.yaw, 1.05, 0x0E0806, 0.62F * fade, 0.40F * fade);
        hoof(brush, brush.glow, ground.m_82520_(0, 0.004, 0), f.yaw, 1.40, emberColor(heat),
                0.25F * heat, 0.95F * (float) Math.pow(heat, 0.7));

        if (age < 20F) {
            // Flames burn only in the first 20 ticks and shrink as births falls. The fixed seed
            // keeps each of the 7 flame bases in the same place every frame.
            float births = Mth.m_14116_(1F - age / 20F);
            RandomSource random = RandomSource.m_216335_(f.seed ^ 0x544F4E475545L);
            for (int i = 0; i < 7; i++) {
                double angle = random.m_188500_() * 6.2831855F;
                double spread = 0.25 + random.m_188500_() * 0.3;
                Vec3 base = f.center.m_82520_(Math.cos(angle) * spread, 0.02, Math.sin(angle) * spread);
                float height = (0.3F + 0.35F * random.m_188501_()) * births
                        * (0.75F + 0.25F * Mth.m_14031_(clock(now) * 0.9F + i));
                flame(brush, base, height, 0.09F, clock(now) + i * 2.3F, 1F);
            }
        }

        // A hot ring expands to full radius within 5 ticks.
        float t = age / 5F;
        if (t < 1F) {
            brush.groundRing(brush.glow, f.center.m_82520_(0, 0.04, 0),
                    f.radius * OchokochiBrush.easeOut(t), 0.09,
                    0xFF7A2A, 0.38F * (1F - t));
        }
    }

    /**
     * Draws a charred disc, glowing fire cracks that lengthen with beats, a rim that pulses with
     * charge, and a ring of 24 flames.
     */
    private static void fireField(OchokochiBrush brush, Field f, float alpha, float charge, double now) {
        Vec3 c = f.center;
        brush.groundDisc(brush.matter, c.m_82520_(0, 0.013, 0), f.radius * 1.02, 0x140C08, 0.34F * alpha, 0.05F * alpha);
        // Glow rises 0.09 per beat from 0.25 and is capped at 1. A 5-point crack shows round(4 ×
        // glow) segments, at least 1: one on beat 1, two on beat 3, and all four by beat 9.
        float glow = Math.min(1F, 0.25F + f.beats * 0.09F);

        for (int index = 0; index < f.cracks.size(); index++) {
            Vec3[] crack = f.cracks.get(index);
            int visible = Math.max(1, Math.round((crack.length - 1) * glow));
            for (int i = 0; i < visible; i++) {
                // Taking now modulo 1000 keeps the float sine argument small.
                float flicker = 0.75F + 0.25F * Mth.m_14031_((float) (now % 1000) * 0.7F + i * 1.9F + index * 2.3F);
                Vec3 a = c.m_82549_(crack[i]).m_82520_(0, 0.020, 0);
                Vec3 b = c.m_82549_(crack[i + 1]).m_82520_(0, 0.020, 0);
                // Segment i of a 5-point crack tapers by i/5. For i = 3 the taper is 0.4, so the
                // outer strip narrows from 0.028 to 0.014.
                float taper = 1F - (float) i / crack.length;
                brush.groundStrip(brush.glow, a, b, 0.07 * taper, 0.07 * (taper - 0.2F), 0xFF6A1E,
                        0.50F * flicker * alpha, 0.50F * flicker * alpha);
                brush.groundStrip(brush.glow, a, b, 0.018 * taper, 0.014 * taper, 0xFFD08A,
                        0.60F * flicker * alpha, 0.60F * flicker * alpha);
            }
        }

        brush.groundRing(brush.glow, c.m_82520_(0, 0.04, 0), f.radius, 0.12,
                0xFF5A1A, (0.18F + 0.25F * charge) * alpha);

        // A fixed seed gives the 24 rim flames the same placement and size variation every frame;
        // only their height animates.
        RandomSource random = RandomSource.m_216335_(f.seed ^ 0x52494E47L);
        for (int i = 0; i < 24; i++) {
            double angle = 6.2831855F * i / 24.0 + (random.m_188500_() - 0.5) * 0.15;
            double orbit = f.radius * (0.95 + random.m_188500_() * 0.07);
            Vec3 base = c.m_82520_(Math.cos(angle) * orbit, 0.02, Math.sin(angle) * orbit);
            float height = (0.25F + 0.5F * charge + 0.12F * Mth.m_14031_(clock(now) * 0.8F + i * 1.7F))
                    * (0.7F + 0.3F * random.m_188501_());
            flame(brush, base, height * alpha, 0.10F, clock(now) + i * 1.3F, alpha);
        }
    }

    /**
     * Builds a 6-point ribbon rising height from base. It sways more toward the tip, narrows to
     * 10% width, and shifts color up the flame. A second, narrower core reaches 60% of the height.
     * Flames too short or too faint are skipped.
     */
    private static void flame(OchokochiBrush brush, Vec3 base, float height, float width, float time, float alpha) {
        if (height < 0.02F || alpha <= 0.01F) return;
        int steps = 6;
        Vec3[] outline = new Vec3[steps];
        float[] widths = new float[steps];
        float[] alphas = new float[steps];
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            // t runs 0, 0.2, 0.4, 0.6, 0.8, 1 from base to tip.
            float t = (float) i / (steps - 1);
            double sway = Math.sin(time * 0.9 + t * 3.0) * 0.05 * t;
            outline[i] = base.m_82520_(sway, height * t, Math.cos(time * 0.7 + t * 2.0) * 0.04 * t);
            widths[i] = width * (1F - t * 0.9F);
            alphas[i] = 0.62F * alpha * (1F - t * 0.5F);
            colors[i] = OchokochiBrush.ramp(t, 0xFF8A28, 0xFF4A12, 0x9A1C08);
        }
        brush.ribbon(brush.glow, outline, steps, widths, alphas, colors);

        // The core reuses the widths, alphas and colors arrays, refilling them after the outer
        // ribbon has been drawn.
        Vec3[] core = new Vec3[steps];
        for (int i = 0; i < steps; i++) {
            float t = (float) i / (steps - 1);
            Vec3 inner = outline[i];
            core[i] = base.m_82520_((inner.f_82479_ - base.f_82479_) * 0.6, height * 0.6 * t,
                    (inner.f_82481_ - base.f_82481_) * 0.6);
            widths[i] = width * 0.45F * (1F - t * 0.9F);
            alphas[i] = 0.75F * alpha;
            colors[i] = OchokochiBrush.ramp(t, 0xFFF0B8, 0xFFC45A);
        }
        brush.ribbon(brush.glow, core, steps, widths, alphas, colors);
    }

    /**
     * Wrapping the time at 24000 before the float cast keeps enough precision for smooth sine
     * animation late in a long session.
     */
    private static float clock(double now) {
        return (float) (now % 24000D);
    }

    /**
     * Maps heat to a color, from its coolest end at 0 to its hottest at 1.
     */
    private static int emberColor(float heat) {
        return OchokochiBrush.ramp(heat, 0x2A0703, 0x9E260A, 0xF06418, 0xFFC56A);
    }

    // --- THUNDER RIFT ---

    private static void thunderFootfall(OchokochiBrush brush, Footfall f, float age, double now) {
        // A bright flash shrinks over the first 4 ticks. An impact ring expands within 4.5 ticks.
        if (age < 4F) {
            float flash = 1F - age / 4F;
            brush.sprite(brush.glow, f.center.m_82520_(0, 0.25, 0), 1.1 * flash + 0.2, 0xDFF8FF, 0.75F * flash);
        }
        float t = age / 4.5F;
        if (t < 1F) {
            brush.groundRing(brush.glow, f.center.m_82520_(0, 0.05, 0), f.radius * OchokochiBrush.easeOut(t),
                    0.05, 0x9FE6FF, 0.5F * (1F - t));
        }

        // Bolt jitter is reseeded once every 2 ticks, so the lightning reshapes at that rate
        // instead of every frame.
        long bucket = (long) Math.floor(now / 2.0);
        for (int b = 0; b < f.bolts.size(); b++) {
            Bolt bolt = f.bolts.get(b);
            // Each bolt appears after its own delay, grows over 3 ticks, holds, and then fades
            // over 8 more.
            float local = age - bolt.delay;
            if (local < 0F) continue;
            float grow = Mth.m_14036_(local / 3F, 0F, 1F);
            float fade = 1F - OchokochiBrush.smooth((local - 5F) / 8F);
            if (fade <= 0F) continue;
            // Growth reveals a prefix of the bolt's points, never fewer than 2. A 7-point bolt at
            // half growth shows round(3.5) = 4 points.
            int steps = Math.max(2, Math.round(bolt.points.length * grow));
            Vec3[] points = jittered(f.center, bolt.points, steps, f.seed + b * 31L + bucket, 0.10);
            lightning(brush, points, steps, fade, 1F);
        }

        // A chained step leaves a dark scar from the previous print, gone by about age 36. A
        // crackling bolt along the same line fades out by about age 16.
        if (f.link != null) {
            float linkFade = 1F - OchokochiBrush.smooth((age - 2F) / 14F);
            float scar = 1F - OchokochiBrush.smooth((age - 10F) / 26F);
            brush.groundStrip(brush.matter, f.link.m_82520_(0, 0.015, 0), f.center.m_82520_(0, 0.015, 0),
                    0.14, 0.14, 0x0F1318, 0.32F * scar, 0.32F * scar);
            if (linkFade > 0F) {
                int steps = 12;
                Vec3[] points = new Vec3[steps];
                Vec3 delta = f.center.m_82546_(f.link);
                for (int i = 0; i < steps; i++) {
                    // Points are offsets from the link, evenly spaced toward the center and lifted
                    // 0.08. jittered then adds the link back.
                    points[i] = delta.m_82490_((double) i / (steps - 1)).m_82520_(0, 0.08, 0);
                }
                points = jittered(f.link, points, steps, f.seed ^ bucket, 0.28);
                lightning(brush, points, steps, linkFade, 0.8F);
            }
        }
    }

    /**
     * Draws the crack tree up to the revealed generation, short-lived arcs, and a central glow
     * that pulses with charge.
     */
    private static void thunderField(OchokochiBrush brush, Field f, float alpha, float charge, double now, float sinceBeat) {
        Vec3 c = f.center.m_82520_(0, 0.03, 0);
        // One crack generation is revealed per beat, up to the tree's 12 generations.
        int live = Math.min(f.beats, 12);
        long frame = (long) Math.floor(now);

        for (Segment segment : f.segments) {
            if (segment.generation > live) continue;
            // Earlier generations are drawn in full. The newest one grows out over 2 ticks after
            // the beat.
            float build = segment.generation < live ? 1F : Mth.m_14036_(sinceBeat / 2F, 0F, 1F);
            // After a pause the outer generations fade first. Generation 12 starts fading at 4
            // quiet ticks, while generation 1 holds until 12.8.
            float fade = 1F - OchokochiBrush.smooth((sinceBeat - 4F - (12 - segment.generation) * 0.8F) / 8F);
            // Mixing the segment hash with the whole tick gives each segment its own flicker that
            // changes once per tick. Bits 40 to 47 map to a brightness factor between 0.7 and 1.0.
            long flicker = (segment.hash + frame) * 0x9E3779B97F4A7C15L;
            float sparkle = 0.7F + 0.3F * ((flicker >>> 40) & 0xFFL) / 255F;
            // Deeper generations are dimmer, down to about 76% at generation 12.
            float a = alpha * fade * sparkle * (1F - (segment.generation - 1) / 14F * 0.3F);
            if (a <= 0.003F) continue;
            Vec3 from = c.m_82549_(segment.from);
            Vec3 to = from.m_82549_(segment.to.m_82546_(segment.from).m_82490_(build));
            brush.groundStrip(brush.glow, from, to, 0.07, 0.06, 0x3FA8FF, 0.22F * a, 0.22F * a);
            brush.groundStrip(brush.glow, from, to, 0.02, 0.016, 0xE9FBFF, 0.80F * a, 0.80F * a);
        }

        // Arcs older than 5 ticks are removed here, during rendering. This is the only place arcs
        // leave the list; onBeat adds them.
        f.arcs.removeIf(arc -> now - arc.start > 5.0);
        for (Arc arc : f.arcs) {
            float age = (float) (now - arc.start);
            float a = (1F - age / 5F) * alpha;
            Vec3[] points = new Vec3[6];
            for (int i = 0; i < points.length; i++) {
                // A straight vertical line of 6 points up to the arc height, later jittered at its
                // interior points only.
                points[i] = new Vec3(0, arc.height * i / 5.0, 0);
            }
            points = jittered(arc.base, points, points.length, arc.seed + frame, 0.12);
            lightning(brush, points, points.length, a, 0.7F);
        }

        brush.sprite(brush.glow, f.center.m_82520_(0, 0.2, 0), 0.7, 0xCFF4FF, 0.5F * charge * alpha);
    }

    /**
     * Draws a wide soft ribbon and then a thin bright core along the same points. Fewer than 2
     * points or near-zero alpha draws nothing.
     */
    private static void lightning(OchokochiBrush brush, Vec3[] points, int count, float alpha, float scale) {
        if (count < 2 || alpha <= 0.003F) return;
        brush.ribbon(brush.glow, points, count, 0.10F * scale, 0x62C8FF, 0.35F * alpha);
        brush.ribbon(brush.glow, points, count, 0.028F * scale, 0xF4FDFF, 0.9F * alpha);
    }

    /**
     * Offsets the first count points of shape by origin. Interior points are nudged up to amount
     * either way horizontally and 0.15 × amount vertically. The two endpoints stay exact, so a
     * bolt still meets its anchors. The same seed always gives the same shape.
     */
    private static Vec3[] jittered(Vec3 origin, Vec3[] shape, int count, long seed, double amount) {
        RandomSource random = RandomSource.m_216335_(seed);
        Vec3[] out = new Vec3[count];
        for (int i = 0; i < count; i++) {
            Vec3 point = origin.m_82549_(shape[i]);
            if (i > 0 && i < count - 1) {
                point = point.m_82520_((random.m_188500_() - 0.5) * 2 * amount,
                        (random.m_188500_() - 0.5) * amount * 0.3,
                        (random.m_188500_() - 0.5) * 2 * amount);
            }
            out[i] = point;
        }
        return out;
    }

    // --- FLOWER LORD ---

    private static void flowerFootfall(OchokochiBrush brush, Footfall f, float age) {
        // A soft ring and a green disc spread out over 9 ticks, after which nothing is drawn.
        float t = age / 9F;
        if (t >= 1F) return;
        brush.groundRing(brush.glow, f.center.m_82520_(0, 0.04, 0),
                f.radius * OchokochiBrush.easeOut(t), 0.10, 0xE8E08A, 0.22F * (1F - t));
        brush.groundDisc(brush.matter, f.center.m_82520_(0, 0.02, 0), f.radius * 0.55 * OchokochiBrush.easeOut(t),
                0x7FBF5A, 0.13F * (1F - t), 0F);
    }

    private static void flowerField(OchokochiBrush brush, Field f, float alpha, float charge, double now) {
        Vec3 c = f.center;
        brush.groundDisc(brush.matter, c.m_82520_(0, 0.02, 0), f.radius, 0x6FAF4F, 0.12F * alpha, 0F);
        // Uses the same radius formula as onBeat's FLOWER_LORD ring for the latest beat (beats - 1
        // is that beat's k), so the glow ring matches where the flowers just sprouted.
        double wave = 0.9 + 0.36 * ((f.beats - 1) % 8);
        brush.groundRing(brush.glow, c.m_82520_(0, 0.04, 0), wave, 0.12, 0xE8E08A, 0.25F * charge * alpha);

        int[] blooms = {0xF6B6C8, 0xFFF4E0, 0xF8D35A, 0xC8A0E8};
        // 16 blossom sprites circle the field at three different speeds. Multiplying the index by
        // 0.618 and keeping the fraction spreads their orbit radii between 55% and 95% of the
        // radius.
        for (int i = 0; i < 16; i++) {
            double angle = 6.2831855F * i / 16.0 + now * 0.05 * (1 + (i % 3) * 0.3);
            double orbit = f.radius * (0.55 + 0.40 * ((i * 0.618) % 1));
            double height = 0.2 + 0.9 * Math.abs(Math.sin(now * 0.03 + i));
            brush.sprite(brush.matter, c.m_82520_(Math.cos(angle) * orbit, height, Math.sin(angle) * orbit),
                    0.07, blooms[i % blooms.length], 0.8F * alpha);
        }
    }

    // --- BURIED MOUNTAIN ---

    private static void mountainFootfall(OchokochiBrush brush, Footfall f, float age) {
        // Six cracks radiate from the print. A fixed seed keeps them in place every frame. They
        // hold for 12 ticks and then fade over 26.
        float fade = 1F - OchokochiBrush.smooth((age - 12F) / 26F);
        RandomSource random = RandomSource.m_216335_(f.seed ^ 0x435241434BL);
        for (int i = 0; i < 6; i++) {
            double angle = random.m_188500_() * 6.2831855F;
            double length = 0.4 + random.m_188500_() * 0.6;
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 a = f.center.m_82549_(dir.m_82490_(0.15)).m_82520_(0, 0.015, 0);
            Vec3 b = f.center.m_82549_(dir.m_82490_(length)).m_82520_(0, 0.015, 0);
            brush.groundStrip(brush.matter, a, b, 0.05, 0.004, 0x1D1812, 0.5F * fade, 0F);
        }
    }

    /**
     * Crack count starts at 4 plus the beat count and stops at 12.
     */
    private static void mountainField(OchokochiBrush brush, Field f, float alpha) {
        brush.groundDisc(brush.matter, f.center.m_82520_(0, 0.014, 0), 0.9, 0x1D1812, 0.30F * alpha, 0F);
        cracks(brush, f, Math.min(12, 4 + f.beats), 0x1D1812, 0.55F * alpha);
    }

    // ==================== Shared geometry ====================

    private static void hoof(OchokochiBrush brush, VertexConsumer consumer, Vec3 center, float yaw, double length,
                             int rgb, float centerAlpha, float edgeAlpha) {
        // Draws the stored outline and then its mirror into the same consumer, together forming
        // one print at the given yaw and length.
        brush.groundShape(consumer, center, TOE_X, TOE_Z, length, yaw, rgb, centerAlpha, edgeAlpha);
        brush.groundShape(consumer, center, TOE_X_LEFT, TOE_Z, length, yaw, rgb, centerAlpha, edgeAlpha);
    }

    private static void cracks(OchokochiBrush brush, Field f, int count, int rgb, float alpha) {
        // Reseeded on every call, so the first N cracks are identical whatever count is asked for.
        // Length grows 0.13 per index, plus up to 0.3, and is capped at 1.8. The crack at index 9
        // ranges from 1.62 up to that cap.
        RandomSource random = RandomSource.m_216335_(f.seed ^ 0x43524B53L);
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * 6.2831855F;
            double length = Math.min(1.8, 0.45 + i * 0.13 + random.m_188500_() * 0.3);
            Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // (-z, x) is perpendicular to dir on the ground plane. Scaling it by up to 0.15 either
            // way bends the crack's midpoint sideways.
            Vec3 bend = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_((random.m_188500_() - 0.5) * 0.3);
            Vec3 tail = f.center.m_82549_(dir.m_82490_(0.22)).m_82520_(0, 0.016, 0);
            Vec3 mid = f.center.m_82549_(dir.m_82490_(length * 0.55)).m_82549_(bend).m_82520_(0, 0.016, 0);
            Vec3 head = f.center.m_82549_(dir.m_82490_(length)).m_82549_(bend.m_82490_(0.4)).m_82520_(0, 0.016, 0);
            // The inner strip narrows from 0.055 to 0.035. The outer one ends at 0.004 width with
            // zero alpha, so each crack fades into a point.
            brush.groundStrip(brush.matter, tail, mid, 0.055, 0.035, rgb, alpha, alpha * 0.8F);
            brush.groundStrip(brush.matter, mid, head, 0.035, 0.004, rgb, alpha * 0.8F, 0F);
        }
    }

    // ==================== Data ====================

    /** A single step: one hoof print with its own short-lived effects. */
    private static final class Footfall {
        final int ownerId;
        final Vec3 center;
        final float radius;
        final int variant;
        final float yaw;
        /**
         * The heading vectors and angle are derived once from yaw, and every burst and drawing
         * reuses them.
         */
        final Vec3 forward;
        final Vec3 right;
        final double forwardAngle;
        final long seed;
        final long start;
        /**
         * Ground center of the owner's previous step when chained, otherwise null.
         */
        final Vec3 link;
        /**
         * Ground state and dust color are sampled once when the step is made, and are not updated
         * if the terrain later changes.
         */
        final BlockState ground;
        final int dust;
        /**
         * Bolt geometry exists only for THUNDER_RIFT. Other variants share an empty list.
         */
        final List<Bolt> bolts;

        Footfall(ClientLevel level, int ownerId, Vec3 center, float radius, int variant, float yaw, long seed, long start, Vec3 link) {
            this.ownerId = ownerId;
            this.center = center;
            this.radius = radius;
            this.variant = variant;
            this.yaw = yaw;
            this.forward = OchokochiBrush.forward(yaw);
            this.right = OchokochiBrush.right(forward);
            this.forwardAngle = Math.atan2(forward.f_82481_, forward.f_82479_);
            this.seed = seed;
            this.start = start;
            this.link = link;
            this.ground = OchokochiWorld.groundState(level, center.f_82479_, center.f_82480_, center.f_82481_);
            this.dust = OchokochiWorld.dustColor(level, center.f_82479_, center.f_82480_, center.f_82481_);
            this.bolts = variant == THUNDER_RIFT ? createBolts(seed, radius, forwardAngle) : List.of();
        }
    }

    /** A stomp area that builds up with each beat while its owner keeps stomping in place. */
    private static final class Field {
        final int ownerId;
        final Vec3 center;
        final float radius;
        final int variant;
        final float yaw;
        final long seed;
        final long start;
        final BlockState ground;
        final int dust;
        /**
         * Ring buffer of the most recent 8 beat ticks, written at beats modulo 8.
         */
        final long[] beatTicks = new long[8];
        final List<Segment> segments;
        final List<Vec3[]> cracks;
        final List<Arc> arcs = new ArrayList<>();
        /**
         * beats counts every beat since the field began. lastBeat is the tick of the newest one.
         * released marks that the quiet-gap release has already run.
         */
        int beats;
        long lastBeat;
        boolean released;

        Field(ClientLevel level, int ownerId, Vec3 center, float radius, int variant, float yaw, long seed, long start) {
            this.ownerId = ownerId;
            this.center = center;
            this.radius = radius;
            this.variant = variant;
            this.yaw = yaw;
            this.seed = seed;
            this.start = start;
            // Starting lastBeat at start lets the quiet-gap checks work even before the first beat
            // is recorded.
            this.lastBeat = start;
            this.ground = OchokochiWorld.groundState(level, center.f_82479_, center.f_82480_, center.f_82481_);
            this.dust = OchokochiWorld.dustColor(level, center.f_82479_, center.f_82480_, center.f_82481_);
            // Crack trees exist only for THUNDER_RIFT and fire cracks only for RAGEFIRE. Other
            // variants get empty lists.
            this.segments = variant == THUNDER_RIFT ? createCrackTree(seed, radius) : List.of();
            this.cracks = variant == RAGEFIRE ? createFireCracks(seed, radius) : List.of();
        }

        /**
         * Writes the slot first and increments after. The 9th beat (beats = 8) overwrites slot 0,
         * the oldest tick.
         */
        void beat(long now) {
            beatTicks[beats % beatTicks.length] = now;
            beats++;
            lastBeat = now;
        }

        /**
         * Returns the filled slots. Once 8 or more beats have landed, all 8 slots hold the latest
         * ticks, in rotated order.
         */
        long[] recentBeats() {
            int valid = Math.min(beats, beatTicks.length);
            long[] out = new long[valid];
            System.arraycopy(beatTicks, 0, out, 0, valid);
            return out;
        }

        /**
         * Picks the end point of a random segment from a revealed generation, as a world position.
         * Returns null when no segment is revealed, including for fields without a crack tree.
         */
        Vec3 randomTip(RandomSource random) {
            int live = Math.min(beats, 12);
            List<Segment> candidates = new ArrayList<>();
            for (Segment segment : segments) {
                if (segment.generation <= live) candidates.add(segment);
            }
            if (candidates.isEmpty()) return null;
            return center.m_82549_(candidates.get(random.m_188503_(candidates.size())).to);
        }
    }

    /**
     * Points are offsets from the footfall center. delay is the number of ticks before the bolt
     * starts to appear.
     */
    private record Bolt(Vec3[] points, float delay) {
    }

    /**
     * Endpoints are offsets from the field center. generation sets the beat on which the segment
     * appears, and hash seeds its flicker.
     */
    private record Segment(Vec3 from, Vec3 to, int generation, long hash) {
    }

    /**
     * base is a world position. start is the tick the arc spawned, used to age it out after 5
     * ticks.
     */
    private record Arc(Vec3 base, float height, long seed, long start) {
    }

    // --- Generators ---

    private static List<Bolt> createBolts(long seed, float radius, double forwardAngle) {
        // Fans 5 bolts around the facing angle at 0.45-rad steps (b - 2 gives -0.9 to +0.9), each
        // with a little jitter. Each bolt runs 7 points from 0.3 out to 75–100% of the radius.
        // Sideways drift is scaled by t, so every bolt leaves the center straight. On a random
        // boolean, a 3-segment fork branches from point 3 and appears 1.4 ticks later.
        RandomSource random = RandomSource.m_216335_(seed ^ 0x424F4C54L);
        List<Bolt> bolts = new ArrayList<>();
        for (int b = 0; b < 5; b++) {
            double angle = forwardAngle + (b - 2) * 0.45 + (random.m_188500_() - 0.5) * 0.30;
            double length = radius * (0.75 + random.m_188500_() * 0.25);
            Vec3[] points = new Vec3[7];
            double side = 0;
            for (int i = 0; i < points.length; i++) {
                double t = (double) i / (points.length - 1);
                side += (random.m_188500_() - 0.5) * 0.25;
                double forward = 0.3 + (length - 0.3) * t;
                points[i] = new Vec3(Math.cos(angle) * forward - Math.sin(angle) * side * t,
                        0.06, Math.sin(angle) * forward + Math.cos(angle) * side * t);
            }
            float delay = random.m_188501_() * 1.5F;
            bolts.add(new Bolt(points, delay));
            if (random.m_188499_()) {
                double forkAngle = angle + (random.m_188499_() ? 0.5 : -0.5);
                Vec3[] fork = new Vec3[4];
                fork[0] = points[3];
                for (int i = 1; i < fork.length; i++) {
                    double forward = 0.3 * i;
                    fork[i] = points[3].m_82520_(Math.cos(forkAngle) * forward, 0, Math.sin(forkAngle) * forward);
                }
                bolts.add(new Bolt(fork, delay + 1.4F));
            }
        }
        // Returns an unmodifiable copy, so the stored bolt list can't be changed afterward.
        return List.copyOf(bolts);
    }

    private static List<Segment> createCrackTree(long seed, float radius) {
        // Six tips start 0.25 from the center at roughly even angles. Each generation extends
        // every tip by 0.32 to 0.52 with some angle wander, and drops steps that would leave the
        // radius. Tips sometimes branch. Growth stops after 12 generations or when no tips
        // survive.
        RandomSource random = RandomSource.m_216335_(seed ^ 0x54524545L);
        List<Segment> segments = new ArrayList<>();
        List<double[]> tips = new ArrayList<>(); // x,z,angle
        for (int i = 0; i < 6; i++) {
            double angle = 6.2831855F * i / 6.0 + (random.m_188500_() - 0.5) * 0.5;
            tips.add(new double[]{Math.cos(angle) * 0.25, Math.sin(angle) * 0.25, angle});
        }
        for (int generation = 1; generation <= 12 && !tips.isEmpty(); generation++) {
            List<double[]> next = new ArrayList<>();
            for (double[] tip : tips) {
                double angle = tip[2] + (random.m_188500_() - 0.5) * 0.7;
                double length = 0.32 + random.m_188500_() * 0.20;
                double nx = tip[0] + Math.cos(angle) * length;
                double nz = tip[1] + Math.sin(angle) * length;
                // Keeps new endpoints inside about 97% of the radius. With radius 3 the squared
                // limit is 8.46, roughly 2.91 blocks from the center.
                if (nx * nx + nz * nz > radius * radius * 0.94) continue;
                segments.add(new Segment(new Vec3(tip[0], 0, tip[1]), new Vec3(nx, 0, nz),
                        generation, random.m_188505_()));
                next.add(new double[]{nx, nz, angle});
                // A 22% chance adds a second tip turned 0.6 rad either way. Branching stops once
                // the old and new tips together reach 24, which bounds how many segments the tree
                // can grow.
                if (random.m_188501_() < 0.22F && tips.size() + next.size() < 24) {
                    next.add(new double[]{nx, nz, angle + (random.m_188499_() ? 0.6 : -0.6)});
                }
            }
            tips = next;
        }
        return List.copyOf(segments);
    }

    /**
     * Lays out 12 radial cracks at roughly even angles, each with 5 points from 0.35 out to 95% of
     * the radius and a sideways wander that accumulates. With radius 3 the points sit 0.35, 0.975,
     * 1.6, 2.225 and 2.85 along their direction.
     */
    private static List<Vec3[]> createFireCracks(long seed, float radius) {
        RandomSource random = RandomSource.m_216335_(seed ^ 0x46495245L);
        List<Vec3[]> cracks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            double angle = 6.2831855F * i / 12.0 + (random.m_188500_() - 0.5) * 0.30;
            Vec3[] points = new Vec3[5];
            double side = 0;
            for (int p = 0; p < points.length; p++) {
                double t = (double) p / (points.length - 1);
                double forward = 0.35 + (radius * 0.95 - 0.35) * t;
                side += (random.m_188500_() - 0.5) * 0.22;
                points[p] = new Vec3(Math.cos(angle) * forward - Math.sin(angle) * side, 0,
                        Math.sin(angle) * forward + Math.cos(angle) * side);
            }
            cracks.add(points);
        }
        return List.copyOf(cracks);
    }
}
