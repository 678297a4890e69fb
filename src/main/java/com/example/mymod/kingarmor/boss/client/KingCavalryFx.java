/*
 * Tracks iron-cavalry rides on the client and paints their ground effects. Packets passed to
 * handle start or end per-rider Ride records, queue timed Mark telegraphs, or fire stomp
 * shockwaves. Each client tick drops rides whose horse is gone or whose time has run out, and lays
 * alternating hoofprints with particles behind running horses. The render pass after weather
 * paints the prints, a glow disc under each tracked horse, and each mark's telegraph through a
 * KingFxPainter. All three collections belong to one ClientLevel and are cleared when the level
 * changes or unloads, and game time in ticks is their shared clock.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.relic.client.CavalryFeel;
import com.example.mymod.networking.IronCavalryVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side iron-cavalry telegraphs and hoofprints. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingCavalryFx {
    static final double SWEEP_REACH = 6.5;
    /**
     * Half-angle of about 1.79 rad, so a glaive wedge of fwd ± SWEEP_HALF spans roughly 205
     * degrees.
     */
    static final double SWEEP_HALF = Math.acos(-0.22);
    static final double STOMP_REACH = 5.0;
    static final double START_REACH = 5.25;
    /**
     * Windup lengths in ticks; Mark.life and the fade timing in mark are built from them.
     */
    static final int SWEEP_WINDUP = 10;
    static final int REAR_WINDUP = 8;
    static final int FINISH_STOMP = 6;
    static final int FINISH_SWEEP = 12;
    static final int START_RUN = 36;
    /**
     * A ride is dropped by onClientTick once it is older than RIDE_TICKS + 80 = 480 ticks.
     */
    public static final int RIDE_TICKS = 400;

    /**
     * tick is the game time when the packet arrived; seed picks the second ring of a finisher
     * windup.
     */
    private record Mark(IronCavalryVisualPacket.Visual visual, int horseId, Vec3 origin,
                        float yaw, double tick, int seed, boolean royal) {
        /**
         * Ticks a mark is kept before onClientTick drops it. Each windup gets its windup length
         * plus a fade window, e.g. GLAIVE_WINDUP lives 10 + 2 = 12 ticks, where its leave argument
         * reaches 1. Other visuals, including strike flashes whose fade argument reaches 1 at age
         * 8, live 9 ticks.
         */
        double life() {
            return switch (visual) {
                case START -> START_RUN;
                case GLAIVE_WINDUP -> SWEEP_WINDUP + 2;
                case RE_STOMP_WINDUP -> REAR_WINDUP + 1;
                case FINISHER_WINDUP -> FINISH_SWEEP + 2;
                default -> 9;
            };
        }
    }

    /**
     * Per-rider state: start is the ride clock origin, running gates hoofprints, lastPrint is the
     * horse position at the last print, and side flips between 1 and -1 so prints alternate left
     * and right.
     */
    private static final class Ride {
        final int horseId;
        final boolean royal;
        final double start;
        boolean running;
        Vec3 lastPrint;
        int side = 1;

        Ride(int horseId, boolean royal, double start) {
            this.horseId = horseId; this.royal = royal; this.start = start;
        }
    }

    /**
     * c is the print centre already shifted to one side of the horse; tick is the game time it was
     * laid.
     */
    private record Print(Vec3 c, float yaw, double tick, boolean royal) { }

    /**
     * Keyed by the rider's entity id, while each Ride holds the horse id separately.
     */
    private static final Map<Integer, Ride> RIDES = new HashMap<>();
    /**
     * Capped at 48 in handle; PRINTS is capped at 200 in onClientTick. Both drop the oldest entry
     * first.
     */
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final List<Print> PRINTS = new ArrayList<>();
    /**
     * The level the collections belong to; null after the client leaves a level.
     */
    private static ClientLevel level;

    private KingCavalryFx() { }

    /**
     * Returns false without touching any state when there is no level or the actor is not a living
     * entity. KingRide and CavalryFeel are cued before END is handled, so they see END too;
     * CavalryFeel only fires when the actor is the local player.
     */
    public static boolean handle(IronCavalryVisualPacket packet) {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null || !(lvl.m_6815_(packet.actorId()) instanceof LivingEntity actor)) return false;
        ensure(lvl);
        boolean royal = actor instanceof NewKingBossEntity;
        KingRide.cue(packet.actorId(), packet.visual(), packet.seed());
        if (actor == Minecraft.m_91087_().f_91074_) {
            CavalryFeel.cue(packet.visual());
        }
        double now = lvl.m_46467_();
        Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
        Mark mark = new Mark(packet.visual(), packet.horseId(), origin, packet.yaw(),
            now, packet.seed(), royal);
        if (packet.visual() == IronCavalryVisualPacket.Visual.END) {
            RIDES.remove(packet.actorId());
            return true;
        }
        // START always replaces any existing ride. Any other visual with no ride builds one
        // backdated by START_RUN and already running, e.g. a packet at tick 1000 gives start 964,
        // so rideAge reads 36, past the start run.
        Ride ride = packet.visual() == IronCavalryVisualPacket.Visual.START
            ? new Ride(packet.horseId(), royal, now)
            : RIDES.computeIfAbsent(packet.actorId(), id -> {
                Ride late = new Ride(packet.horseId(), royal, now - START_RUN);
                late.running = true;
                return late;
            });
        // Needed for a new START ride; for other visuals it stores the same object again.
        RIDES.put(packet.actorId(), ride);
        switch (packet.visual()) {
            case START -> MARKS.add(mark);
            case RUN -> ride.running = true;
            // STOMP uses START_REACH (5.25) as its shock radius and RE_STOMP uses STOMP_REACH
            // (5.0); neither adds a mark.
            case STOMP -> KingStompFx.shock(lvl, origin, (float) START_REACH,
                packet.seed(), 0.9f, false, !royal);
            case RE_STOMP -> KingStompFx.shock(lvl, origin, (float) STOMP_REACH,
                packet.seed(), 0.85f, false, !royal);
            default -> MARKS.add(mark);
        }
        if (MARKS.size() > 48) MARKS.remove(0);
        return true;
    }

    /** True while `horse` is the mount of a tracked cavalry ride in the current level. */
    public static boolean cavalryMount(Entity horse) {
        // Matching the level first keeps an id from another level from hitting a stale ride.
        if (horse.m_9236_() != level) return false;
        for (Ride ride : RIDES.values()) {
            if (ride.horseId == horse.m_19879_()) return true;
        }
        return false;
    }

    /** Ride clock (-1 when not riding). */
    public static double rideAge(Entity rider, float partial) {
        // Age is the current game time plus the partial tick minus start, so it advances smoothly
        // between ticks.
        Ride ride = rider.m_9236_() == level ? RIDES.get(rider.m_19879_()) : null;
        return ride == null ? -1
            : rider.m_9236_().m_46467_() + partial - ride.start;
    }

    /**
     * Any level switch discards all rides, marks and prints, since entity ids from the old level
     * mean nothing in the new one.
     */
    private static void ensure(ClientLevel lvl) {
        if (lvl != level) {
            level = lvl;
            RIDES.clear();
            MARKS.clear();
            PRINTS.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) {
            level = null;
            RIDES.clear();
            MARKS.clear();
            PRINTS.clear();
            return;
        }
        ensure(lvl);
        double now = lvl.m_46467_();
        // removeIf both expires rides and updates survivors; returning false keeps a ride after
        // its hoofprint step.
        RIDES.values().removeIf(ride -> {
            var horse = lvl.m_6815_(ride.horseId);
            if (horse == null || horse.m_213877_()
                || now - ride.start > RIDE_TICKS + 80) return true;
            if (!ride.running) return false;
            Vec3 at = horse.m_20182_();
            // The comparison is on squared distance, so a new print needs the horse to move more
            // than about 0.89 blocks.
            if (ride.lastPrint != null && ride.lastPrint.m_82557_(at) <= 0.8) return false;
            float yaw = horse.m_146908_();
            double r = Math.toRadians(yaw);
            // Offset 0.30 blocks perpendicular to the horse's facing, with the sign taken from
            // ride.side, which flips after each print.
            Vec3 side = new Vec3(-Math.cos(r), 0, -Math.sin(r)).m_82490_(0.30 * ride.side);
            Vec3 c = at.m_82549_(side);
            PRINTS.add(new Print(c, yaw, now, ride.royal));
            if (PRINTS.size() > 200) PRINTS.remove(0);
            RandomSource random = lvl.m_213780_();
            lvl.m_7106_(ParticleTypes.f_175834_, c.f_82479_, c.f_82480_ + 0.1, c.f_82481_,
                (random.m_188500_() - 0.5) * 0.04, 0.03,
                (random.m_188500_() - 0.5) * 0.04);
            // One extra particle about once in three prints.
            if (random.m_188503_(3) == 0) {
                lvl.m_7106_(ParticleTypes.f_123762_, c.f_82479_, c.f_82480_ + 0.15, c.f_82481_, 0, 0.02, 0);
            }
            ride.lastPrint = at;
            ride.side = -ride.side;
            return false;
        });
        // Marks expire by their own life; prints after 80 ticks.
        MARKS.removeIf(m -> now - m.tick > m.life());
        PRINTS.removeIf(pr -> now - pr.tick > 80);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Painting happens once per frame, at the AFTER_WEATHER stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skips the frame when the state belongs to another level or there is nothing to draw.
        if (mc.f_91073_ == null || mc.f_91073_ != level
            || (MARKS.isEmpty() && PRINTS.isEmpty() && RIDES.isEmpty())) return;
        float partial = event.getPartialTick();
        double now = mc.f_91073_.m_46467_() + partial;
        KingFxPainter painter = KingFxPainter.begin(event.getPoseStack(),
            mc.f_91063_.m_109153_().m_90583_());
        // finish runs in finally so the painter is closed even if drawing throws.
        try {
            for (Print print : PRINTS) {
                print(painter, print, (float) (now - print.tick));
            }
            for (Ride ride : RIDES.values()) {
                var horse = mc.f_91073_.m_6815_(ride.horseId);
                if (horse == null) continue;
                // Flickering glow disc under each ridden horse.
                float flicker = 0.8f + 0.2f * Mth.m_14031_((float) now * 1.9f);
                // Radius 1.5 disc, lifted 0.04, at the horse's interpolated position; royal riders
                // glow EMBER, others SUN_GOLD.
                painter.disc(painter.glow, horse.m_20318_(partial).m_82520_(0, 0.04, 0),
                    1.5, ride.royal ? KingFxPainter.EMBER : KingFxPainter.SUN_GOLD,
                    0.28f * flicker, 0f, 24);
            }
            // Marks are painted last, after prints and ride discs.
            for (Mark mark : MARKS) mark(painter, mc.f_91073_, mark, (float) (now - mark.tick), partial);
        } finally {
            painter.finish();
        }
    }

    /** A hoofprint: scorch disc with a fading heat arc. */
    private static void print(KingFxPainter painter, Print print, float age) {
        // The fade argument is 0 at age 45 and 1 at age 80, matching the 80-tick print expiry.
        float fade = 1f - KingFxPainter.smooth((age - 45f) / 35f);
        if (fade <= 0f) return;
        // Heat falls linearly from 1 at age 0, e.g. 0.5 at age 17, and stays 0 from age 34.
        float heat = Mth.m_14036_(1f - age / 34f, 0f, 1f);
        Vec3 c = print.c.m_82520_(0, 0.03, 0);
        // Adding 90 degrees turns Minecraft yaw into the angle whose (cos, sin) is the forward (x,
        // z) direction, the convention this file uses when placing points around c.
        double fwd = Math.toRadians(print.yaw) + Math.PI / 2;
        painter.disc(painter.soot, c, 0.34, KingFxPainter.SCORCH, 0.55f * fade, 0.05f * fade, 12);
        // The heat arc spans fwd ± 2.35 rad, about 270 degrees, centred on the facing.
        painter.arc(painter.glow, c.m_82520_(0, 0.004, 0), 0.17, 0.08,
            fwd - 2.35, fwd + 2.35,
            KingFxPainter.heat(0.15f + 0.85f * heat, !print.royal),
            0.95f * (float) Math.pow(heat, 0.8), 10);
    }

    /** Dispatch a mark to the painter for its visual type. */
    private static void mark(KingFxPainter painter, ClientLevel lvl, Mark mark, float age, float partial) {
        var horse = lvl.m_6815_(mark.horseId);
        // Windup and start marks follow the live horse; strikes stay at the packet's origin and
        // yaw.
        boolean follows = mark.visual == IronCavalryVisualPacket.Visual.START
            || mark.visual == IronCavalryVisualPacket.Visual.GLAIVE_WINDUP
            || mark.visual == IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP
            || mark.visual == IronCavalryVisualPacket.Visual.FINISHER_WINDUP;
        Vec3 c = (follows && horse != null ? horse.m_20318_(partial) : mark.origin).m_82520_(0, 0.03, 0);
        // Interpolates between the previous and current yaw by the partial tick.
        float yaw = follows && horse != null
            ? Mth.m_14189_(partial, horse.f_19859_, horse.m_146908_())
            : mark.yaw;
        double fwd = Math.toRadians(yaw) + Math.PI / 2;
        boolean sun = !mark.royal;
        switch (mark.visual) {
            case START -> lane(painter, c, fwd, age, sun);
            case GLAIVE_WINDUP -> {
                // The leave argument is 0 at age 10 and 1 at age 12, the end of this mark's life.
                float leave = 1f - KingFxPainter.smooth((age - SWEEP_WINDUP) / 2f);
                zone(painter, c, SWEEP_REACH, fwd - SWEEP_HALF, fwd + SWEEP_HALF,
                    age / SWEEP_WINDUP, leave, true, sun);
            }
            case RE_STOMP_WINDUP -> {
                float leave = 1f - KingFxPainter.smooth((age - REAR_WINDUP) / 1.5f);
                zone(painter, c, STOMP_REACH, 0, FULL, age / REAR_WINDUP, leave, false, sun);
            }
            case FINISHER_WINDUP -> {
                float stomp = 1f - KingFxPainter.smooth((age - FINISH_STOMP) / 1.5f);
                zone(painter, c, STOMP_REACH, 0, FULL, age / FINISH_STOMP, stomp, false, sun);
                // Seed 1 adds a second full ring at sweep reach timed to 12 ticks; the mark's life
                // of 14 covers it.
                if (mark.seed == 1) {
                    float sweep = 1f - KingFxPainter.smooth((age - FINISH_SWEEP) / 2f);
                    zone(painter, c, SWEEP_REACH, 0, FULL, age / FINISH_SWEEP, sweep, false, sun);
                }
            }
            case GLAIVE_STRIKE -> flash(painter, c, SWEEP_REACH,
                fwd - SWEEP_HALF, fwd + SWEEP_HALF, age, true, sun);
            case FINISHER_SWEEP -> flash(painter, c, SWEEP_REACH, 0, FULL, age, false, sun);
            default -> { }
        }
    }

    /**
     * A full turn rounded through float; segment counts and dash spacing divide by it.
     */
    private static final double FULL = (float) (Math.PI * 2);

    /** Windup telegraph for one sector: scorch and glow fill, a rim arc, optional
     * edge strips for a wedge, and an arc creeping out to the rim as `q` goes to 1. */
    private static void zone(KingFxPainter painter, Vec3 c, double radius, double from,
                             double to, float q, float alpha, boolean edges, boolean sun) {
        // Near-invisible zones are skipped entirely.
        if (alpha <= 0.003f) return;
        q = Mth.m_14036_(q, 0f, 1f);
        // The smooth argument reaches 1 when q hits one third, so fill and rim brightness are
        // reached early in the windup.
        float in = KingFxPainter.smooth(q * 3f) * alpha;
        float[] fill = sun ? KingFxPainter.SUN_AMBER : KingFxPainter.BLOOD_EMBER;
        float[] rimCol = sun ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER;
        float[] creepCol = sun ? KingFxPainter.SUN_WHITE : KingFxPainter.ROYAL_GOLD;
        // A full circle gets 48 segments, a glaive wedge of about 3.59 rad gets 27, and nothing
        // drops below 12.
        int segments = (int) Math.max(12, 48 * (to - from) / FULL);
        painter.fan(painter.soot, c, radius, from, to, KingFxPainter.SCORCH,
            0.05f * in, 0.22f * in, segments);
        painter.fan(painter.glow, c, radius, from, to, fill, 0.04f * in, (0.1f + 0.2f * q) * in, segments);
        painter.arc(painter.glow, c, radius, 0.26, from, to, rimCol, (0.5f + 0.45f * q) * in, segments);
        if (edges) {
            for (double angle : new double[]{from, to}) {
                Vec3 rim = c.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                painter.strip(painter.glow, c, rim, 0.05, 0.16, rimCol, 0.2f * in, (0.5f + 0.4f * q) * in);
            }
        }
        // Progress arc: grows outward from the center toward the rim.
        double creep = radius * KingFxPainter.easeOut(q);
        painter.arc(painter.glow, c.m_82520_(0, 0.003, 0), creep, 0.2, from, to,
            creepCol, 0.85f * in, segments);
    }

    /** Strike detonation: a bright flash that fades fast. */
    private static void flash(KingFxPainter painter, Vec3 c, double radius, double from,
                              double to, float age, boolean edges, boolean sun) {
        // The fade argument reaches 1 at age 8, inside the 9-tick mark life.
        float fade = 1f - KingFxPainter.smooth(age / 8f);
        if (fade <= 0f) return;
        float[] light = sun ? KingFxPainter.SUN_WHITE : KingFxPainter.WHITE_GOLD;
        int segments = (int) Math.max(12, 48 * (to - from) / FULL);
        painter.fan(painter.glow, c, radius, from, to, light, 0.05f * fade, 0.5f * fade, segments);
        painter.arc(painter.glow, c, radius, 0.4, from, to, light, 0.9f * fade, segments);
        if (edges) {
            for (double e : new double[]{from, to}) {
                painter.strip(painter.glow, c, c.m_82520_(Math.cos(e) * radius, 0, Math.sin(e) * radius),
                    0.05, 0.2, sun ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER, 0.2f * fade, 0.6f * fade);
            }
        }
    }

    /** The start lane: glow discs at the center, a dashed drifting ring, and a
     * forward strip with rails and marching chevrons. Grows in, then fades out
     * near the end of the start run. */
    private static void lane(KingFxPainter painter, Vec3 c, double fwd, float age, boolean sun) {
        // grow's argument reaches 1 at age 14; leave's is 0 at age 32 and 1 at 36, the START_RUN
        // life.
        float grow = KingFxPainter.smooth(age / 14f);
        float leave = 1f - KingFxPainter.smooth((age - START_RUN + 4f) / 4f);
        float strength = grow * leave;
        if (strength <= 0.003f) return;
        float[] heat = sun ? KingFxPainter.SUN_AMBER : KingFxPainter.BLOOD_EMBER;
        float[] rimCol = sun ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER;
        float[] chevron = sun ? KingFxPainter.SUN_WHITE : KingFxPainter.ROYAL_GOLD;
        painter.disc(painter.glow, c, 2.4, heat, 0.35f * strength, 0f, 24);
        painter.disc(painter.soot, c, 2.8, KingFxPainter.SCORCH, 0.4f * strength, 0f, 24);
        // Dashed ring, slowly drifting around the center.
        float rim = strength * (1f - KingFxPainter.smooth((age - 31f) / 2f));
        // Each of the 24 slots is 15 degrees, with a 9-degree dash and a 6-degree gap, and the
        // ring turns 0.015 rad per tick.
        int dashes = 24;
        for (int i = 0; i < dashes; i++) {
            double from = age * 0.015 + i * (float) FULL / dashes;
            painter.arc(painter.glow, c, START_REACH, 0.2, from,
                from + (float) FULL / dashes * 0.6, rimCol, 0.6f * rim, 3);
        }
        // The lane itself: scorched core, bright rails, marching chevrons.
        Vec3 dir = new Vec3(Math.cos(fwd), 0, Math.sin(fwd));
        // Horizontal perpendicular to dir, used for rail and chevron offsets.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 start = c.m_82549_(dir.m_82490_(2.2));
        Vec3 end = c.m_82549_(dir.m_82490_(16));
        // The lane's argument is 0 at age 10 and 1 at age 22, so it follows the centre discs.
        float lane = KingFxPainter.smooth((age - 10f) / 12f) * leave;
        painter.strip(painter.soot, start, end, 2.2, 2.2, KingFxPainter.SCORCH, 0.3f * lane, 0f);
        for (int s = -1; s <= 1; s += 2) {
            // Rails sit 1.08 blocks either side of the centre line of the 2.2-wide strip.
            Vec3 edge = side.m_82490_(s * 1.08);
            painter.strip(painter.glow, start.m_82549_(edge), end.m_82549_(edge),
                0.12, 0.05, rimCol, 0.7f * lane, 0f);
        }
        // Chevrons are 1.7 blocks apart and advance 0.4 blocks per tick, wrapping, e.g. age 5
        // gives offset 0.3 and a first chevron at 2.5.
        double offset = (age * 0.4) % 1.7;
        for (double d = 2.2 + offset; d < 16; d += 1.7) {
            // Fade runs linearly from 1 at d = 2.2 to 0 at d = 16.
            float fade = (float) (1 - (d - 2.2) / 13.8) * lane;
            Vec3 tip = c.m_82549_(dir.m_82490_(d + 0.6));
            for (int s = -1; s <= 1; s += 2) {
                // Two strips from points 0.85 to each side at distance d meet at a shared tip 0.6
                // further along the centre line, forming a V that points forward.
                painter.strip(painter.glow, c.m_82549_(dir.m_82490_(d)).m_82549_(side.m_82490_(s * 0.85)), tip,
                    0.16, 0.1, chevron, 0.75f * fade, 0.9f * fade);
            }
        }
    }
}
