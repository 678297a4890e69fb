/*
 * Draws the animated shell around every player that has a cue in BaoshiBodyVisuals, during the
 * after-weather stage of level rendering. The render handler builds a Frame per player, holding
 * the player's interpolated position, two horizontal axes from the interpolated yaw, the camera
 * axes and two vertex consumers, and passes it to drawCue. drawCue picks the entry sequence, the
 * resting rosary and halo, and the exit sequence from the cue's phase and ages. Every shape ends
 * in ribbons, quads or fans written through vertex into one of two private buffers, which are
 * flushed together once all cues are drawn.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.client.LevelStageMatrix;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client renderer for the Baoshi body: a 108-bead rosary and a halo wheel
 * around each player with an active cue, plus the entry and exit sequences.
 *
 * <p>The rosary and halo are hidden from the bearer in first person and while
 * the player is invisible; the ground sigil, the ascent thread and the lotus
 * stay visible.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiBodyShellRenderer {
    /**
     * Packed 0xRRGGBB colours; vertex splits them into the red, green and blue bytes, and the
     * alpha comes separately from each call.
     */
    private static final int GOLD = 0xE9C98C;
    private static final int OLD_GOLD = 0xB38F58;
    private static final int PALE = 0xE4F3EC;
    private static final int JADE = 0x8FD3C4;
    private static final int BRONZE = 0x4A3B2A;
    private static final int EMBER = 0xE08457;
    /**
     * Bead count of the mala, used for ring slot spacing, launch staggering and the sphere spread
     * in orbitPoint; the red threshold of 27 in drawCue and the mother bead every 27th index both
     * divide it into quarters.
     */
    private static final int BEADS = 108;

    /** Tilt of the rosary ring, in radians. */
    private static final float ROSARY_ROLL = 0.21F;
    /** Tick at which the beads start gathering into the chest. */
    private static final int RISE = 30;
    /**
     * Tick, counted from the start of the entry or exit, at which the bloom starts; during
     * ENTERING the rosary and halo also appear from this tick on.
     */
    private static final int BLOOM = 48;
    /**
     * Ordinals compared directly with cue.phase in drawCue, so reordering the Phase constants
     * changes which cues count as entering or manifested.
     */
    private static final int ENTERING = BaoshiBodyState.Phase.ENTERING.ordinal();
    private static final int MANIFESTED = BaoshiBodyState.Phase.MANIFESTED.ordinal();

    // Solid ink plus additive glow, each with its own buffer so the flushes
    // stay separate from the world buffers.
    private static final RenderType INK = ShellInk.ink();
    private static final RenderType GLOW = ShellInk.glow();
    /**
     * Private buffer source, so ending INK and GLOW in render only flushes this renderer's
     * vertices; each named type gets a 16384-byte builder and the 256-byte one serves any other
     * type.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(INK, new BufferBuilder(16384), GLOW, new BufferBuilder(16384)),
            new BufferBuilder(256));

    /**
     * Subclass that only exists to reach RenderType's protected factory and state constants; the
     * constructor is never called here.
     */
    private static final class ShellInk extends RenderType {
        private ShellInk(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Quad-mode type with the 16384-byte buffer size and sorting on upload; it differs from
         * glow() only in the second state argument, which the comment above the fields names as
         * solid versus additive.
         */
        static RenderType ink() {
            return m_173215_("baoshi_body_shell", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384,
                    false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType glow() {
            return m_173215_("baoshi_body_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384,
                    false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /**
     * Per-player drawing context shared by every helper. right and forward are horizontal unit
     * vectors from the yaw, camLeft and camUp are the camera's axes for billboards, and height is
     * the player's height.
     */
    private record Frame(VertexConsumer ink, VertexConsumer glow, Matrix4f m, Vec3 camera, Vec3 base,
            Vec3 right, Vec3 forward, Vec3 camLeft, Vec3 camUp, float height) {
        /**
         * Maps body-relative offsets into the world: base plus lateral along right, plus up on
         * world Y, plus depth along forward. Example: at(0, height * 0.8, -0.36) is the halo
         * centre, 0.36 behind the player at four fifths of their height.
         */
        Vec3 at(double lateral, double up, double depth) {
            return base.m_82549_(right.m_82490_(lateral)).m_82520_(0.0, up, 0.0)
                    .m_82549_(forward.m_82490_(depth));
        }
    }

    private BaoshiBodyShellRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at one fixed stage; any other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Both the level and the local player are needed, since players are looked up in the level
        // and the local player decides first person.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        Vec3 camLeft = new Vec3(camera.m_252775_());
        Vec3 camUp = new Vec3(camera.m_253028_());
        float partial = event.getPartialTick();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = BUFFERS;
        boolean drew = false;

        // The pose is pushed and then moved by minus the camera position, so every point below can
        // be given in world coordinates; the pop in the finally block restores the pose even if a
        // draw throws.
        pose.m_85836_();
        pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        try {
            // The matrix is read once, after the translation, and shared by every cue drawn this
            // frame.
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            for (Map.Entry<UUID, BaoshiBodyVisuals.Cue> entry : BaoshiBodyVisuals.cues()) {
                Player player = mc.f_91073_.m_46003_(entry.getKey());
                if (player == null) continue;
                BaoshiBodyVisuals.Cue cue = entry.getValue();
                // The yaw is interpolated with the partial tick and converted from degrees to
                // radians (0.017453292 is pi / 180).
                float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
                // right and forward are perpendicular horizontal unit vectors: their dot product,
                // sin·cos minus cos·sin, is zero. With yaw 0, forward is (0, 0, 1) and right is
                // (-1, 0, 0).
                Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0, -Mth.m_14031_(yaw));
                Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
                // The anchor position is interpolated the same way as the yaw, so the shell moves
                // smoothly between ticks.
                Vec3 base = new Vec3(
                        Mth.m_14139_(partial, player.f_19790_, player.m_20185_()),
                        Mth.m_14139_(partial, player.f_19791_, player.m_20186_()),
                        Mth.m_14139_(partial, player.f_19792_, player.m_20189_()));
                Frame f = new Frame(buffers.m_6299_(INK), buffers.m_6299_(GLOW), matrix, camPos,
                        base, right, forward, camLeft, camUp, player.m_20206_());
                // True only for the local player, and only when the option check on the camera
                // view holds; every other player is always drawn as seen from outside.
                boolean firstPerson = player == mc.f_91074_
                        && mc.f_91066_.m_92176_().m_90612_();
                // time keeps running between ticks (tick count plus partial), so spins and waves
                // move smoothly at any frame rate.
                drawCue(f, cue, partial, firstPerson, player.m_20145_(), player.f_19797_ + partial);
                drew = true;
            }
        } finally {
            pose.m_85849_();
            // Buffers are only ended when at least one cue found its player; cues whose player is
            // not in the level draw nothing.
            if (drew) {
                buffers.m_109912_(INK);
                buffers.m_109912_(GLOW);
            }
        }
    }

    /**
     * Picks the stages to draw from the cue's phase and ages. An age of -1 means that sequence is
     * not running, so a cue can show entry, resting rosary and halo, and exit in the same frame.
     */
    private static void drawCue(Frame f, BaoshiBodyVisuals.Cue cue, float partial, boolean firstPerson,
            boolean selfInvisible, float time) {
        // Below a quarter of the beads the rosary and halo turn ember.
        float hp = Mth.m_14036_(cue.health, 0.0F, BaoshiBodyState.FORM_MAX_HEALTH);
        // 27 is a quarter of the 108 beads, so the red look applies once health drops to a quarter
        // or less.
        boolean threatened = hp <= 27.0F;
        // Body-bound pieces are skipped in first person and while invisible.
        boolean witness = !firstPerson && !selfInvisible;
        Vec3 heart = f.base.m_82520_(0.0, f.height * 0.56, 0.0);
        // Ground effects stay at the captured anchor when there is one.
        Vec3 ground = cue.anchor != null ? cue.anchor : f.base;
        // Ages are moved on by the partial tick so sequences animate between ticks; a negative
        // stored age is kept as the -1 "not running" marker.
        double entryAge = cue.entryAge < 0 ? -1.0 : cue.entryAge + partial;
        double exitAge = cue.exitAge < 0 ? -1.0 : cue.exitAge + partial;

        if (entryAge >= 0.0) entrySequence(f, ground, heart, entryAge, witness, firstPerson, time);

        // The rosary and halo show in the MANIFESTED phase, and also during ENTERING once the
        // entry has reached BLOOM, which lets them unfold while the entry is still running.
        boolean manifested = cue.phase == MANIFESTED || (cue.phase == ENTERING && entryAge >= BLOOM);
        if (manifested && witness) {
            // With no entry running, unfold is set to 99 so every ramp below is already complete:
            // contraction 1, pulse 0, full growth, and every halo spoke fully lit.
            double unfold = entryAge < 0 ? 99.0 : entryAge - BLOOM;
            double contraction = entryAge < 0 ? 1.0 : clamp(unfold / 14.0);
            double pulse = entryAge < 0 ? 0.0 : 1.0 - clamp(unfold / 32.0);
            // Growth starts 2 ticks after the bloom and takes 9 ticks to reach 1; easeOutBack
            // overshoots to about 1.1 partway through, so the halo briefly swells past full size.
            double grow = entryAge < 0 ? 1.0 : easeOutBack(clamp((unfold - 2.0) / 9.0));
            rosary(f, time, hp, threatened, 1.0, pulse, contraction);
            halo(f, time, threatened, grow, unfold);
        }

        if (exitAge >= 0.0) exitSequence(f, ground, heart, exitAge, witness, firstPerson, time);
    }

    // ---- shared: the 108-bead mala ----

    /** Resting position of bead k: its own ring slot round the breast. */
    private static Vec3 beadSlot(Frame f, int k, double spin, double breast, double wobble) {
        // Spreads the beads evenly round the circle; each slot is 2π/108 ≈ 0.058 rad from the
        // next, and spin turns the whole ring.
        double angle = spin + k * Math.PI * 2.0 / BEADS;
        double lateral = Math.cos(angle) * breast;
        double depth = Math.sin(angle) * breast;
        // Tilting the ring by ROSARY_ROLL lifts one side and lowers the other in proportion to the
        // lateral offset, and the wobble term adds three small waves per turn.
        double height = f.height * 0.56
                + lateral * Math.sin(ROSARY_ROLL) + wobble * Math.sin(angle * 3.0);
        return f.at(lateral * Math.cos(ROSARY_ROLL), height, depth);
    }

    private static void rosary(Frame f, float time, float hp, boolean threatened,
            double growth, double pulse, double contraction) {
        // breast is the ring radius: 0.74, plus up to 0.05 while pulse is still above zero right
        // after the bloom.
        double spin = time * 0.022;
        double breast = 0.74 + 0.05 * pulse;
        // Whole-number count of lit beads taken from the clamped health; beads with index below it
        // are drawn lit and the rest as small BRONZE beads.
        int lit = Mth.m_14167_(hp);
        Vec3 heart = f.base.m_82520_(0.0, f.height * 0.56, 0.0);
        // A cord joins each bead to its neighbour.
        Vec3 prev = beadSlot(f, BEADS - 1, spin, breast, 0.012);
        // Starting prev at the last slot closes the loop, so the cord has 108 segments. Their
        // alpha grows with contraction squared, so cords only appear once the beads are nearly
        // out.
        for (int k = 0; k < BEADS; k++) {
            Vec3 slot = beadSlot(f, k, spin, breast, 0.012);
            ribbon(f.ink, f.m, prev, slot, f.camera, 0.0035, OLD_GOLD,
                    0.30 * growth * contraction * contraction);
            prev = slot;
        }
        for (int k = 0; k < BEADS; k++) {
            Vec3 slot = beadSlot(f, k, spin, breast, 0.012);
            // While contraction is below 1, each bead flies out from the heart to its slot. The
            // scatter offset, from 0 to about 0.28, delays some beads. Example: bead 1 has scatter
            // (29 % 17) / 17 × 0.3 ≈ 0.21, so it starts moving once contraction passes 0.21 and
            // lands 0.7 later.
            if (contraction < 1.0) {
                double scatter = ((k * 29) % 17) / 17.0 * 0.3;
                Vec3 from = heart.m_82549_(slot.m_82546_(heart)
                        .m_82490_(easeOutBack(clamp((contraction - scatter) / 0.7))));
                slot = from;
            }
            // Indices 0, 27, 54 and 81 are the four larger mother beads, drawn PALE whatever the
            // health.
            boolean mother = k % 27 == 0;
            // Lit beads get a solid diamond and a larger glow diamond whose alpha follows the
            // travelling wave and the pulse.
            if (k < lit) {
                int body = mother ? PALE : threatened ? EMBER : GOLD;
                double size = mother ? 0.036 : 0.022;
                // A slow bright band travels round the lit beads.
                double wave = 0.5 + 0.5 * Math.cos(k / (double) BEADS * Math.PI * 2.0 - time * 0.09);
                double shimmer = 0.72 + 0.28 * wave * wave * wave + pulse;
                diamond(f.ink, f, slot, size, body, Math.min(1.0, 0.92 * growth));
                diamond(f.glow, f, slot, size * (mother ? 3.4 : 2.8),
                        mother ? PALE : threatened ? EMBER : GOLD, 0.20 * growth * shimmer);
            } else {
                diamond(f.ink, f, slot, 0.016, BRONZE, 0.62 * growth);
            }
        }
    }

    // ---- manifested: the halo wheel behind the upper body ----

    private static void halo(Frame f, float time, boolean threatened, double growth, double age) {
        // A growth near zero would only draw invisible rings, so the halo is skipped.
        if (growth <= 0.001) return;
        double cy = f.height * 0.8;
        double depth = -0.36;
        double s = growth;
        int main = threatened ? EMBER : GOLD;
        int antique = threatened ? OLD_GOLD : PALE;
        // Low health chips segments out of the rings.
        double frail = threatened ? 0.22 : 0.0;
        // Layers behind the body, from back to front: a soft disk, two turning outer rings (one
        // solid, one glow copy), a counter-turning inner ring, a small hub ring and a centre
        // diamond. The salts 1, 2 and 3 give each ring a different chipping pattern.
        glowDisk(f, cy, depth, 0.7 * s, threatened ? EMBER : PALE, 0.11);
        planarRing(f, cy, depth, 0.58 * s, 0.011, main, 0.88, 64, time * 0.004, frail, 1);
        planarRing(f, cy, depth, 0.58 * s, 0.032, main, 0.16, 64, time * 0.004, frail, 1, true);
        planarRing(f, cy, depth, 0.43 * s, 0.007, antique, 0.70, 48, -time * 0.006, frail, 2);
        planarRing(f, cy, depth, 0.11 * s, 0.008, main, 0.85, 20, 0.0, 0.0, 3);
        planarDiamond(f, cy, depth, 0.0, 0.0, 0.050 * s, antique, 0.95);

        // Eight spokes kindle one after another, then turn as one wheel.
        double wheel = time * 0.024;
        for (int i = 0; i < 8; i++) {
            // Spoke i starts 2 + 0.7·i ticks after unfold begins and reaches full length 3 ticks
            // later; the last spoke (i = 7) runs from tick 6.9 to 9.9.
            double kindle = clamp((age - 2.0 - i * 0.7) / 3.0);
            if (kindle <= 0.0) continue;
            double angle = wheel + i * Math.PI / 4.0;
            double inner = 0.13 * s;
            double outer = (0.13 + 0.29 * kindle) * s;
            Vec3 from = f.at(Math.cos(angle) * inner, cy + Math.sin(angle) * inner, depth);
            Vec3 to = f.at(Math.cos(angle) * outer, cy + Math.sin(angle) * outer, depth);
            ribbon(f.ink, f.m, from, to, f.camera, 0.0075, main, 0.85 * kindle);
            ribbon(f.glow, f.m, from, to, f.camera, 0.024, main, 0.13 * kindle);
            // The node diamonds sit at a fixed radius of 0.505·s just past where the spokes end
            // (0.42·s), and alternate between two colours.
            double node = 0.505 * s;
            planarDiamond(f, cy, depth, Math.cos(angle) * node, Math.sin(angle) * node,
                    0.032 * s * kindle, i % 2 == 0 ? antique : main, 0.9 * kindle);
        }

        // Outer tick marks, slowly turning the other way; every ninth is longer.
        for (int i = 0; i < 27; i++) {
            double angle = -time * 0.011 + i * Math.PI * 2.0 / 27.0;
            double inner = 0.62 * s;
            // Indices 0, 9 and 18 get the longer 0.70 mark, so three of the 27 ticks stand out.
            double outer = (i % 9 == 0 ? 0.70 : 0.655) * s;
            ribbon(f.ink, f.m, f.at(Math.cos(angle) * inner, cy + Math.sin(angle) * inner, depth),
                    f.at(Math.cos(angle) * outer, cy + Math.sin(angle) * outer, depth),
                    f.camera, 0.005, antique, 0.55);
        }
    }

    // ---- summon ----

    private static void entrySequence(Frame f, Vec3 ground, Vec3 heart, double age,
            boolean witness, boolean firstPerson, float time) {
        // The ground sigil fades in over the first 6 ticks and out between ticks 24 and 42; their
        // product is zero before and after those windows.
        double sigilIn = smooth(age / 6.0);
        double sigilOut = 1.0 - smooth((age - 24.0) / 18.0);
        double sigil = sigilIn * sigilOut;
        if (sigil > 0.0) {
            Vec3 center = ground.m_82520_(0.0, 0.03, 0.0);
            groundRing(f, center, 1.9, 0.020, GOLD, 0.70 * sigil, age * 0.012);
            groundRing(f, center, 1.5, 0.008, PALE, 0.45 * sigil, -age * 0.020);
        }
        ascentThread(f, ground, age, PALE);
        // Beads are drawn until tick 49 (RISE + 19), which overlaps the contraction window, since
        // both fade out inside it.
        if (age < RISE + 19) risingBeads(f, ground, heart, age, time, firstPerson, sigil);
        // The contraction runs from tick 24 to 49. Its parameter (age − 30) / 18 goes from −0.33
        // to about 1.06, so the petals fade in before the pull starts at RISE and are gone just
        // after tick 48.
        if (age > RISE - 6 && age < RISE + 19) {
            contraction(f, heart, (age - RISE) / 18.0, witness, firstPerson, GOLD, PALE);
        }
        // The bloom gets its own age, which starts at 0 at BLOOM.
        if (age >= BLOOM) entryBloom(f, heart, age - BLOOM, witness, firstPerson);
    }

    /** A thread of light from the ground anchor up to the player's feet. */
    private static void ascentThread(Frame f, Vec3 ground, double age, int color) {
        // Fades in over the first 8 ticks and out between RISE + 4 and RISE + 14 (ticks 34 to 44).
        double alpha = smooth(age / 8.0) * (1.0 - smooth((age - RISE - 4.0) / 10.0));
        // The thread is only drawn when the player is at least 0.05 above the ground anchor; if
        // they are level with it or below, it is skipped.
        if (alpha <= 0.0 || f.base.f_82480_ - ground.f_82480_ < 0.05) return;
        Vec3 low = ground.m_82520_(0.0, 0.05, 0.0);
        Vec3 high = f.base.m_82520_(0.0, 0.1, 0.0);
        ribbon(f.glow, f.m, low, high, f.camera, 0.060, color, 0.28 * alpha);
        ribbon(f.glow, f.m, low, high, f.camera, 0.015, 0xFFFFFF, 0.50 * alpha);
    }

    private static void risingBeads(Frame f, Vec3 ground, Vec3 heart, double age, float time,
            boolean firstPerson, double sigil) {
        // rise goes from 0 to 1 between ticks 30 and 48. The orbit radius shrinks from 1.4 to 0.08
        // along a cubic curve, and the orbit speeds up with rise squared.
        double rise = clamp((age - RISE) / 18.0);
        double breast = 1.4 - 1.32 * easeIn(rise);
        double orbit = time * 0.03 + 3.2 * rise * rise;
        double fade = 1.0 - smooth((age - 45.0) / 3.0);
        for (int k = 0; k < BEADS; k++) {
            boolean mother = k % 27 == 0;
            int color = mother ? PALE : GOLD;
            double size = mother ? 0.034 : 0.020;
            // Launches are staggered over 18 ticks; each flight takes 13.
            double delay = 18.0 * k / BEADS;
            // local is each bead's flight progress: bead k leaves at tick k/6, so bead 107 leaves
            // at about 17.8 and lands by about 30.8, just as the gathering at RISE begins.
            double local = clamp((age - delay) / 13.0);
            Vec3 rest = groundSlot(ground, k, age);
            if (local <= 0.0) {
                // Beads waiting on the sigil before they launch.
                if (sigil > 0.01) diamond(f.ink, f, rest, size, color, 0.80 * sigil);
                continue;
            }
            Vec3 target = orbitPoint(heart, k, orbit, breast);
            Vec3 pos = flight(rest, target, heart, easeInOut(local));
            // In first person, skip beads right at the camera.
            if (firstPerson && pos.m_82557_(f.camera) < 0.36) continue;
            // Beads reach full alpha in the first third of their flight and all fade out together
            // between ticks 45 and 48.
            double visible = Math.min(1.0, local * 3.0) * fade;
            if (local < 1.0) {
                // The trail starts at the position 0.14 further back in the flight, so it stays
                // attached behind the bead.
                Vec3 trailFrom = flight(rest, target, heart, easeInOut(Math.max(0.0, local - 0.14)));
                ribbon(f.glow, f.m, trailFrom, pos, f.camera, 0.012, color, 0.40 * visible);
            } else if (rise > 0.0) {
                // Hovering: brief motion trail behind the spinning mala.
                Vec3 previous = orbitPoint(heart, k, orbit - 0.35 * rise, Math.min(1.4, breast + 0.25 * rise));
                ribbon(f.glow, f.m, previous, pos, f.camera, 0.010, color, 0.35 * visible * rise);
            }
            diamond(f.ink, f, pos, size, color, 0.92 * visible);
            diamond(f.glow, f, pos, size * 2.6, color, 0.18 * visible * (1.0 + 2.0 * rise));
        }
    }

    /**
     * Bead k's waiting place on the 1.9-radius sigil ring, 0.06 above the anchor, turning slowly
     * with age.
     */
    private static Vec3 groundSlot(Vec3 ground, int k, double age) {
        double angle = k * Math.PI * 2.0 / BEADS + age * 0.012;
        return ground.m_82520_(Math.cos(angle) * 1.9, 0.06, Math.sin(angle) * 1.9);
    }

    private static Vec3 orbitPoint(Vec3 heart, int k, double orbit, double breast) {
        // The cosine of the polar angle steps evenly from about +0.99 (k = 0) to −0.99 (k = 107),
        // which spreads the beads over a sphere. The 0.85 factor below flattens it vertically.
        double polar = Math.acos(1.0 - 2.0 * (k + 0.5) / BEADS);
        // Each bead's azimuth moves on by the same fixed step from the previous bead's, and orbit
        // turns the whole cloud.
        double azimuth = k * 2.39996 + orbit;
        return heart.m_82520_(breast * Math.sin(polar) * Math.cos(azimuth),
                breast * Math.cos(polar) * 0.85, breast * Math.sin(polar) * Math.sin(azimuth));
    }

    /** Arc from the ground ring to the breast orbit, spiralling in. */
    private static Vec3 flight(Vec3 from, Vec3 to, Vec3 heart, double t) {
        // Straight-line blend from start to target. It is then rotated about the heart's vertical
        // axis by swirl, which shrinks from 1.1 rad at t = 0 to 0 at t = 1, and lifted by up to
        // 0.35 at mid-flight, so the arc ends exactly on the target.
        Vec3 linear = from.m_82549_(to.m_82546_(from).m_82490_(t));
        double swirl = (1.0 - t) * 1.1;
        double dx = linear.f_82479_ - heart.f_82479_;
        double dz = linear.f_82481_ - heart.f_82481_;
        double cos = Math.cos(swirl);
        double sin = Math.sin(swirl);
        return new Vec3(heart.f_82479_ + dx * cos - dz * sin,
                linear.f_82480_ + Math.sin(Math.PI * t) * 0.35,
                heart.f_82481_ + dx * sin + dz * cos);
    }

    private static void contraction(Frame f, Vec3 heart, double bounce, boolean witness,
            boolean firstPerson, int bright, int deep) {
        // arrive fades the petals in for bounce −0.3 to 0.3, and vanish fades everything out for
        // bounce 0.94 to 1.0.
        double arrive = smooth((bounce + 0.3) / 0.6);
        double collapse = easeInOut(clamp(bounce));
        double heartbeat = heartbeat(bounce);
        double vanish = 1.0 - smooth((bounce - 0.94) / 0.06);
        if (witness) {
            // Eight petals fold around the body, beating with the pulses.
            double folded = 1.14 - 0.14 * collapse + 0.07 * heartbeat;
            for (int i = 0; i < 8; i++) {
                double azimuth = i * Math.PI / 4.0 + Math.PI / 8.0;
                double shade = Math.min(1.0, 0.75 * arrive * vanish * (1.0 + 0.5 * heartbeat));
                lotusPetal(f, azimuth, -0.08 * collapse, folded, i % 2 == 0 ? bright : deep, shade);
            }
        }
        // Three horizontal rings shrinking in on the chest.
        for (int i = 0; i < 3; i++) {
            // Ring i starts 0.18 later than the ring before and moves 1.4 times as fast as bounce;
            // it is only drawn while fall is strictly between 0 and 1.
            double fall = clamp(bounce * 1.4 - i * 0.18);
            if (fall <= 0.0 || fall >= 1.0) continue;
            // Despite its name, spin is the ring radius here: 2.38 when fall is 0, narrowing on a
            // cubic curve to 0.08.
            double spin = 2.3 * (1.0 - easeIn(fall)) + 0.08;
            // Rings start 0.35 below the heart, at it, and 0.35 above it, and all meet at the
            // heart as fall reaches 1.
            Vec3 at = heart.m_82520_(0.0, (i - 1) * 0.35 * (1.0 - fall), 0.0);
            horizontalRing(f, at, spin, 0.012, i == 1 ? deep : bright, 0.20 + 0.50 * fall, false);
        }
        // A swelling glow at the chest that flares with each pulse.
        if (!firstPerson) {
            // The chest glow is left out in first person, where it would sit at the camera.
            double widen = easeIn(clamp(bounce)) + 0.25 * heartbeat;
            billboard(f.glow, f, heart, 0.07 + 0.45 * widen, deep, (0.20 + 0.50 * widen) * vanish);
            billboard(f.glow, f, heart, 0.03 + 0.12 * widen, 0xFFFFFF, (0.40 + 0.50 * widen) * vanish);
        }
    }

    /** Two sharp pulses, at one and two thirds of the contraction. */
    private static double heartbeat(double t) {
        // Each pulse is a Gaussian with peak 1 at its centre, dropping to about 0.37 at ±0.045
        // from it, so outside those narrow windows the sum is close to 0.
        double first = Math.exp(-sq((t - 1.0 / 3.0) / 0.045));
        double second = Math.exp(-sq((t - 2.0 / 3.0) / 0.045));
        return first + second;
    }

    private static void entryBloom(Frame f, Vec3 heart, double age, boolean witness,
            boolean firstPerson) {
        // A short flash at the chest, then the lotus opens and the seal wave spreads.
        double killFlash = 1.0 - clamp(age / 6.0);
        // The flash lasts 6 ticks; its radius grows from 0.26 to 1.56 while its alpha fades out.
        if (killFlash > 0.0 && !firstPerson) {
            billboard(f.glow, f, heart, 1.3 * (1.2 - killFlash), PALE, 0.50 * killFlash);
            billboard(f.glow, f, heart, 0.4, 0xFFFFFF, 0.75 * killFlash);
        }
        lotus(f, age, witness, firstPerson, PALE, GOLD);
        sealWave(f, age, f.height * 0.56);
    }

    /** Two rings of eight petals opening around the player; in first person
     *  they fade in once mostly open. */
    private static void lotus(Frame f, double age, boolean witness, boolean firstPerson,
            int inner, int outer) {
        // The petals open over 10 ticks, and settle fades them out between ticks 8 and 28.
        double open = easeOutCubic(clamp(age / 10.0));
        double settle = 1.0 - clamp((age - 8.0) / 20.0);
        if (settle <= 0.0) return;
        // Outside first person the lotus is only drawn when witness is true. In first person it
        // ramps in while open goes from 0.4 to 0.7, so petals don't cover the view while still
        // closed round the camera.
        double weight = witness ? 1.0 : firstPerson ? clamp((open - 0.4) / 0.3) : 0.0;
        if (weight <= 0.0) return;
        for (int i = 0; i < 8; i++) {
            double azimuth = i * Math.PI / 4.0;
            lotusPetal(f, azimuth + Math.PI / 8.0, open * 0.85, 0.9, inner, 0.85 * settle * weight);
            lotusPetal(f, azimuth, open, 1.15, outer, 0.70 * settle * weight);
        }
    }

    /** Expanding rings at chest, halo and ground height, plus a fading pillar of light. */
    private static void sealWave(Frame f, double age, double chest) {
        // The rings spread over 12 ticks while fading linearly; the pillar fades over 9 ticks, and
        // its width shrinks along with it.
        double t = clamp(age / 12.0);
        double spread = easeOutCubic(t);
        double fade = 1.0 - t;
        if (fade > 0.0) {
            Vec3 center = f.base.m_82520_(0.0, chest, 0.0);
            horizontalRing(f, center, 0.7 + 3.4 * spread, 0.035 * fade + 0.004, PALE, 0.75 * fade, true);
            horizontalRing(f, center, 0.7 + 2.6 * spread, 0.012, GOLD, 0.80 * fade, false);
            planarRing(f, f.height * 0.8, -0.36, 0.58 + 1.6 * spread, 0.02 * fade + 0.003, GOLD, 0.60 * fade,
                    64, 0.0, 0.0, 5, true);
            groundRing(f, f.base.m_82520_(0.0, 0.03, 0.0), 0.8 + 3.0 * spread, 0.03 * fade, GOLD, 0.60 * fade,
                    0.0);
        }
        // The pillar rises from just above the feet to 2.6 above the player's head.
        double pillar = 1.0 - clamp(age / 9.0);
        if (pillar > 0.0) {
            Vec3 bottom = f.base.m_82520_(0.0, 0.02, 0.0);
            Vec3 top = f.base.m_82520_(0.0, f.height + 2.6, 0.0);
            ribbon(f.glow, f.m, bottom, top, f.camera, 0.09 * pillar, PALE, 0.55 * pillar);
            ribbon(f.glow, f.m, bottom, top, f.camera, 0.025 * pillar, 0xFFFFFF, 0.80 * pillar);
        }
    }

    /** One petal outline: a strip from a root near the feet to a tip that
     *  moves outward and down as the petal opens. */
    private static void lotusPetal(Frame f, double azimuth, double open, double size,
            int color, double alpha) {
        if (alpha <= 0.002) return;
        Vec3 toward = f.right.m_82490_(Math.cos(azimuth)).m_82549_(f.forward.m_82490_(Math.sin(azimuth)));
        Vec3 across = f.right.m_82490_(-Math.sin(azimuth)).m_82549_(f.forward.m_82490_(Math.cos(azimuth)));
        // The root sits 0.22·size out from the feet and 0.15 up. The tip goes out to flare·size
        // and drops from height + 0.1 to 0.65 as open goes from 0 to 1: for a 1.8-tall player,
        // from 1.9 to 0.65. In contraction open is negative, so flare is held at 0.
        Vec3 root = f.base.m_82549_(toward.m_82490_(0.22 * size)).m_82520_(0.0, 0.15, 0.0);
        double flare = Math.max(0.0, 0.15 + 1.55 * open);
        double riseTip = f.height + 0.1 - (f.height - 0.55) * open;
        Vec3 tip = f.base.m_82549_(toward.m_82490_(flare * size)).m_82520_(0.0, riseTip, 0.0);
        Vec3 belly = toward.m_82490_((0.35 + 0.40 * open) * size).m_82520_(0.0, 0.20, 0.0);
        Vec3 previousL = null;
        Vec3 previousR = null;
        // Thirteen samples give twelve segments per edge. The width goes through sin(π·t^0.8), so
        // both edges meet at the root and at the tip.
        for (int s = 0; s <= 12; s++) {
            double t = s / 12.0;
            // Straight root-to-tip line, bulged outward in the middle.
            Vec3 spine = root.m_82549_(tip.m_82546_(root).m_82490_(t))
                    .m_82549_(belly.m_82490_(Math.sin(Math.PI * t)));
            double width = 0.23 * size * Math.sin(Math.PI * Math.pow(t, 0.8));
            Vec3 left = spine.m_82549_(across.m_82490_(width));
            Vec3 right = spine.m_82546_(across.m_82490_(width));
            if (previousL != null) {
                ribbon(f.ink, f.m, previousL, left, f.camera, 0.0080, color, alpha);
                ribbon(f.ink, f.m, previousR, right, f.camera, 0.0080, color, alpha);
                ribbon(f.glow, f.m, previousL, left, f.camera, 0.030, color, alpha * 0.20);
                ribbon(f.glow, f.m, previousR, right, f.camera, 0.030, color, alpha * 0.20);
            }
            previousL = left;
            previousR = right;
        }
    }

    // ---- exit ----

    private static void exitSequence(Frame f, Vec3 ground, Vec3 heart, double age,
            boolean witness, boolean firstPerson, float time) {
        // The red ground ring fades in over 6 ticks and out between ticks 20 and 36, turning
        // opposite to the entry sigil.
        double ignite = smooth(age / 6.0) * (1.0 - smooth((age - 20.0) / 16.0));
        if (ignite > 0.0) {
            groundRing(f, ground.m_82520_(0.0, 0.03, 0.0), 1.9, 0.020, EMBER, 0.60 * ignite, -age * 0.012);
        }
        ascentThread(f, ground, age, EMBER);
        // The rosary loosens and the halo breaks apart, then both are pulled into the chest.
        if (age < RISE + 19 && witness) {
            looseningRosary(f, heart, age, time);
            crackingWheel(f, heart, age, time);
        }
        // Same contraction window as the entry, with the pair of colours swapped to EMBER and
        // OLD_GOLD.
        if (age > RISE - 6 && age < RISE + 19) {
            contraction(f, heart, (age - RISE) / 18.0, witness, firstPerson, EMBER, OLD_GOLD);
        }
        if (age >= BLOOM) exitBloom(f, ground, heart, age - BLOOM, witness, firstPerson);
    }

    /** The beads drift outward and sag into an irregular field, then are
     *  pulled one by one into the chest. */
    private static void looseningRosary(Frame f, Vec3 heart, double age, float time) {
        // The rosary loosens over ticks 0 to 30, and ignite pulls the beads in from RISE to RISE +
        // 18.
        double loosen = clamp(age / 30.0);
        double ignite = clamp((age - RISE) / 18.0);
        double spin = time * 0.022 * (1.0 - 0.6 * loosen);
        double vanish = 1.0 - smooth((age - 45.0) / 3.0);
        for (int k = 0; k < BEADS; k++) {
            // Per-bead radius drift and vertical sag.
            double spread = 0.4 + 0.3 * ((k * 37) % 11) / 10.0;
            // Each bead moves out by its own extra radius of 0.4 to 0.7 (from (k·37) % 11), gets a
            // stronger wobble, and sags by up to 0.3 in seven steps from (k·13) % 7.
            Vec3 slot = beadSlot(f, k, spin, 0.74 + spread * easeOutCubic(loosen), 0.012 + 0.05 * loosen);
            slot = slot.m_82520_(0.0, -0.3 * loosen * ((k * 13) % 7) / 6.0, 0.0);
            // The scatter offset of up to about 0.38 staggers when each bead starts its pull, and
            // each pull takes 0.6 of ignite.
            double scatter = ((k * 29) % 17) / 17.0 * 0.4;
            double pull = easeIn(clamp((ignite - scatter) / 0.6));
            Vec3 at = slot.m_82549_(heart.m_82546_(slot).m_82490_(pull));
            // Beads turn ember one by one as the rosary loosens.
            boolean motifGone = loosen > 1.0 - ((k + 1) / (double) BEADS) * 0.95;
            // Bead k turns EMBER once loosen passes 1 − 0.95·(k+1)/108. Bead 107 turns first
            // (threshold 0.05, about tick 1.5) and bead 0 turns last (threshold about 0.991, near
            // tick 29.7).
            int color = motifGone ? EMBER : GOLD;
            double size = 0.021 * (1.0 - 0.5 * pull);
            diamond(f.ink, f, at, size, color, 0.90 * vanish);
            if (pull > 0.0) {
                Vec3 trailAt = slot.m_82549_(heart.m_82546_(slot).m_82490_(Math.max(0.0, pull - 0.25)));
                ribbon(f.glow, f.m, trailAt, at, f.camera, 0.010, EMBER, 0.40 * pull * vanish);
            }
        }
    }

    /** The halo breaks into six drifting arcs and eight spokes that fly
     *  apart, then gather into the chest. */
    private static void crackingWheel(Frame f, Vec3 heart, double age, float time) {
        // The wheel cracks open over 30 ticks. gather pulls every point toward the heart from RISE
        // to RISE + 18, and vanish fades the pieces out over the last 45% of gather.
        double crack = easeOutCubic(clamp(age / 30.0));
        double gather = easeIn(clamp((age - RISE) / 18.0));
        double vanish = 1.0 - smooth((gather - 0.55) / 0.45);
        if (vanish <= 0.0) return;
        double depth = -0.36;
        double cy = f.height * 0.80;
        // Six arcs, each drifting outward from its place on the ring.
        for (int arc = 0; arc < 6; arc++) {
            double seed = arc * Math.PI / 3.0 + 0.3;
            double driftX = Math.cos(seed) * 0.32 * crack;
            double driftY = Math.sin(seed) * 0.32 * crack - 0.2 * crack * crack;
            Vec3 previous = null;
            for (int s = 0; s <= 8; s++) {
                // Each arc samples 9 points over 0.92 rad centred on its seed angle. Even arcs
                // slide one way and odd arcs the other as the crack grows, and gather adds up to
                // 2.2 rad more turn while the pieces are pulled in.
                double along = seed - 0.46 + s * 0.115 + crack * 0.4 * (arc % 2 == 0 ? 1 : -1)
                        + gather * 2.2;
                Vec3 point = f.at(Math.cos(along) * 0.58 + driftX,
                        cy + Math.sin(along) * 0.58 + driftY, depth - 0.20 * crack);
                // Blending toward the heart by gather makes every arc collapse into the chest when
                // gather reaches 1.
                point = point.m_82549_(heart.m_82546_(point).m_82490_(gather));
                if (previous != null) {
                    ribbon(f.ink, f.m, previous, point, f.camera, 0.011, EMBER, 0.85 * vanish);
                }
                previous = point;
            }
        }
        // Eight spokes pushed outward and sagging.
        for (int i = 0; i < 8; i++) {
            double angle = time * 0.024 + i * Math.PI / 4.0;
            // The spokes start 0.13 from the centre and move out by up to 0.5 as the crack grows;
            // each tip stays 0.29 further out and is turned a little further.
            double reach = 0.13 + 0.5 * crack;
            Vec3 from = f.at(Math.cos(angle) * reach, cy + Math.sin(angle) * reach - 0.3 * crack * crack,
                    depth);
            Vec3 tip = f.at(Math.cos(angle + 0.3 * crack) * (reach + 0.29),
                    cy + Math.sin(angle + 0.3 * crack) * (reach + 0.29) - 0.3 * crack * crack, depth);
            from = from.m_82549_(heart.m_82546_(from).m_82490_(gather));
            tip = tip.m_82549_(heart.m_82546_(tip).m_82490_(gather));
            ribbon(f.ink, f.m, from, tip, f.camera, 0.007, GOLD, 0.70 * vanish);
        }
    }

    private static void exitBloom(Frame f, Vec3 ground, Vec3 heart, double age,
            boolean witness, boolean firstPerson) {
        // Over 11 ticks the rings and rays grow from radius 0.3 to 8.0 (0.3 + 7.7) while their
        // alpha falls linearly.
        double spread = clamp(age / 11.0);
        double contract = 1.0 - spread;
        // The 24 rays are 15° (π/12) apart, and each one reaches from 72% of the ring's radius out
        // to the ring itself.
        double ring = 0.30 + 7.7 * easeOutCubic(spread);
        if (contract > 0.0) {
            horizontalRing(f, heart, ring, 0.060 * contract + 0.006, PALE, 0.80 * contract, true);
            horizontalRing(f, heart, ring * 0.97, 0.016, GOLD, 0.90 * contract, false);
            groundRing(f, ground.m_82520_(0.0, 0.04, 0.0), ring, 0.050 * contract, GOLD, 0.55 * contract, 0.0);
            // Twenty-four rays riding the expanding ring.
            for (int i = 0; i < 24; i++) {
                double angle = i * Math.PI / 12.0;
                Vec3 from = heart.m_82520_(Math.cos(angle) * ring * 0.72, 0.0, Math.sin(angle) * ring * 0.72);
                Vec3 until = heart.m_82520_(Math.cos(angle) * ring, 0.0, Math.sin(angle) * ring);
                ribbon(f.glow, f.m, from, until, f.camera, 0.012, i % 2 == 0 ? GOLD : PALE, 0.40 * contract);
            }
        }
        // A 6-tick flash at the chest, left out in first person like the entry flash.
        double confirm = 1.0 - clamp(age / 6.0);
        if (confirm > 0.0 && !firstPerson) {
            billboard(f.glow, f, heart, 1.1 * (1.2 - confirm), PALE, 0.55 * confirm);
            billboard(f.glow, f, heart, 0.35, 0xFFFFFF, 0.80 * confirm);
        }
        lotus(f, age, witness, firstPerson, PALE, GOLD);
    }

    // ---- shared primitives ----

    private static void planarRing(Frame f, double cy, double depth, double radius, double width,
            int color, double alpha, int segments, double spin, double chipped, int salt) {
        planarRing(f, cy, depth, radius, width, color, alpha, segments, spin, chipped, salt, false);
    }

    /** Ring lying on the frame's right/up plane (normal = f.forward). */
    private static void planarRing(Frame f, double cy, double depth, double radius, double width,
            int color, double alpha, int segments, double spin, double chipped, int salt,
            boolean glow) {
        for (int i = 0; i < segments; i++) {
            // Each segment is dropped when its hash falls below chipped, which removes about that
            // share of segments (22% when threatened). Since the hash only uses the index and
            // salt, the same gaps stay in place from frame to frame.
            if (chipped > 0.0 && hash(i, salt) < chipped) continue;
            // Segments are placed in the plane spanned by right and world up, at the given depth
            // along forward.
            double a0 = spin + i * Math.PI * 2.0 / segments;
            double a1 = spin + (i + 1) * Math.PI * 2.0 / segments;
            ribbon(glow ? f.glow : f.ink, f.m,
                    f.at(Math.cos(a0) * radius, cy + Math.sin(a0) * radius, depth),
                    f.at(Math.cos(a1) * radius, cy + Math.sin(a1) * radius, depth),
                    f.camera, width, color, alpha);
        }
    }

    private static void planarDiamond(Frame f, double cy, double depth, double lateral,
            double up, double size, int color, double alpha) {
        // The four corners are top, right, bottom and left, giving a flat diamond in the halo's
        // plane; it is always written to the ink buffer.
        Vec3 c = f.at(lateral, cy + up, depth);
        quad(f.ink, f.m, c.m_82520_(0, size, 0), c.m_82549_(f.right.m_82490_(size * 0.7)),
                c.m_82520_(0, -size, 0), c.m_82546_(f.right.m_82490_(size * 0.7)), color, alpha);
    }

    private static void glowDisk(Frame f, double cy, double depth, double radius, int color, double alpha) {
        Vec3 c = f.at(0.0, cy, depth);
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            Vec3 p0 = f.at(Math.cos(a0) * radius, cy + Math.sin(a0) * radius, depth);
            Vec3 p1 = f.at(Math.cos(a1) * radius, cy + Math.sin(a1) * radius, depth);
            // Each segment is a four-vertex quad whose first and last vertex are the centre, so it
            // draws as a triangle. The alpha goes from the given value at the centre to 0 at the
            // rim.
            vertex(f.glow, f.m, c, color, alpha);
            vertex(f.glow, f.m, p0, color, 0.0);
            vertex(f.glow, f.m, p1, color, 0.0);
            vertex(f.glow, f.m, c, color, alpha);
        }
    }

    private static void horizontalRing(Frame f, Vec3 center, double radius, double width, int color,
            double alpha, boolean glow) {
        // The segment count grows with the radius, 28 per unit, but is kept between 32 and 160:
        // radius 0.7 gives 32, radius 4.1 gives 114, and radius 8 would give 224 but is capped at
        // 160.
        int segments = Mth.m_14045_((int) (radius * 28), 32, 160);
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            ribbon(glow ? f.glow : f.ink, f.m,
                    center.m_82520_(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius),
                    center.m_82520_(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius),
                    f.camera, width, color, alpha);
        }
    }

    /** Flat glowing ring on the ground plane with ink tick marks inside it. */
    private static void groundRing(Frame f, Vec3 center, double radius, double width, int color,
            double alpha, double spin) {
        // A zero width would collapse the band, and a zero alpha draws nothing, so both cases
        // return early.
        if (alpha <= 0.0 || width <= 0.0) return;
        int segments = 72;
        for (int i = 0; i < segments; i++) {
            double a0 = spin + i * Math.PI * 2.0 / segments;
            double a1 = spin + (i + 1) * Math.PI * 2.0 / segments;
            quad(f.glow, f.m,
                    center.m_82520_(Math.cos(a0) * (radius - width), 0.0, Math.sin(a0) * (radius - width)),
                    center.m_82520_(Math.cos(a1) * (radius - width), 0.0, Math.sin(a1) * (radius - width)),
                    center.m_82520_(Math.cos(a1) * (radius + width), 0.0, Math.sin(a1) * (radius + width)),
                    center.m_82520_(Math.cos(a0) * (radius + width), 0.0, Math.sin(a0) * (radius + width)),
                    color, alpha);
        }
        // Tick marks, counter-rotating; every ninth is longer.
        for (int i = 0; i < 36; i++) {
            // The 36 marks turn opposite to the band and point inward from radius − 0.12. Indices
            // 0, 9, 18 and 27 reach to radius − 0.26, the others to radius − 0.18.
            double a = -spin + i * Math.PI * 2.0 / 36;
            double inner = radius - 0.12;
            double outer = radius - (i % 9 == 0 ? 0.26 : 0.18);
            quad(f.ink, f.m,
                    center.m_82520_(Math.cos(a - 0.01) * inner, 0.0, Math.sin(a - 0.01) * inner),
                    center.m_82520_(Math.cos(a - 0.01) * outer, 0.0, Math.sin(a - 0.01) * outer),
                    center.m_82520_(Math.cos(a + 0.01) * outer, 0.0, Math.sin(a + 0.01) * outer),
                    center.m_82520_(Math.cos(a + 0.01) * inner, 0.0, Math.sin(a + 0.01) * inner),
                    color, alpha * 0.8);
        }
    }

    private static void diamond(VertexConsumer v, Frame f, Vec3 c, double size, int color, double alpha) {
        // The diamond is built on the camera's up and left axes, so it always faces the viewer;
        // its half-width is 72% of its half-height.
        Vec3 up = f.camUp.m_82490_(size);
        Vec3 side = f.camLeft.m_82490_(size * 0.72);
        quad(v, f.m, c.m_82549_(up), c.m_82549_(side), c.m_82546_(up), c.m_82546_(side), color, alpha);
    }

    private static void billboard(VertexConsumer v, Frame f, Vec3 c, double radius, int color, double alpha) {
        if (alpha <= 0.0) return;
        int segments = 16;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            // A fan of 16 collapsed quads in the camera plane, built like glowDisk's, with the
            // alpha fading to 0 at the rim.
            Vec3 p0 = c.m_82549_(f.camLeft.m_82490_(Math.cos(a0) * radius)).m_82549_(f.camUp.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = c.m_82549_(f.camLeft.m_82490_(Math.cos(a1) * radius)).m_82549_(f.camUp.m_82490_(Math.sin(a1) * radius));
            vertex(v, f.m, c, color, alpha);
            vertex(v, f.m, p0, color, 0.0);
            vertex(v, f.m, p1, color, 0.0);
            vertex(v, f.m, c, color, alpha);
        }
    }

    /** Camera-facing ribbon quad between two points (additive/solid shared). */
    private static void ribbon(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 camera,
            double width, int color, double alpha) {
        Vec3 axis = b.m_82546_(a);
        // Segments shorter than 1e-5 are skipped, since they have no usable direction.
        if (axis.m_82556_() < 1.0e-10 || alpha <= 0.002) return;
        // Crossing the segment with the direction to the camera gives a sideways offset, so the
        // strip turns its face toward the viewer. Each edge moves out by width, so the strip is
        // 2·width wide.
        Vec3 side = axis.m_82537_(camera.m_82546_(a.m_82549_(b).m_82490_(0.5)));
        // If the segment points straight at the camera, world up is used instead, and the x axis
        // if the segment is also vertical.
        if (side.m_82556_() < 1.0e-10) side = axis.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0e-10) side = new Vec3(1.0, 0.0, 0.0);
        side = side.m_82541_().m_82490_(width);
        quad(v, m, a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side), color, alpha);
    }

    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int color, double alpha) {
        // Near-transparent quads write no vertices at all, so faded shapes cost nothing in the
        // buffer.
        if (alpha <= 0.002) return;
        vertex(v, m, a, color, alpha);
        vertex(v, m, b, color, alpha);
        vertex(v, m, c, color, alpha);
        vertex(v, m, d, color, alpha);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int color, double alpha) {
        // The position is transformed by the matrix. The colour int is split into its byte
        // channels, and the alpha is clamped and scaled to a byte: 0.5 becomes 127.
        v.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, (int) (255.0 * clamp(alpha)))
                .m_5752_();
    }

    /**
     * Gives a fixed pseudo-random value in [0, 1] for each index and salt pair. The only input is
     * the mixed bits; the final value comes from the low 16 bits divided by 65535.
     */
    private static double hash(int i, int salt) {
        long value = (long) i * 0x9E3779B97F4A7C15L ^ (long) salt * 0xC2B2AE3D27D4EB4FL;
        value ^= value >>> 29;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 32;
        return (value & 0xFFFFL) / 65535.0;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double sq(double value) {
        return value * value;
    }

    /**
     * Smoothstep on the clamped input: flat at 0 and 1, with 0.5 giving 0.5. Inputs outside [0, 1]
     * give 0 or 1, which is why the fade windows above can take any age.
     */
    private static double smooth(double value) {
        double t = clamp(value);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Unlike smooth, this and the two easings below do not clamp their input, so each caller
     * clamps before calling.
     */
    private static double easeIn(double t) {
        return t * t * t;
    }

    private static double easeOutCubic(double t) {
        double inverse = 1.0 - t;
        return 1.0 - inverse * inverse * inverse;
    }

    /**
     * Cubic ease-in-out: both halves meet at 0.5 when t is 0.5, and the curve is flat at both
     * ends.
     */
    private static double easeInOut(double t) {
        return t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
    }

    /**
     * Equals 0 at t = 0 and 1 at t = 1, but rises to about 1.10 near t = 0.58 before settling,
     * which makes things overshoot their target and spring back.
     */
    private static double easeOutBack(double t) {
        double overshoot = 1.70158;
        double c3 = overshoot + 1.0;
        return 1.0 + c3 * Math.pow(t - 1.0, 3.0) + overshoot * Math.pow(t - 1.0, 2.0);
    }
}
