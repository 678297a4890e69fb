/*
 * Client-side rift visuals: addEffect takes one effect described by type, position, seed, size,
 * angle and appearance. It either hands the effect to the sever or slash renderers or expands it,
 * through per-family shape builders, into many RiftBlade strips held in one shared list capped at
 * 180. At the END phase of each client tick, expired blades are removed and faint echo blades may
 * be added behind nearby players holding a CustomSword. The list is emptied whenever the client
 * level changes or the player logs out. After particles, every visible blade within 96 blocks of
 * the camera is drawn in two passes, a portal fill and then coloured edges and cores, each flushed
 * before the next.
 */
package com.example.mymod.sword.client;

import com.example.mymod.sword.CustomSword;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Subscribed on the Forge bus for the client distribution only, so the static handlers below
 * receive tick, render and logout events.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftVisualRenderer {
    /**
     * Cap on stored blades; trimOldestRifts drops anything beyond it from the front of the list,
     * and ambient echoes stop spawning 12 below it so triggered effects keep some room.
     */
    private static final int MAX_ACTIVE_RIFTS = 180;
    /**
     * Squared form of 96 blocks, compared with squared camera distances so no square root is
     * needed per blade.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    /**
     * Append order is age order: blades are only added at the end and trimming removes from the
     * front, so the oldest go first. The list is private, so only this class's methods change it.
     */
    private static final List<RiftBlade> ACTIVE_RIFTS = new ArrayList<>();

    /**
     * Level the stored blades belong to; when the current client level differs, the list is
     * cleared so rifts from the previous level are not drawn in the new one.
     */
    private static ClientLevel lastLevel;

    private CelestialRiftVisualRenderer() {
    }

    /**
     * Entry point for one effect. Type 3, and types 0 to 2 whenever the appearance resolves to a
     * non-zero sever style, go to CelestialRiftSeverRenderer, and type 4 goes to
     * CelestialRiftSlashRenderer. Types 0, 1, 2 and 5 otherwise build blades here, and unknown
     * types return before trimming. The seed fixes the whole random sequence, so identical
     * arguments always give an identical shape.
     */
    public static void addEffect(
            int effectType,
            double x,
            double y,
            double z,
            long seed,
            float range,
            float angle,
            int power,
            boolean empowered,
            int appearance,
            int chainIndex,
            int chainLength) {
        // Without a loaded level there is no game time and nothing to draw into, so the effect is
        // dropped.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The level check runs before anything is added, so new blades never sit behind stale ones
        // from the old level.
        if (minecraft.f_91073_ != lastLevel) {
            ACTIVE_RIFTS.clear();
            lastLevel = minecraft.f_91073_;
        }
        // Every random choice below comes from this generator in call order, including the seeds
        // handed to each blade, so reordering or inserting calls changes every later shape.
        RandomSource random = RandomSource.m_216335_(seed);
        Vec3 origin = new Vec3(x, y, z);
        // Blades are timed in whole game ticks; each one starts at this tick plus its own small
        // stagger.
        double timeTick = minecraft.f_91073_.m_46467_();
        int severStyle = CelestialRiftAppearanceResolver.severStyle(appearance);
        // Counter echoes are always drawn by the sever renderer.
        if (effectType == 3) {
            CelestialRiftSeverRenderer.add(origin, CelestialRiftAppearanceResolver.echoStyle(appearance), 3, range, angle, 0, 1, false, seed);
            return;
        }
        // A non-zero sever style takes over the three main effect types completely; the local
        // builders below only see them when the sever style is 0.
        if (severStyle != 0 && effectType >= 0 && effectType <= 2) {
            CelestialRiftSeverRenderer.add(origin, severStyle, effectType, range, angle, chainIndex, chainLength, empowered, seed);
            return;
        }
        // Each builder receives the family resolved from a style index; unknown indices fall back
        // to CLEAR_BOUNDARY through byId.
        switch (effectType) {
            case 0 -> addCastStart(origin, random, timeTick, range, angle, power, empowered, family(CelestialRiftAppearanceResolver.severStyle(appearance)));
            case 1 -> addDimensionalStrike(origin, random, timeTick, range, power, empowered, family(CelestialRiftAppearanceResolver.severStyle(appearance)), chainIndex, chainLength);
            case 2 -> addCelestialBurst(origin, random, timeTick, range, empowered, family(CelestialRiftAppearanceResolver.severStyle(appearance)));
            case 3 -> addShadowStrike(origin, random, timeTick, range, angle, family(CelestialRiftAppearanceResolver.echoStyle(appearance)));
            // Slashes are drawn entirely by CelestialRiftSlashRenderer; nothing is added to the
            // local list for them, though the trim below still runs.
            case 4 -> CelestialRiftSlashRenderer.add(origin, range, angle, power, CelestialRiftAppearanceResolver.riftStyle(appearance), seed);
            case 5 -> addVoidMark(origin, random, timeTick, range, family(CelestialRiftAppearanceResolver.echoStyle(appearance)));
            default -> {
                return;
            }
        }
        // Trimming runs once after the whole effect is added, removing the oldest blades at the
        // front of the list.
        trimOldestRifts();
    }

    /**
     * Charge-up shape around the caster. radius grows 0.12 per power level from 0.75, e.g. power 3
     * gives 1.11, and each family uses it for its ring or seal. Empowered casts get longer-lived
     * blades: 11 ticks instead of 8, or 13 instead of 10 for the gate.
     */
    private static void addCastStart(Vec3 origin, RandomSource random, double timeTick, float scale, float aimAngle, int power, boolean empowered, RiftFamily family) {
        double radius = 0.75 + power * 0.12;
        switch (family) {
            case CLEAR_BOUNDARY -> {
                Vec3 chargeCenter = origin.m_82520_(0.0, 0.34, 0.0);
                // Two parallel charge blades lie across the aim direction (aim plus a quarter
                // turn), 0.24 apart, the second starting 0.35 ticks after the first.
                addParallelRifts(chargeCenter, aimAngle + Math.PI / 2.0, 0.08, scale * 0.82, 0.090, timeTick,
                        empowered ? 11.0 : 8.0, 2, 0.24, 0.35, random, family, RiftRole.CHARGE);
                // The six-plate seal starts 0.7 ticks later so it follows the charge blades;
                // opening true gives its plates the CHARGE role.
                addBoundarySeal(origin.m_82520_(0.0, 0.08, 0.0), random, timeTick + 0.7, radius,
                        aimAngle, family, 6, true);
            }
            case RIVEN_SILK -> {
                // Strands are spread evenly round a circle starting at the aim angle, 72 degrees
                // apart for 5. Heights cycle through 0.16, 0.38 and 0.60 by i % 3, pitch runs from
                // -0.275 up to 0.165 across 5 strands, and the tone alternates 0 and 1.
                int strands = empowered ? 7 : 5;
                for (int i = 0; i < strands; i++) {
                    double angle = aimAngle + Math.PI * 2.0 * i / strands;
                    Vec3 center = origin.m_82520_(Math.cos(angle) * radius, 0.16 + i % 3 * 0.22, Math.sin(angle) * radius);
                    addRift(new RiftBlade(center, angle + Math.PI / 2.0, (i - strands * 0.5) * 0.11, scale * (0.48 + random.m_188500_() * 0.14), 0.055 + power * 0.008, timeTick + i * 0.22, empowered ? 11.0 : 8.0, random.m_188505_(), empowered, family, RiftRole.CHARGE, i & 1));
                }
            }
            case PRISMATIC_FAULT -> {
                addPrismaticCluster(origin.m_82520_(0.0, 0.40, 0.0), aimAngle + Math.PI / 2.0,
                        scale * 0.95, 0.100, timeTick, empowered ? 11.0 : 8.0, random, RiftRole.CHARGE);
                addDiamondSeal(origin.m_82520_(0.0, 0.16, 0.0), aimAngle, radius * 1.12,
                        timeTick + 0.6, random, family, RiftRole.CHARGE);
            }
            case ASTRAL_VEIN -> {
                addStarSeal(origin.m_82520_(0.0, 0.28, 0.0), aimAngle, radius * 1.18,
                        timeTick, random, family, RiftRole.CHARGE);
                // Three branches 120 degrees apart start from the star seal's centre, each 0.2
                // ticks after the previous one.
                for (int branch = 0; branch < 3; branch++) {
                    addBranch(origin.m_82520_(0.0, 0.28, 0.0), aimAngle + branch * Math.PI * 2.0 / 3.0,
                            timeTick + 0.45 + branch * 0.2, scale * 0.48, random, family, RiftRole.CHARGE);
                }
            }
            // Passing true as the last argument tilts the gate's oath blade upward.
            case HEAVENLY_DISJUNCTION ->
                    addHeavenGate(origin.m_82520_(0.0, 0.42, 0.0), aimAngle, scale * 0.72,
                            timeTick, empowered ? 13.0 : 10.0, random, RiftRole.CHARGE, true);
        }
    }

    /**
     * Places 2 slashes, or 3 when empowered, at random points around origin: horizontal distance
     * is 14% to 86% of reach, and heights lean upward because the random value is shifted by 0.32.
     * The vertical spread is 42% of reach capped at 4.6, so reach 8 gives 3.36 and heights from
     * about -1.08 to 2.28. Only the first and last hit of a chain add a seal.
     */
    private static void addDimensionalStrike(
            Vec3 origin,
            RandomSource random,
            double timeTick,
            float reach,
            int power,
            boolean empowered,
            RiftFamily family,
            int chainIndex,
            int chainLength) {
        int slashes = empowered ? 3 : 2;
        double verticalRange = Math.min(4.6, reach * 0.42);
        for (int i = 0; i < slashes; i++) {
            double distance = reach * (0.14 + random.m_188500_() * 0.72);
            double horizon = random.m_188500_() * Math.PI * 2.0;
            Vec3 center = origin.m_82520_(
                    Math.cos(horizon) * distance,
                    (random.m_188500_() - 0.32) * verticalRange,
                    Math.sin(horizon) * distance);
            double faceYaw = random.m_188500_() * Math.PI * 2.0;
            // Length is 3.6 plus 1.05 per power. Without empowerment the later slashes are 76% of
            // the first, so power 2 gives 5.7 and then 4.332; empowered slashes are all 1.35
            // times.
            double length = (3.6 + power * 1.05) * (empowered ? 1.35 : i == 0 ? 1.0 : 0.76);
            double width = (0.18 + power * 0.042) * (empowered ? 1.5 : 1.0);
            // Pitch is a slope, y per unit of horizontal travel, not an angle: RiftBlade builds
            // its direction from (cos yaw, pitch, sin yaw) and normalises it.
            double pitch = (random.m_188500_() - 0.5) * (empowered ? 1.45 : 1.05);
            addFamilyStrike(center, faceYaw, pitch, length, width, timeTick + i * 0.55,
                    empowered ? 12.0 : 9.0, empowered, random, family,
                    empowered ? RiftRole.ASCENDED : RiftRole.DIMENSIONAL);
        }
        // A single-hit chain (index 0, length 1) is both first and final, so it gets the larger
        // final seal at 95% of reach, with ringStrike false.
        boolean firstStrike = chainIndex == 0;
        boolean finalStrike = chainIndex == chainLength - 1;
        if (firstStrike || finalStrike) {
            // The first hit's seal is 72% of reach and passes ringStrike true, which boundary
            // seals turn into CHARGE-role plates.
            double sealRadius = reach * (finalStrike ? 0.95 : 0.72);
            addFamilySeal(origin.m_82520_(0.0, -0.32, 0.0), random.m_188500_() * Math.PI,
                    sealRadius, timeTick, random, family, !finalStrike);
        }
    }

    /**
     * Radial burst: blades spread evenly round the circle with up to 0.15 rad of jitter, from
     * points jittered within about half a block of origin, then a seal at 72% of radius 0.6 ticks
     * later. There are 5 blades, 8 when empowered, plus 2 for RIVEN_SILK, so an empowered silk
     * burst has 10 blades about 36 degrees apart. Lengths run from 1.35 to 2.0 times radius.
     */
    private static void addCelestialBurst(Vec3 origin, RandomSource random, double timeTick, float radius, boolean empowered, RiftFamily family) {
        int count = empowered ? 8 : 5;
        if (family == RiftFamily.RIVEN_SILK) {
            count += 2;
        }
        for (int i = 0; i < count; i++) {
            double yaw = (Math.PI * 2.0 * i / count) + (random.m_188500_() - 0.5) * 0.30;
            Vec3 center = origin.m_82520_((random.m_188500_() - 0.5) * 0.50, (random.m_188500_() - 0.5) * 0.65, (random.m_188500_() - 0.5) * 0.50);
            addFamilyStrike(center, yaw, (random.m_188500_() - 0.5) * 1.7,
                    radius * (1.35 + random.m_188500_() * 0.65),
                    radius * (0.09 + random.m_188500_() * 0.035),
                    timeTick + i * 0.22, empowered ? 14.0 : 10.0, true,
                    random, family, RiftRole.BURST);
        }
        addFamilySeal(origin, random.m_188500_() * Math.PI, radius * 0.72,
                timeTick + 0.60, random, family, false);
    }

    private static void addShadowStrike(Vec3 center, RandomSource random, double timeTick, float radius, float attackAngle, RiftFamily family) {
        // The blade line crosses the attack direction, a quarter turn from attackAngle.
        double blade = attackAngle + Math.PI / 2.0;
        switch (family) {
            // Clear uses two wide blades 0.18 apart, started 0.65 ticks apart; silk uses four
            // thinner ones 0.16 apart, started 0.28 ticks apart.
            case CLEAR_BOUNDARY -> addParallelRifts(center, blade, 0.10, radius, 0.230, timeTick, 10.0, 2,
                    0.18, 0.65, random, family, RiftRole.SHADOW);
            case RIVEN_SILK -> addParallelRifts(center, blade, 0.10, radius, 0.130, timeTick, 10.0, 4,
                    0.16, 0.28, random, family, RiftRole.SHADOW);
            case PRISMATIC_FAULT -> addPrismaticCluster(center, blade, radius, 0.200, timeTick, 10.0, random, RiftRole.SHADOW);
            // A main blade, a SHADOW branch along it and a weaker ECHO branch turned half a turn,
            // staggered by 0.38 and 0.72 ticks.
            case ASTRAL_VEIN -> {
                addRift(new RiftBlade(center, blade, 0.10, radius, 0.240, timeTick, 10.0, random.m_188505_(), false, family, RiftRole.SHADOW));
                addBranch(center, blade, timeTick + 0.38, radius * 0.56, random, family, RiftRole.SHADOW);
                addBranch(center, blade + Math.PI, timeTick + 0.72, radius * 0.42, random, family, RiftRole.ECHO);
            }
            case HEAVENLY_DISJUNCTION -> addHeavenGate(center, attackAngle, radius * 0.46, timeTick, 11.0, random, RiftRole.SHADOW, false);
        }
    }

    private static void addVoidMark(Vec3 center, RandomSource random, double timeTick, float radius, RiftFamily family) {
        // Clamping keeps the mark small whatever range is sent: 3 becomes 1.25 and 0.1 becomes
        // 0.35. Each family then lays a seal plus a slightly raised ECHO element that starts about
        // 0.3 ticks later.
        double safeRadius = Mth.m_14036_(radius, 0.35f, 1.25f);
        switch (family) {
            case CLEAR_BOUNDARY -> {
                addBoundarySeal(center, random, timeTick, safeRadius, Math.PI / 4.0, family, 6, false);
                addRift(new RiftBlade(center.m_82520_(0.0, 0.08, 0.0), Math.PI / 2.0, 0.82, safeRadius * 1.55, 0.045, timeTick + 0.28, 9.0, random.m_188505_(), false, family, RiftRole.ECHO, 2));
            }
            case RIVEN_SILK -> {
                addBoundarySeal(center, random, timeTick, safeRadius, Math.PI / 4.0, family, 9, false);
                addParallelRifts(center.m_82520_(0.0, 0.06, 0.0), Math.PI / 2.0, 0.82, safeRadius * 1.42, 0.035, timeTick + 0.30, 9.0, 3, 0.07, 0.30, random, family, RiftRole.ECHO);
            }
            case PRISMATIC_FAULT -> {
                addDiamondSeal(center, Math.PI / 4.0, safeRadius, timeTick, random, family, RiftRole.ECHO);
                addPrismaticCluster(center.m_82520_(0.0, 0.08, 0.0), Math.PI / 2.0, safeRadius * 1.38, 0.040, timeTick + 0.35, 9.0, random, RiftRole.ECHO);
            }
            case ASTRAL_VEIN -> {
                addStarSeal(center, Math.PI / 10.0, safeRadius, timeTick, random, family, RiftRole.ECHO);
                addBranch(center.m_82520_(0.0, 0.05, 0.0), Math.PI / 2.0, timeTick + 0.35, safeRadius * 0.76, random, family, RiftRole.ECHO);
            }
            case HEAVENLY_DISJUNCTION ->
                    addHeavenGate(center, Math.PI / 2.0, safeRadius * 0.70, timeTick, 11.0, random, RiftRole.ECHO, false);
        }
    }

    /**
     * Turns one strike into the family's blade set. The boolean passed as branches becomes the
     * main blade's empowered flag for clear, astral and gate, which slows the blade's fade and
     * makes it tremble. It also picks 5 or 3 strands for silk, the second ECHO branch for astral,
     * and the 72% or 44% crossing length for the gate. PRISMATIC_FAULT ignores both pitch and
     * branches.
     */
    private static void addFamilyStrike(Vec3 center, double yaw, double pitch, double length, double width, double timeTick, double lifeTicks, boolean branches, RandomSource random, RiftFamily family, RiftRole role) {
        switch (family) {
            case CLEAR_BOUNDARY -> {
                addRift(new RiftBlade(center, yaw, pitch, length, width, timeTick, lifeTicks, random.m_188505_(), branches, family, role));
                // A thin tone-2 echo line just above the main blade starts 0.72 ticks later and
                // lives 0.5 ticks less.
                addRift(new RiftBlade(center.m_82520_(0.0, width * 0.34, 0.0), yaw, pitch, length * 1.04, width * 0.16, timeTick + 0.72, lifeTicks - 0.5, random.m_188505_(), false, family, RiftRole.ECHO, 2));
            }
            // Silk strands are 52% of the strike width, spaced 78% of that width apart, and start
            // 0.22 ticks apart.
            case RIVEN_SILK -> addParallelRifts(center, yaw, pitch, length, width * 0.52, timeTick, lifeTicks, branches ? 5 : 3, width * 0.78, 0.22, random, family, role);
            case PRISMATIC_FAULT -> addPrismaticCluster(center, yaw, length, width * 0.78, timeTick, lifeTicks, random, role);
            case ASTRAL_VEIN -> {
                addRift(new RiftBlade(center, yaw, pitch, length, width, timeTick, lifeTicks, random.m_188505_(), branches, family, role));
                addBranch(center, yaw, timeTick + 0.34, length * 0.36, random, family, role);
                if (branches) {
                    addBranch(center, yaw + Math.PI, timeTick + 0.72, length * 0.30, random, family, RiftRole.ECHO);
                }
            }
            case HEAVENLY_DISJUNCTION -> {
                // The gate's main blade is 10% longer and 18% wider, lives 1 tick longer and is
                // always empowered; a crossing ECHO blade at a quarter turn uses a flattened,
                // opposite pitch.
                addRift(new RiftBlade(center, yaw, pitch, length * 1.10, width * 1.18, timeTick, lifeTicks + 1.0, random.m_188505_(), true, family, role));
                addRift(new RiftBlade(center.m_82520_(0.0, width * 0.12, 0.0), yaw + Math.PI / 2.0, -pitch * 0.28, length * (branches ? 0.72 : 0.44), width * 0.31, timeTick + 0.58, lifeTicks, random.m_188505_(), branches, family, RiftRole.ECHO, 2));
            }
        }
    }

    /**
     * Seal per family. ringStrike changes only boundary seals (CHARGE or BURST plates) and the
     * gate (oath tilted up or down). Silk adds an inner ring of 7 plates at 72% radius with the
     * flag inverted, so one of its two rings is CHARGE and the other BURST.
     */
    private static void addFamilySeal(Vec3 center, double yaw, double radius, double timeTick, RandomSource random, RiftFamily family, boolean ringStrike) {
        switch (family) {
            case CLEAR_BOUNDARY -> addBoundarySeal(center, random, timeTick, radius, yaw, family, 6, ringStrike);
            case RIVEN_SILK -> {
                addBoundarySeal(center, random, timeTick, radius, yaw, family, 9, ringStrike);
                addBoundarySeal(center.m_82520_(0.0, 0.12, 0.0), random, timeTick + 0.42, radius * 0.72, yaw + 0.28, family, 7, !ringStrike);
            }
            case PRISMATIC_FAULT -> addDiamondSeal(center, yaw, radius, timeTick, random, family, RiftRole.BURST);
            case ASTRAL_VEIN -> addStarSeal(center, yaw, radius, timeTick, random, family, RiftRole.BURST);
            case HEAVENLY_DISJUNCTION -> addHeavenGate(center.m_82520_(0.0, radius * 0.20, 0.0), yaw, radius * 0.62, timeTick, 12.0, random, RiftRole.BURST, ringStrike);
        }
    }

    /**
     * Lays count blades side by side across yaw, centred on center: count 4 with spacing 0.16
     * gives lateral offsets -0.24, -0.08, 0.08 and 0.24. Outer blades rise by 8% of their offset,
     * fan out in yaw and pitch, shorten 5.5% per step from the middle and start timeOffset ticks
     * after their neighbour. Tones alternate 0 and 1.
     */
    private static void addParallelRifts(
            Vec3 center,
            double yaw,
            double pitch,
            double length,
            double width,
            double timeTick,
            double lifeTicks,
            int count,
            double spacing,
            double timeOffset,
            RandomSource random,
            RiftFamily family,
            RiftRole role) {
        // Horizontal unit vector perpendicular to the yaw direction (cos yaw, 0, sin yaw).
        Vec3 horizontal = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double middle = (count - 1) * 0.5;
        for (int i = 0; i < count; i++) {
            double lateral = (i - middle) * spacing;
            // The full-width blade is index (int) middle: the true centre for odd counts, and for
            // even counts the lower of the two middle indices, e.g. index 1 of 4.
            addRift(new RiftBlade(
                    center.m_82549_(horizontal.m_82490_(lateral)).m_82520_(0.0, Math.abs(lateral) * 0.08, 0.0),
                    yaw + (i - middle) * 0.035,
                    pitch + (i - middle) * 0.075,
                    length * (1.0 - Math.abs(i - middle) * 0.055),
                    width * (i == (int) middle ? 1.0 : 0.82),
                    timeTick + i * timeOffset,
                    lifeTicks,
                    random.m_188505_(),
                    false,
                    family,
                    role,
                    i & 1));
        }
    }

    /**
     * Three blades at -0.13, 0 and 0.13 across yaw, with tones 0, 1 and 2 by index. The middle one
     * is full length and width and the only one flagged empowered; the outer two are 94% as long
     * and 58% as wide. Each starts 0.28 ticks later and lives 0.35 ticks less than the one before,
     * so the last lives 0.7 ticks less than the first. Their tone also moves each layer to a
     * different depth when the blade is drawn.
     */
    private static void addPrismaticCluster(Vec3 center, double yaw, double length, double width, double timeTick, double lifeTicks, RandomSource random, RiftRole role) {
        Vec3 horizontal = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double[] offsets = {-0.13, 0.0, 0.13};
        for (int i = 0; i < offsets.length; i++) {
            addRift(new RiftBlade(center.m_82549_(horizontal.m_82490_(offsets[i])).m_82520_(0.0, (i - 1) * 0.055, 0.0),
                    yaw + (i - 1) * 0.025, (i - 1) * 0.100, length * (i == 1 ? 1.0 : 0.94),
                    width * (i == 1 ? 1.0 : 0.58), timeTick + i * 0.28, lifeTicks - i * 0.35,
                    random.m_188505_(), i == 1, RiftFamily.PRISMATIC_FAULT, role, i));
        }
    }

    /**
     * Rhombus outline: tips at full radius along yaw, side points at 72% of radius across it and
     * raised or lowered by 20% of radius, so the outline tilts. Each edge becomes one segment 7.5%
     * of radius wide, 0.18 ticks after the previous, with tones alternating 0 and 1.
     */
    private static void addDiamondSeal(Vec3 center, double yaw, double radius, double timeTick, RandomSource random, RiftFamily family, RiftRole role) {
        Vec3 forward = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3[] points = {
            center.m_82549_(forward.m_82490_(radius)),
            center.m_82549_(side.m_82490_(radius * 0.72)).m_82520_(0.0, radius * 0.20, 0.0),
            center.m_82546_(forward.m_82490_(radius)),
            center.m_82546_(side.m_82490_(radius * 0.72)).m_82520_(0.0, -radius * 0.20, 0.0)};
        for (int i = 0; i < points.length; i++) {
            addSegment(points[i], points[(i + 1) % points.length], timeTick + i * 0.18, 9.0,
                    radius * 0.075, random, family, role, i & 1);
        }
    }

    /**
     * Five points on a circle, alternately raised and lowered by 8% of radius; the quarter-turn
     * subtraction puts point 0 a quarter turn back from yaw. Edges are 5.2% of radius wide, and
     * only the first uses tone 2.
     */
    private static void addStarSeal(Vec3 center, double yaw, double radius, double timeTick, RandomSource random, RiftFamily family, RiftRole role) {
        Vec3[] points = new Vec3[5];
        for (int i = 0; i < points.length; i++) {
            double angle = yaw + Math.PI * 2.0 * i / points.length - Math.PI / 2.0;
            points[i] = center.m_82520_(Math.cos(angle) * radius,
                    i % 2 == 0 ? radius * 0.08 : -radius * 0.08,
                    Math.sin(angle) * radius);
        }
        // Connecting every second point draws a pentagram.
        for (int i = 0; i < points.length; i++) {
            addSegment(points[i], points[(i + 2) % points.length], timeTick + i * 0.16, 10.0,
                    radius * 0.052, random, family, role, i == 0 ? 2 : 0);
        }
    }

    /**
     * Four blades form a gate: two pillars 0.78 scale to either side of center, a lintel across
     * their tops, and a thinner ECHO oath blade at 48% of pillar height. Pitch 5.5 turns the
     * pillars to about 80 degrees from horizontal. With scale 1 the pillars stand 1.56 apart and
     * 1.75 high, and the lintel is 1.833 long, so it overhangs both pillars. Parts start 0.16
     * ticks apart, and the oath blade starts last at 0.62.
     */
    private static void addHeavenGate(Vec3 center, double yaw, double scale, double timeTick, double lifeTicks, RandomSource random, RiftRole role, boolean opening) {
        Vec3 side = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double pillarOffset = scale * 0.78;
        double pillarHeight = scale * 1.75;
        Vec3 left = center.m_82549_(side.m_82490_(pillarOffset));
        Vec3 right = center.m_82546_(side.m_82490_(pillarOffset));
        double pillarPitch = 5.5;
        addRift(new RiftBlade(left.m_82520_(0.0, pillarHeight * 0.5, 0.0), yaw, pillarPitch, pillarHeight, scale * 0.105, timeTick, lifeTicks, random.m_188505_(), true, RiftFamily.HEAVENLY_DISJUNCTION, role, 0));
        addRift(new RiftBlade(right.m_82520_(0.0, pillarHeight * 0.5, 0.0), yaw, pillarPitch, pillarHeight, scale * 0.105, timeTick + 0.16, lifeTicks, random.m_188505_(), true, RiftFamily.HEAVENLY_DISJUNCTION, role, 0));
        addRift(new RiftBlade(center.m_82520_(0.0, pillarHeight, 0.0), yaw + Math.PI / 2.0, 0.0, pillarOffset * 2.35, scale * 0.120, timeTick + 0.32, lifeTicks, random.m_188505_(), true, RiftFamily.HEAVENLY_DISJUNCTION, role, 2));
        Vec3 oath = center.m_82520_(0.0, pillarHeight * 0.48, 0.0);
        addRift(new RiftBlade(oath, yaw + Math.PI / 2.0, opening ? 0.22 : -0.22, pillarOffset * 1.72, scale * 0.055, timeTick + 0.62, lifeTicks - 0.5, random.m_188505_(), false, RiftFamily.HEAVENLY_DISJUNCTION, RiftRole.ECHO, 1));
    }

    /**
     * Turns two endpoints into a blade with the same length, centred at their midpoint. Yaw comes
     * from atan2(z, x) to match RiftBlade's (cos yaw, sin yaw) direction, and pitch is rise over
     * horizontal run, so normalising recovers the segment's direction. E.g. (0,0,0) to (3,4,0)
     * gives yaw 0, pitch 4/3 and length 5, and (1, 4/3, 0) normalises to (0.6, 0.8, 0).
     */
    private static void addSegment(Vec3 from, Vec3 to, double timeTick, double lifeTicks, double width, RandomSource random, RiftFamily family, RiftRole role, int layer) {
        Vec3 vector = to.m_82546_(from);
        double horizontal = Math.sqrt(vector.f_82479_ * vector.f_82479_ + vector.f_82481_ * vector.f_82481_);
        double yaw = Math.atan2(vector.f_82481_, vector.f_82479_);
        // A vertical segment has no horizontal run; a pitch of ±6 (about 80.5 degrees) avoids
        // dividing by zero.
        double pitch = horizontal < 1.0E-5 ? Math.copySign(6.0, vector.f_82480_) : vector.f_82480_ / horizontal;
        addRift(new RiftBlade(from.m_82549_(to).m_82490_(0.5), yaw, pitch,
                vector.m_82553_(), width, timeTick, lifeTicks, random.m_188505_(), false, family, role, layer));
    }

    /**
     * A side branch bends randomly to one side: its centre moves 18% of length along yaw, forward
     * or back by a coin flip, and 0.12 up. Its yaw turns 0.58 to 0.93 rad the same way, with pitch
     * ±0.42. Width is 3.5% of length but at least 0.07, and the life is fixed at 6.5 ticks.
     */
    private static void addBranch(Vec3 source, double yaw, double timeTick, double length, RandomSource random, RiftFamily family, RiftRole role) {
        double bend = random.m_188499_() ? 1.0 : -1.0;
        Vec3 tangent = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 branchCenter = source.m_82549_(tangent.m_82490_(length * 0.18 * bend)).m_82520_(0.0, 0.12, 0.0);
        addRift(new RiftBlade(branchCenter, yaw + bend * (0.58 + random.m_188500_() * 0.35),
                bend * 0.42, length, Math.max(0.07, length * 0.035), timeTick, 6.5,
                random.m_188505_(), false, family, role));
    }

    /**
     * A ring of plates, each tangent to the circle: the count is clamped to 5..12 and each plate's
     * radius is jittered to 93%..105%. A plate is 0.775 of its share of the circumference, at
     * least 0.55; radius 1.11 with 6 plates gives about 0.90. Gate plates are wider (0.14), live
     * 11 ticks and are empowered. The extra pitch draw happens only for silk, so other families
     * use one fewer random number per plate.
     */
    private static void addBoundarySeal(Vec3 center, RandomSource random, double timeTick, double radius, double yaw, RiftFamily family, int plates, boolean opening) {
        int safePlates = Mth.m_14045_(plates, 5, 12);
        for (int i = 0; i < safePlates; i++) {
            double angle = yaw + Math.PI * 2.0 * i / safePlates;
            double offset = radius * (0.93 + random.m_188500_() * 0.12);
            Vec3 plate = center.m_82520_(Math.cos(angle) * offset, 0.0, Math.sin(angle) * offset);
            double plateYaw = angle + Math.PI / 2.0;
            addRift(new RiftBlade(plate, plateYaw,
                    family == RiftFamily.RIVEN_SILK ? (random.m_188500_() - 0.5) * 0.45 : 0.0,
                    Math.max(0.55, radius * Math.PI * 1.55 / safePlates),
                    family == RiftFamily.HEAVENLY_DISJUNCTION ? 0.140 : 0.075,
                    timeTick + i * 0.08, family == RiftFamily.HEAVENLY_DISJUNCTION ? 11.0 : 8.0,
                    random.m_188505_(), family == RiftFamily.HEAVENLY_DISJUNCTION,
                    family, opening ? RiftRole.CHARGE : RiftRole.BURST));
        }
    }

    /**
     * Maps a style index from the appearance resolver to a family; unknown indices give
     * CLEAR_BOUNDARY.
     */
    private static RiftFamily family(int styleIndex) {
        return RiftFamily.byId(styleIndex);
    }

    /**
     * Appends without trimming; callers trim once after the whole batch is added.
     */
    private static void addRift(RiftBlade rift) {
        ACTIVE_RIFTS.add(rift);
    }

    /**
     * Removes the whole excess from the front in one sublist clear, e.g. 195 blades lose the 15
     * oldest.
     */
    private static void trimOldestRifts() {
        int excess = ACTIVE_RIFTS.size() - MAX_ACTIVE_RIFTS;
        if (excess > 0) {
            ACTIVE_RIFTS.subList(0, excess).clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The level comparison comes before the null check, so leaving a world also empties the
        // list.
        if (minecraft.f_91073_ != lastLevel) {
            ACTIVE_RIFTS.clear();
            lastLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null) {
            return;
        }
        double now = minecraft.f_91073_.m_46467_();
        // Expiry is checked against whole game ticks, and isFinished is strict, so a blade
        // survives the tick equal to its start plus duration.
        ACTIVE_RIFTS.removeIf(rift -> rift.isFinished(now));
        spawnAmbientEchoes(minecraft, now);
    }

    // Every 16 ticks, leaves faint echo rifts behind nearby players holding a sword with echoes unlocked.
    private static void spawnAmbientEchoes(Minecraft minecraft, double now) {
        // (now & 15) is zero once every 16 game ticks. A local player is needed for the distance
        // test, and the list must have at least 12 free slots below the cap.
        if (((long) now & 15L) != 0L || minecraft.f_91074_ == null || ACTIVE_RIFTS.size() >= MAX_ACTIVE_RIFTS - 12) {
            return;
        }
        // Skips players who are not wielding a CustomSword with echoes unlocked, players more than
        // 48 blocks from the local player, and the local player while in first-person view.
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!(player.m_21205_().m_41720_() instanceof CustomSword)
                    || !CelestialRiftAppearanceResolver.echoUnlocked(player.m_21205_())
                    || player.m_20280_(minecraft.f_91074_) > 48.0 * 48.0
                    || (player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_())) {
                continue;
            }
            RiftFamily family = family(CelestialRiftAppearanceResolver.echoStyle(player.m_21205_()));
            // The seed mixes the UUID's low bits with the bits of time divided by 32, so the same
            // player at the same tick always gets the same echo.
            long seed = player.m_20148_().getLeastSignificantBits() ^ Double.doubleToLongBits(now * 0.03125);
            RandomSource random = RandomSource.m_216335_(seed);
            double yaw = Math.toRadians(player.m_146908_());
            // The direction (sin, 0, -cos) of the yaw points behind the player, and side is
            // perpendicular to it in the horizontal plane.
            Vec3 behindPlayer = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
            Vec3 side = new Vec3(-behindPlayer.f_82481_, 0.0, behindPlayer.f_82479_);
            // The echo centre is 0.82 to 1.54 above the feet, 0.36 to 0.78 behind the player and
            // up to 0.425 to either side.
            Vec3 center = player.m_20182_().m_82520_(0.0, 0.82 + random.m_188500_() * 0.72, 0.0)
                    .m_82549_(behindPlayer.m_82490_(0.36 + random.m_188500_() * 0.42))
                    .m_82549_(side.m_82490_((random.m_188500_() - 0.5) * 0.85));
            // The blade crosses the player's facing, a quarter turn from yaw, with up to 0.35 rad
            // of jitter either way.
            double blade = yaw + Math.PI / 2.0 + (random.m_188500_() - 0.5) * 0.70;
            // Gate echoes are longest at 1.45, astral echoes 1.18, all others 0.92.
            double length = family == RiftFamily.HEAVENLY_DISJUNCTION ? 1.45 : family == RiftFamily.ASTRAL_VEIN ? 1.18 : 0.92;
            switch (family) {
                case CLEAR_BOUNDARY ->
                        addRift(new RiftBlade(center, blade, 0.0, length, 0.052, now, 7.0,
                                random.m_188505_(), false, family, RiftRole.ECHO, 2));
                case RIVEN_SILK ->
                        addParallelRifts(center, blade, (random.m_188500_() - 0.5) * 0.38, length,
                                0.032, now, 7.0, 3, 0.045, 0.20, random, family, RiftRole.ECHO);
                case PRISMATIC_FAULT ->
                        addPrismaticCluster(center, blade, length, 0.045, now, 7.0, random, RiftRole.ECHO);
                case ASTRAL_VEIN -> {
                    addRift(new RiftBlade(center, blade, (random.m_188500_() - 0.5) * 0.34, length,
                            0.055, now, 8.0, random.m_188505_(), false, family, RiftRole.ECHO));
                    addBranch(center, blade, now + 0.25, length * 0.52, random, family, RiftRole.ECHO);
                }
                case HEAVENLY_DISJUNCTION -> {
                    addRift(new RiftBlade(center, blade, 0.0, length * 1.18, 0.075, now, 9.0,
                            random.m_188505_(), true, family, RiftRole.ECHO));
                    addRift(new RiftBlade(center, blade + Math.PI / 2.0, -0.12, length * 0.56,
                            0.045, now + 0.45, 8.0, random.m_188505_(), false, family, RiftRole.ECHO, 2));
                }
            }
        }
        // One trim covers the echoes added for every player this tick.
        trimOldestRifts();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage, and not at all while the list is empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE_RIFTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
        // Adds the fractional tick so fades and extension move smoothly between game ticks.
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // Returns before touching any buffer when every blade is too far away, not yet started or
        // already finished.
        if (!hasVisibleRift(cameraPosition, now)) {
            return;
        }

        // The portal fill for all blades is flushed before the glow pass begins, so both passes
        // walk the same list in the same order.
        VertexConsumer portal = buffers.m_6299_(RenderType.m_173239_());
        renderPass(poseStack, cameraPosition, now, portal, true);
        buffers.m_109912_(RenderType.m_173239_());

        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        renderPass(poseStack, cameraPosition, now, glow, false);
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Applies the same distance and time test as renderPass, returning true at the first blade
     * that passes.
     */
    private static boolean hasVisibleRift(Vec3 camera, double now) {
        for (RiftBlade rift : ACTIVE_RIFTS) {
            if (rift.center.m_82557_(camera) <= MAX_RENDER_DISTANCE_SQR && rift.isVisible(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translates to each blade's centre relative to the camera, so vertex coordinates stay small
     * near the blade wherever it is in the world. The push and pop around each blade keep these
     * translations from adding up.
     */
    private static void renderPass(PoseStack poseStack, Vec3 camera, double now, VertexConsumer consumer, boolean portalPass) {
        for (RiftBlade rift : ACTIVE_RIFTS) {
            if (rift.center.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR || !rift.isVisible(now)) {
                continue;
            }
            poseStack.m_85836_();
            poseStack.m_85837_(rift.center.f_82479_ - camera.f_82479_, rift.center.f_82480_ - camera.f_82480_, rift.center.f_82481_ - camera.f_82481_);
            if (portalPass) {
                rift.renderPortal(poseStack.m_85850_().m_252922_(), consumer, now);
            } else {
                rift.renderGlow(poseStack.m_85850_().m_252922_(), consumer, now);
            }
            poseStack.m_85849_();
        }
    }

    /**
     * Clears the blades and the remembered level, so the next world starts empty.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE_RIFTS.clear();
        lastLevel = null;
    }

    /**
     * Smoothstep, 3x² - 2x³ after clamping to 0..1: 0 gives 0, 0.25 gives 0.15625, 0.5 gives 0.5,
     * and 1 or more gives 1.
     */
    private static double smooth(double value) {
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * The role sets a blade's alpha and brightness in RiftFamily.palette; COMBO and ECHO also get
     * the faster open and extend times.
     */
    private enum RiftRole {
        CHARGE,
        DIMENSIONAL,
        ASCENDED,
        BURST,
        SHADOW,
        COMBO,
        ECHO
    }

    /**
     * Each constant lists an id, primary RGB and secondary RGB, then the amounts of lateral
     * jitter, depth jitter and width variation used to build a blade's profile.
     */
    private enum RiftFamily {
        CLEAR_BOUNDARY(0, 0.18f, 0.48f, 1.00f, 0.82f, 0.92f, 1.00f, 0.18, 0.11, 0.16),
        RIVEN_SILK(1, 0.22f, 0.28f, 0.50f, 1.00f, 0.62f, 0.20f, 0.92, 0.23, 0.54),
        PRISMATIC_FAULT(2, 0.12f, 0.78f, 1.00f, 0.96f, 0.22f, 0.72f, 0.38, 0.24, 0.24),
        ASTRAL_VEIN(3, 0.40f, 0.28f, 1.00f, 0.68f, 0.92f, 1.00f, 0.54, 0.20, 0.34),
        HEAVENLY_DISJUNCTION(4, 0.96f, 0.97f, 1.00f, 0.74f, 0.48f, 1.00f, 0.24, 0.12, 0.08);

        private final int id;
        private final float red;
        private final float green;
        private final float blue;
        private final float secondaryRed;
        private final float secondaryGreen;
        private final float secondaryBlue;
        private final double lateralNoise;
        private final double depthNoise;
        private final double widthNoise;

        RiftFamily(
                int id,
                float red,
                float green,
                float blue,
                float secondaryRed,
                float secondaryGreen,
                float secondaryBlue,
                double lateralNoise,
                double depthNoise,
                double widthNoise) {
            this.id = id;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.secondaryRed = secondaryRed;
            this.secondaryGreen = secondaryGreen;
            this.secondaryBlue = secondaryBlue;
            this.lateralNoise = lateralNoise;
            this.depthNoise = depthNoise;
            this.widthNoise = widthNoise;
        }

        /**
         * Alpha comes from the role; SHADOW darkens the main colour to 72% and ECHO to 84%. Layer
         * 0 uses primary then secondary colours, layer 1 swaps them with 88% alpha, and layer 2
         * uses near-white with the secondary colour second. E.g. a CLEAR_BOUNDARY echo at layer 0
         * gives a main colour of about (0.151, 0.403, 0.84) with alpha 0.70.
         */
        private RiftPalette palette(RiftRole role, int layer) {
            float alpha = switch (role) {
                case CHARGE -> 0.78f;
                case DIMENSIONAL -> 0.88f;
                case ASCENDED, BURST -> 1.00f;
                case SHADOW -> 0.90f;
                case COMBO -> 0.96f;
                case ECHO -> 0.70f;
            };
            float roleBrightness = role == RiftRole.SHADOW
                    ? 0.72f
                    : role == RiftRole.ECHO ? 0.84f : 1.0f;
            if (layer == 1) {
                return new RiftPalette(secondaryRed * roleBrightness,
                        secondaryGreen * roleBrightness, secondaryBlue * roleBrightness,
                        red, green, blue, alpha * 0.88f);
            }
            if (layer == 2) {
                return new RiftPalette(0.96f * roleBrightness, 0.98f * roleBrightness,
                        1.00f * roleBrightness, secondaryRed, secondaryGreen,
                        secondaryBlue, alpha);
            }
            return new RiftPalette(red * roleBrightness, green * roleBrightness,
                    blue * roleBrightness, secondaryRed, secondaryGreen, secondaryBlue, alpha);
        }

        /**
         * Linear scan over the constants; any id outside 0..4 returns CLEAR_BOUNDARY.
         */
        private static RiftFamily byId(int id) {
            for (RiftFamily family : values()) {
                if (family.id == id) {
                    return family;
                }
            }
            return CLEAR_BOUNDARY;
        }
    }

    /**
     * One blade's colours, computed once in its constructor from family, role and tone.
     */
    private record RiftPalette(
            float red,
            float green,
            float blue,
            float secondaryRed,
            float secondaryGreen,
            float secondaryBlue,
            float alpha) {
    }

    /**
     * One animated strip made of SEGMENTS pieces along a tangent, with a width axis and a normal
     * completing a local frame. Its jagged profile is fixed at construction from the seed; only
     * opening, closing and extension change over time.
     */
    private static final class RiftBlade {
        /**
         * 9 segments need 10 profile points, hence arrays of SEGMENTS + 1.
         */
        private static final int SEGMENTS = 9;

        private final Vec3 center;
        private final Vec3 tangent;
        private final Vec3 widthAxis;
        private final Vec3 normal;
        private final double length;
        private final double width;
        private final double startTick;
        private final double durationTicks;
        private final boolean empowered;
        private final RiftFamily family;
        private final RiftRole role;
        private final RiftPalette palette;
        private final int tone;
        /**
         * Per-point lateral offset, depth offset and width factor, indexed 0..SEGMENTS and scaled
         * by width when used.
         */
        private final double[] offsets = new double[SEGMENTS + 1];
        private final double[] depthOffsets = new double[SEGMENTS + 1];
        private final double[] widths = new double[SEGMENTS + 1];

        /**
         * Shorter form with tone 0.
         */
        private RiftBlade(
                Vec3 center,
                double yaw,
                double pitch,
                double length,
                double width,
                double startTick,
                double durationTicks,
                long seed,
                boolean empowered,
                RiftFamily family,
                RiftRole role) {
            this(center, yaw, pitch, length, width, startTick, durationTicks, seed,
                    empowered, family, role, 0);
        }

        private RiftBlade(
                Vec3 center,
                double yaw,
                double pitch,
                double length,
                double width,
                double startTick,
                double durationTicks,
                long seed,
                boolean empowered,
                RiftFamily family,
                RiftRole role,
                int tone) {
            this.center = center;
            // Pitch is the y component before normalising, so pitch 1 tilts 45 degrees and pitch
            // 5.5 about 80 degrees.
            this.tangent = new Vec3(Math.cos(yaw), pitch, Math.sin(yaw)).m_82541_();
            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            // Removes the tangent's share of world up, leaving an up direction that lies in the
            // blade's cross-section; a horizontal tangent keeps the width axis pointing straight
            // up.
            Vec3 projectedUp = worldUp.m_82546_(tangent.m_82490_(tangent.f_82480_));
            // A vertical tangent leaves no usable up projection, so fall back to a horizontal axis.
            if (projectedUp.m_82556_() < 1.0E-4) {
                projectedUp = new Vec3(-tangent.f_82481_, 0.0, tangent.f_82479_);
            }
            this.widthAxis = projectedUp.m_82541_();
            // The normal is perpendicular to both the tangent and the width axis; it carries the
            // depth jitter and lifts glow layers off the fill.
            this.normal = tangent.m_82537_(widthAxis).m_82541_();
            this.length = length;
            this.width = width;
            this.startTick = startTick;
            this.durationTicks = durationTicks;
            this.empowered = empowered;
            this.family = family;
            this.role = role;
            // Tone is clamped to 0..2, the layers palette knows.
            this.tone = Mth.m_14045_(tone, 0, 2);
            this.palette = family.palette(role, this.tone);

            // The blade's own seeded generator, so one seed always gives one profile.
            RandomSource random = RandomSource.m_216335_(seed);
            for (int i = 0; i <= SEGMENTS; i++) {
                double t = i / (double) SEGMENTS;
                // sin^0.42 rises quickly away from the tips and stays broad in the middle: t = 1/9
                // gives about 0.64 and t = 0.5 gives 1. At the tips it reaches 0 and is floored to
                // 0.035 below.
                double edgeShaping = Math.pow(Math.sin(Math.PI * t), 0.42);
                // Silk boosts lateral jitter by 35% on even points, giving alternating kinks.
                double branchBias = family == RiftFamily.RIVEN_SILK && (i & 1) == 0 ? 1.35 : 1.0;
                offsets[i] = (random.m_188500_() - 0.5) * family.lateralNoise * branchBias;
                depthOffsets[i] = (random.m_188500_() - 0.5) * family.depthNoise;
                // The random multiplier lies in 1 ± widthNoise/2, e.g. 0.92 to 1.08 for
                // CLEAR_BOUNDARY.
                widths[i] = Math.max(0.035, edgeShaping)
                        * (1.0 - family.widthNoise * 0.5 + random.m_188500_() * family.widthNoise);
            }
            // Both tips are pinned to the centre line so the jitter never moves the ends.
            offsets[SEGMENTS] = offsets[0] = 0.0;
            depthOffsets[SEGMENTS] = depthOffsets[0] = 0.0;
        }

        /**
         * Visible from startTick up to startTick + durationTicks inclusive; blades with a later
         * start wait in the list until then.
         */
        private boolean isVisible(double now) {
            return now >= startTick && !isFinished(now);
        }

        private boolean isFinished(double now) {
            return now > startTick + durationTicks;
        }

        /**
         * Fades in over openDuration and out over the last 3.5 ticks (5 when empowered),
         * multiplying the two, while length grows from 20% to full over extendDuration. E.g. a
         * non-empowered 8-tick blade at age 1 has opening smooth(0.5) = 0.5, closing smooth(2) = 1
         * and extension 0.2 + 0.8 × smooth(0.4545), about 0.55.
         */
        private void renderPortal(Matrix4f pose, VertexConsumer consumer, double now) {
            double age = now - startTick;
            double remaining = durationTicks - age;
            double openDuration = isComboRole() ? 0.65 : empowered ? 2.8 : 2.0;
            double extendDuration = isComboRole() ? 0.72 : 2.2;
            double opening = smooth(age / openDuration);
            double closing = smooth(remaining / (empowered ? 5.0 : 3.5));
            double visibility = opening * closing;
            double extension = 0.20 + 0.80 * smooth(age / extendDuration);
            // Empowered blades pulse in width between 0.84 and 1.0 with sin(1.7 × age).
            double tremble = empowered ? 0.92 + Math.sin(age * 1.7) * 0.08 : 1.0;

            for (int i = 0; i < SEGMENTS; i++) {
                Vec3 a = point(i, extension);
                Vec3 b = point(i + 1, extension);
                double widthA = width * widths[i] * visibility * tremble;
                double widthB = width * widths[i + 1] * visibility * tremble;
                // A segment thinner than 0.001 at both ends is skipped, which drops it in the
                // first instants and at the end of the fade.
                if (widthA < 0.001 && widthB < 0.001) {
                    continue;
                }
                // Corners on either side of the centre line along the width axis.
                Vec3 a0 = a.m_82549_(widthAxis.m_82490_(widthA));
                Vec3 b0 = b.m_82549_(widthAxis.m_82490_(widthB));
                Vec3 a1 = a.m_82546_(widthAxis.m_82490_(widthA));
                Vec3 b1 = b.m_82546_(widthAxis.m_82490_(widthB));
                // Both windings so the rift is visible from either side.
                portalQuad(consumer, pose, a0, b0, b1, a1);
                portalQuad(consumer, pose, a1, b1, b0, a0);
                // Prismatic blades add a copy shifted along the normal by (tone - 1) × 0.026, so
                // tones 0, 1 and 2 sit at -0.026, 0 and +0.026; the copy is drawn with one winding
                // only.
                if (family == RiftFamily.PRISMATIC_FAULT) {
                    double layerOffset = (tone - 1) * 0.026;
                    Vec3 offset = normal.m_82490_(layerOffset);
                    portalQuad(consumer, pose, a0.m_82549_(offset), b0.m_82549_(offset),
                            b1.m_82549_(offset), a1.m_82549_(offset));
                }
            }
        }

        /**
         * Repeats renderPortal's timing maths; both must change together or the glow will drift
         * from the fill.
         */
        private void renderGlow(Matrix4f pose, VertexConsumer consumer, double now) {
            double age = now - startTick;
            double remaining = durationTicks - age;
            double openDuration = isComboRole() ? 0.65 : empowered ? 2.8 : 2.0;
            double extendDuration = isComboRole() ? 0.72 : 2.2;
            double opening = smooth(age / openDuration);
            double closing = smooth(remaining / (empowered ? 5.0 : 3.5));
            double visibility = opening * closing;
            double extension = 0.20 + 0.80 * smooth(age / extendDuration);
            double tremble = empowered ? 0.92 + Math.sin(age * 1.7) * 0.08 : 1.0;

            for (int i = 0; i < SEGMENTS; i++) {
                Vec3 a = point(i, extension);
                Vec3 b = point(i + 1, extension);
                double widthA = width * widths[i] * visibility * tremble;
                double widthB = width * widths[i + 1] * visibility * tremble;
                if (widthA < 0.001 && widthB < 0.001) {
                    continue;
                }
                // Glow band width is 0.065, or 0.095 when empowered, scaled by visibility; the
                // second call passes negated widths and sign -1 to mirror the band onto the other
                // edge.
                double glow = (empowered ? 0.095 : 0.065) * visibility;
                drawEdge(consumer, pose, a, b, widthA, widthB, glow, 1.0);
                drawEdge(consumer, pose, a, b, -widthA, -widthB, glow, -1.0);
                // Near-white core strip with a half-width of at least 0.012 before visibility,
                // moved 0.012 along the normal in front of the fill.
                double coreA = Math.max(0.012, width * 0.045) * visibility;
                Vec3 forward = normal.m_82490_(0.012);
                colorQuad(consumer, pose,
                        a.m_82549_(widthAxis.m_82490_(coreA)).m_82549_(forward),
                        b.m_82549_(widthAxis.m_82490_(coreA)).m_82549_(forward),
                        b.m_82546_(widthAxis.m_82490_(coreA)).m_82549_(forward),
                        a.m_82546_(widthAxis.m_82490_(coreA)).m_82549_(forward),
                        0.92f, 0.97f, 1.0f, (float) (palette.alpha * visibility));

                // Family extras sit at their own normal offsets: the silk thread at 0.022, the
                // prismatic core shifted by tone, the gate strip at 0.030.
                if (family == RiftFamily.RIVEN_SILK) {
                    double thread = Math.max(0.008, width * 0.022) * visibility;
                    Vec3 frontThread = normal.m_82490_(0.022);
                    colorQuad(consumer, pose,
                            a.m_82549_(widthAxis.m_82490_(thread)).m_82549_(frontThread),
                            b.m_82549_(widthAxis.m_82490_(thread)).m_82549_(frontThread),
                            b.m_82546_(widthAxis.m_82490_(thread)).m_82549_(frontThread),
                            a.m_82546_(widthAxis.m_82490_(thread)).m_82549_(frontThread),
                            palette.secondaryRed, palette.secondaryGreen, palette.secondaryBlue,
                            (float) (palette.alpha * visibility * 0.82));
                } else if (family == RiftFamily.PRISMATIC_FAULT) {
                    // The prismatic core shift is (tone - 1) times at least 0.018, so the three
                    // cluster layers separate in depth.
                    double prismShift = (tone - 1) * Math.max(0.018, width * 0.100);
                    Vec3 shiftedA = a.m_82549_(normal.m_82490_(prismShift));
                    Vec3 shiftedB = b.m_82549_(normal.m_82490_(prismShift));
                    double prismCore = Math.max(0.010, width * 0.035) * visibility;
                    colorQuad(consumer, pose,
                            shiftedA.m_82549_(widthAxis.m_82490_(prismCore)),
                            shiftedB.m_82549_(widthAxis.m_82490_(prismCore)),
                            shiftedB.m_82546_(widthAxis.m_82490_(prismCore)),
                            shiftedA.m_82546_(widthAxis.m_82490_(prismCore)),
                            palette.red, palette.green, palette.blue,
                            (float) (palette.alpha * visibility * 0.90));
                } else if (family == RiftFamily.HEAVENLY_DISJUNCTION) {
                    double scripture = Math.max(0.014, width * 0.055) * visibility;
                    Vec3 raised = normal.m_82490_(0.030);
                    colorQuad(consumer, pose,
                            a.m_82549_(widthAxis.m_82490_(scripture)).m_82549_(raised),
                            b.m_82549_(widthAxis.m_82490_(scripture)).m_82549_(raised),
                            b.m_82546_(widthAxis.m_82490_(scripture)).m_82549_(raised),
                            a.m_82546_(widthAxis.m_82490_(scripture)).m_82549_(raised),
                            palette.secondaryRed, palette.secondaryGreen, palette.secondaryBlue,
                            (float) (palette.alpha * visibility));
                }

                // Astral nodes sit at the end points of segments 2 and 6, which are profile points
                // 3 and 7.
                if (family == RiftFamily.ASTRAL_VEIN && (i == 2 || i == 6)) {
                    drawAstralNode(consumer, pose, b, visibility);
                }
            }
        }

        /**
         * Blade-local position relative to the centre: along the tangent from -length/2 to
         * +length/2 times extension, plus lateral and depth jitter scaled by width. E.g. length 4
         * with extension 0.5 puts index 0 one block behind the centre.
         */
        private Vec3 point(int index, double extension) {
            double t = index / (double) SEGMENTS;
            return tangent.m_82490_((t - 0.5) * length * extension)
                    .m_82549_(widthAxis.m_82490_(offsets[index] * width))
                    .m_82549_(normal.m_82490_(depthOffsets[index] * width));
        }

        /**
         * COMBO and ECHO open in 0.65 ticks and extend in 0.72, quicker than any other role.
         */
        private boolean isComboRole() {
            return role == RiftRole.COMBO || role == RiftRole.ECHO;
        }

        /**
         * Diamond in the width-normal plane around the point, with a half-size of at least 0.025
         * or 13% of width, scaled by visibility.
         */
        private void drawAstralNode(VertexConsumer consumer, Matrix4f pose, Vec3 center, double visibility) {
            double nodeWidth = Math.max(0.025, width * 0.130) * visibility;
            Vec3 side = widthAxis.m_82490_(nodeWidth);
            Vec3 up = normal.m_82490_(nodeWidth);
            colorQuad(consumer, pose, center.m_82549_(side), center.m_82549_(up),
                    center.m_82546_(side), center.m_82546_(up),
                    palette.secondaryRed, palette.secondaryGreen, palette.secondaryBlue,
                    (float) (palette.alpha * visibility));
        }

        /**
         * Three bands along one edge: a near-black band the full glow wide at 0.016 along the
         * normal, a primary band 42% as wide at 0.020, and a secondary band 18% wide at 0.0232
         * with 72% alpha. The rising normal offsets keep the bands off a shared plane. sign picks
         * the side the glow grows towards.
         */
        private void drawEdge(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, double widthA, double widthB, double glow, double sign) {
            Vec3 innerA = a.m_82549_(widthAxis.m_82490_(widthA));
            Vec3 innerB = b.m_82549_(widthAxis.m_82490_(widthB));
            Vec3 outerB = b.m_82549_(widthAxis.m_82490_(widthB + glow * sign));
            Vec3 outerA = a.m_82549_(widthAxis.m_82490_(widthA + glow * sign));
            Vec3 darkOffset = normal.m_82490_(0.016);
            colorQuad(consumer, pose, innerA.m_82549_(darkOffset), innerB.m_82549_(darkOffset),
                    outerB.m_82549_(darkOffset), outerA.m_82549_(darkOffset),
                    0.003f, 0.002f, 0.012f, 0.98f);

            double innerGlow = glow * 0.42 * sign;
            Vec3 colorInnerA = innerA.m_82549_(darkOffset.m_82490_(1.25));
            Vec3 colorInnerB = innerB.m_82549_(darkOffset.m_82490_(1.25));
            Vec3 colorOuterB = b.m_82549_(widthAxis.m_82490_(widthB + innerGlow)).m_82549_(darkOffset.m_82490_(1.25));
            Vec3 colorOuterA = a.m_82549_(widthAxis.m_82490_(widthA + innerGlow)).m_82549_(darkOffset.m_82490_(1.25));
            colorQuad(consumer, pose, colorInnerA, colorInnerB, colorOuterB, colorOuterA,
                    palette.red, palette.green, palette.blue, palette.alpha);

            double secondGlow = glow * 0.18 * sign;
            Vec3 secondInnerA = innerA.m_82549_(darkOffset.m_82490_(1.45));
            Vec3 secondInnerB = innerB.m_82549_(darkOffset.m_82490_(1.45));
            Vec3 secondOuterB = b.m_82549_(widthAxis.m_82490_(widthB + secondGlow)).m_82549_(darkOffset.m_82490_(1.45));
            Vec3 secondOuterA = a.m_82549_(widthAxis.m_82490_(widthA + secondGlow)).m_82549_(darkOffset.m_82490_(1.45));
            colorQuad(consumer, pose, secondInnerA, secondInnerB, secondOuterB, secondOuterA,
                    palette.secondaryRed, palette.secondaryGreen, palette.secondaryBlue,
                    palette.alpha * 0.72f);
        }
    }

    /**
     * Emits four position-only vertices transformed by pose; the order a, b, c, d sets the
     * winding.
     */
    private static void portalQuad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        consumer.m_252986_(pose, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_5752_();
        consumer.m_252986_(pose, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_5752_();
        consumer.m_252986_(pose, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_5752_();
        consumer.m_252986_(pose, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_5752_();
    }

    /**
     * Four vertices with one flat colour; the vertex order sets the winding.
     */
    private static void colorQuad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
