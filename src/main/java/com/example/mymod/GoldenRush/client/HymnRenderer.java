package com.example.mymod.GoldenRush.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thrust volleys and choir halos.
 */
final class HymnRenderer {
    static final double REACH = 4.5;
    static final double TRAVEL = 1.4;
    static final double HOLD = 0.8;
    static final double FADE = 3.2;
    static final double LIFE = 5.4;
    /** Aimed lances are capped. */
    static final int MAX_AIMED = 6;

    private HymnRenderer() {
    }

    /** A caster's chant: when it started, when it stopped and its last strike. */
    static final class Choir {
        final double startTick;
        /** Negative while still chanting. */
        double stopTick = -1.0;
        /**
         * Starts far in the past so the strike flash and thrust read as idle before the first
         * strike.
         */
        double lastStrike = -1000.0;
        double strikeDuration = 6.0;
        int strikeIndex;
        int tier;
        float ratio;

        Choir(double startTick) {
            this.startTick = startTick;
        }

        boolean chanting() {
            return stopTick < 0.0;
        }

        float presence(double now) {
            // The halo fades in over 4 ticks from the start and, once stopped, fades out over 5
            // ticks.
            float in = RadianceBrush.span(now, startTick, 4.0);
            return stopTick < 0.0 ? in : in * (1.0F - RadianceBrush.span(now, stopTick, 5.0));
        }

        /** Exponential decay from the last strike. */
        float strikeFlash(double now) {
            double age = now - lastStrike;
            // One decay time of 1.6 ticks after a strike, the flash is e^-1 ≈ 0.37. Strikes
            // stamped in the future give 0.
            return age < 0.0 ? 0.0F : (float) Math.exp(-age / 1.6);
        }

        /** Progress through the current strike, or -1 outside of one. */
        float thrust(double now) {
            double age = now - lastStrike;
            // Both ends are inclusive. An age of exactly strikeDuration returns 1.
            if (!(age < 0.0) && !(age > strikeDuration)) {
                return (float) (age / strikeDuration);
            }
            return -1.0F;
        }

        boolean finished(double now) {
            double activity = Math.max(startTick, lastStrike);
            // A choir ends 5 ticks after stopping, or after 40 ticks with no start or strike, even
            // while still chanting.
            return stopTick >= 0.0 && now > stopTick + 5.0 || now - activity > 40.0;
        }
    }

    /** A planned lance. Start and end are rebuilt from the caster's live eye when drawn. */
    record Thrust(
            int actorId,
            Vec3 eye,
            Vec3 forward,
            Vec3 right,
            Vec3 up,
            Vec3 dir,
            double side,
            double lift,
            double lead,
            double reach,
            double spawn,
            int targetId,
            float ratio,
            long seed,
            boolean close
    ) {
        boolean aimed() {
            return targetId >= 0;
        }

        Vec3 start(Vec3 liveEye) {
            // Right, up and forward are the cast-time frame and stay fixed while only the eye
            // moves, so turning after the cast does not swing the lance origin.
            return liveEye.m_82549_(right.m_82490_(side)).m_82549_(up.m_82490_(lift)).m_82549_(forward.m_82490_(lead));
        }

        Vec3 end(Vec3 liveEye) {
            return liveEye.m_82549_(dir.m_82490_(reach));
        }

        boolean finished(double now) {
            // Matches the early return in renderThrust, so a finished thrust draws nothing.
            return now > spawn + LIFE;
        }
    }

    /**
     * Lances per volley: two to five, growing with the ratio.
     */
    static int fanCount(float power) {
        // Power is clamped to 0..1 first. Power 0 gives 2, 0.5 gives 2 + 1 = 3, and 1 gives 2 +
        // floor(3.99) = 5.
        return Mth.m_14045_(2 + Mth.m_14143_(Mth.m_14036_(power, 0.0F, 1.0F) * 3.99F), 2, 5);
    }

    // ---------------------------------------------------------------------------------------
    // Planning
    // ---------------------------------------------------------------------------------------

    /**
     * @param actorId       entity that casts (its eye rides the travel after spawn)
     * @param eye           the caster's eye at cast time
     * @param looking       the direction at the moment of the cast; anchors the fan, the sweep
     *                      and the lift axis
     * @param targetCenters target centres in the order of {@code targetIds}; null entries are skipped
     * @param now           spawn tick
     */
    static List<Thrust> plan(
            int actorId,
            Vec3 eye,
            Vec3 looking,
            float power,
            int riteCooldown,
            int beats,
            int[] targetIds,
            Vec3[] targetCenters,
            double now,
            long seed,
            boolean close
    ) {
        // A near-zero look vector cannot be normalized, so the fan falls back to +Z rather than
        // producing NaN directions.
        Vec3 forward = looking.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : looking.m_82541_();
        Vec3 right = RadianceBrush.right(forward);
        // The lift axis is derived from right and forward, so right, lift and forward form the
        // frame that yaw and pitch rotate about.
        Vec3 lift = right.m_82537_(forward).m_82541_();
        /** Alternate sweep direction per strike. */
        double direction = (beats & 1) == 0 ? 1.0 : -1.0;
        // Half-width of the fan in radians, ranging from 0.26 at power 0 to 0.46 at power 1.
        double spread = 0.26 + 0.20 * Mth.m_14036_(power, 0.0F, 1.0F);
        /** Volley width in ticks. */
        double timespan = Math.min(2.0, Math.max(3, riteCooldown) * 0.45);

        List<Thrust> out = new ArrayList<>();
        /** Aimed lances so far. */
        int aimed = 0;
        // Null centres and centres within 0.001 of the eye are skipped without using up the
        // MAX_AIMED budget.
        for (int i = 0; i < targetIds.length && aimed < MAX_AIMED; i++) {
            Vec3 center = targetCenters[i];
            if (center == null) {
                continue;
            }
            Vec3 delta = center.m_82546_(eye);
            double dist = delta.m_82553_();
            if (dist < 0.001) {
                continue;
            }
            Vec3 dir = delta.m_82490_(1.0 / dist);
            /** Signed angular offset from the look axis, normalized so ~0.5 lands on the arc edge. */
            double u = Mth.m_14008_(dir.m_82526_(right) / (2.0 * Math.sin(spread)), -0.5, 0.5);
            // The phase runs from 0 to 1 across the arc, and its direction flips with the strike
            // parity, so lances on one side fire first.
            double phase = direction > 0 ? u + 0.5 : 0.5 - u;
            out.add(thrust(actorId, eye, forward, right, lift, dir, u, dist,
                now + phase * timespan, targetIds[i], power, seed, aimed * 7 + 101, close));
            aimed++;
        }

        /** Rest of the fan: unaimed lances across the look direction. */
        int blind = Math.max(1, fanCount(power) - aimed / 2);
        for (int i = 0; i < blind; i++) {
            // A single blind lance sits on the look axis at u = 0; otherwise u runs evenly from
            // -0.5 to 0.5. Dividing by blind - 1 is only done when blind is at least 2.
            double u = blind <= 1 ? 0.0 : (double) i / (blind - 1) - 0.5;
            double theta = direction * u;
            double yaw = -theta * 2.0 * spread + RadianceBrush.signedHash(seed, i * 5) * 0.04;
            double pitch = RadianceBrush.signedHash(seed, i * 5 + 1) * 0.07;
            Vec3 dir = RadianceBrush.rotate(RadianceBrush.rotate(forward, lift, yaw), right, pitch).m_82541_();
            // A single blind lance fires at the middle of the volley.
            double phase = blind <= 1 ? 0.5 : (double) i / (blind - 1);
            out.add(thrust(actorId, eye, forward, right, lift, dir, theta, REACH,
                now + phase * timespan, -1, power, seed, i * 5 + 2, close));
        }
        return out;
    }

    private static Thrust thrust(
            int actorId, Vec3 eye, Vec3 forward, Vec3 right, Vec3 lift, Vec3 dir, double u,
            double reach, double cast, int targetId, float power, long seed, int pick, boolean close
    ) {
        /** Per-lance hand-off point, so neighbouring lances do not leave from the same spot. */
        double side = u * (close ? 1.25 : 1.05) + RadianceBrush.signedHash(seed, pick) * 0.08;
        /** Close thrusts leave from lower down... */
        double below = close ? -0.42 - 0.10 * RadianceBrush.hash(seed, pick + 1) : -0.20 - 0.20 * RadianceBrush.hash(seed, pick + 1);
        /** ...and further ahead of the eye. */
        double ahead = close ? 0.5 : 0.12;
        // The seed is mixed with the pick so each lance hashes differently while still deriving
        // from the volley seed.
        return new Thrust(actorId, eye, forward, right, lift, dir, side, below, ahead, reach, cast, targetId, power,
            seed ^ pick, close);
    }

    // ---------------------------------------------------------------------------------------
    // Drawing - lance, sparks and glint all hang off the lance tip
    // ---------------------------------------------------------------------------------------

    /**
     * The lance tip rides out toward its end point, following a live target; on arrival it
     * flares with a glint and, on a hit, splayed sparks. Close-range thrusts fade near the camera.
     */
    static void renderThrust(RadianceBrush brush, ClientLevel level, Thrust thrust, double now, float partialTick) {
        double age = now - thrust.spawn();
        if (age < 0.0 || age > LIFE) {
            return;
        }
        Entity actorEntity = level.m_6815_(thrust.actorId());
        /** Follow the caster's live eye; fall back to the planned one when the caster is gone. */
        Vec3 eye = actorEntity != null ? actorEntity.m_20299_(partialTick) : thrust.eye();
        Vec3 from = thrust.start(eye);
        Vec3 impact = thrust.end(eye);

        Entity target = thrust.aimed() ? level.m_6815_(thrust.targetId()) : null;
        if (target != null) {
            // A live aimed target overrides the planned end point. If the target has gone, the
            // lance flies to its planned reach instead.
            impact = GoldenRushVisualEffects.center(target, partialTick);
        }

        /** Travel (extrude out), hold and so on. */
        float travel = RadianceBrush.easeOut((float) (age / TRAVEL));
        // The fade starts after TRAVEL + HOLD = 2.2 ticks and takes FADE = 3.2 ticks, ending
        // exactly at LIFE = 5.4.
        float fade = RadianceBrush.smooth((float) ((age - TRAVEL - HOLD) / FADE));
        // The 0.35-tick ramp keeps the lance from popping in at full strength.
        float life = RadianceBrush.smooth((float) (age / 0.35)) * (1.0F - fade);
        life *= thrust.close() ? 0.78F : 1.0F;
        if (life <= 0.003F) {
            return;
        }

        Vec3 delta = impact.m_82546_(from);
        double len = delta.m_82553_();
        // Paths shorter than 0.3 are dropped. This also guards the division below against a zero
        // length.
        if (len < 0.3) {
            return;
        }
        Vec3 dir = delta.m_82490_(1.0 / len);
        /** Tip distance along the path; overshoots slightly as it fades. */
        double span = len * travel + 0.3 * fade;
        Vec3 head = from.m_82549_(dir.m_82490_(span));
        /** Lance size grows with the ratio and when aimed. */
        double tier = 0.85 + 0.35 * thrust.ratio() + (thrust.aimed() ? 0.15 : 0.0);
        double star = 0.62 * tier;
        /** The tail rides the lance out and dissolves as the lance fades. */
        double trailing = Mth.m_14008_(span - star, 0.0, 0.9) * (1.0 - fade * 0.6);
        // Only close thrusts are dimmed near the camera. Far ones keep full strength.
        float cloak = thrust.close() ? brush.nearFade(head, 0.45, 1.3) : 1.0F;
        float shown = life * (1.0F - RadianceBrush.span(age, TRAVEL, 1.8)) * cloak;
        Vec3 shaft = head.m_82546_(dir.m_82490_(star));
        // The shaft line is only drawn once the tip has moved past the star's own length.
        if (span > star + 0.1) {
            brush.line(brush.glow, from, shaft, 0.012, 0.045,
                0xF08A1E, 0.0F, 0xFFC247, shown * 0.45F);
        }
        brush.lance(head, dir, tier * (1.0 - 0.25 * fade), trailing, life * cloak, !thrust.close());

        /** Flare once the lance arrives. */
        double since = age - 1.19;
        float envelope = RadianceBrush.envelope(since, FADE, 0.25, 2.6);
        float flare = envelope * (1.0F - fade * 0.5F);
        if (flare <= 0.003F) {
            return;
        }
        double spin = RadianceBrush.hash(thrust.seed, 3) * Math.PI;

        if (target != null) {
            /** The flare sits on the near surface of the hit box, or it would sit inside the target. */
            Vec3 point = surfacePoint(brush, target, impact, partialTick);
            brush.glint(brush.glow, point, 0.72, 6, spin, 0xFFE8A6, flare);
            brush.sprite(brush.glow, point, 0.45, 0xFFC247, flare * 0.45F);
            /** Shrapnel: the thrust splays where it lands. */
            Vec3 across = RadianceBrush.perpendicular(dir);
            for (int i = 0; i < 4; i++) {
                double a = spin + i * Math.PI * 0.5 + 0.3;
                Vec3 v = RadianceBrush.rotate(across, dir, a).m_82549_(dir.m_82490_(0.35)).m_82541_();
                double length = 0.35 + 0.4 * RadianceBrush.hash(thrust.seed, 10 + i)
                    + 0.3 * RadianceBrush.easeOut((float) (since / 2.0));
                brush.line(brush.glow, point.m_82549_(v.m_82490_(0.12)),
                    point.m_82549_(v.m_82490_(length)), 0.028, 0.004, 0xFFFBEE, flare, 0xFFC247, 0.0F);
            }
        } else {
            /** Unaimed lances end in a soft point of light. */
            brush.glint(brush.glow, head, 0.30 + 0.12 * thrust.ratio(), 4, spin, 0xFFE8A6,
                flare * 0.85F * cloak);
        }
    }

    /** A point on the target's near surface: the camera side of its hit box along the camera line. */
    static Vec3 surfacePoint(RadianceBrush brush, Entity target, Vec3 centre, float partialTick) {
        Vec3 toward = brush.camera().m_82546_(centre);
        double d = toward.m_82553_();
        // When the camera sits at the centre there is no direction to step along, so the centre is
        // returned as is.
        if (d < 0.001) {
            return centre;
        }
        // The inset is capped at half the camera distance so the point never passes the camera.
        // For a width of 0.6 it is 0.6 * 0.55 + 0.12 = 0.45.
        double inset = Math.min(d * 0.5, target.m_20205_() * 0.55 + 0.12);
        return centre.m_82549_(toward.m_82490_(inset / d));
    }

    // ---------------------------------------------------------------------------------------
    // Wear: a quiet halo for a hymn that is being chanted
    // ---------------------------------------------------------------------------------------

    /**
     * A fan of three to seven lances arched behind the caster at chest height; the blade of the
     * current strike steps out and flares.
     */
    static void renderChoir(RadianceBrush brush, LivingEntity player, Choir choir, double now, float partial, boolean peak) {
        float presence = choir.presence(now);
        if (presence <= 0.003F) {
            return;
        }
        /** Body-fixed frame: the halo rides the chest, not the head, so looking about does not tilt it. */
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
        Vec3 facing = new Vec3(-Mth.m_14031_(bodyYaw), 0, Mth.m_14089_(bodyYaw));
        Vec3 side = new Vec3(-Mth.m_14089_(bodyYaw), 0, -Mth.m_14031_(bodyYaw));
        /** The plane leans back from the facing direction. */
        Vec3 forward = RadianceBrush.UP.m_82490_(0.93).m_82546_(facing.m_82490_(0.37)).m_82541_();
        double body = player.m_20206_();
        // The centre sits at 80% of body height and 0.3 behind the facing direction.
        Vec3 centre = player.m_20318_(partial).m_82520_(0.0, body * 0.8, 0.0).m_82546_(facing.m_82490_(0.3));

        /** Tier sets the count: tier 0 is three glyphs, tier 4 a full choir of seven. */
        int tier = Mth.m_14045_(choir.tier, 0, 4);
        int glyphs = 3 + tier;
        float pulse = choir.strikeFlash(now);
        /** The blade playing this strike. */
        int lit = Math.floorMod(choir.strikeIndex, glyphs);
        float completed = presence * (0.34F + 0.12F * tier + (peak ? 0.16F : 0.0F));

        /** Orbit scale tracks body height. */
        double readying = body * 0.26;
        double arc0 = 0.5026548245743669;
        double arc = 2.638937829015426;
        /** The arc itself, faintly. */
        brush.circle(brush.glow, centre, side, forward, readying, 0.035,
            arc0 - 0.12, arc + 0.12, peak ? 0xFFE8A6 : 0xFFC247, completed * (0.35F + 0.4F * pulse));

        for (int i = 0; i < glyphs; i++) {
            /** Blades are spread across the arc, but only one strikes forward at a time. */
            double t = (double) i / (glyphs - 1);
            double theta = Mth.m_14139_(t, arc0, arc);
            Vec3 out = side.m_82490_(Math.cos(theta)).m_82549_(forward.m_82490_(Math.sin(theta)));
            double breathe = 0.04 * Math.sin(now * 0.18 + i * 1.7);
            /** Only the strike's own blade steps out. */
            double kick = i == lit ? 0.18 * pulse : 0.0;
            Vec3 spike = centre.m_82549_(out.m_82490_(readying + 0.40 + breathe + kick));
            /** The struck blade flares more than the others. */
            float bright = i == lit ? 1.2F * pulse : 0.35F * pulse;
            // Brightness is capped at 1 where it is passed to the lance.
            float glow = completed * (1.0F + bright);
            brush.lance(spike, out, 0.42 + 0.035 * tier, 0.18, Math.min(1.0F, glow), true);
        }

        /** At peak a spark runs along the arc. */
        if (peak) {
            // The spark loops along the arc about every 8.3 ticks, since 1 / 0.12 ≈ 8.33.
            double orbit = ((now * 0.12) % 1.0);
            double theta = Mth.m_14139_(orbit, arc0, arc);
            Vec3 star = centre.m_82549_(side.m_82490_(Math.cos(theta) * readying))
                .m_82549_(forward.m_82490_(Math.sin(theta) * readying));
            brush.glint(brush.glow, star, 0.22, 4, now * 0.3, 0xFFFBEE, presence * 0.8F);
        }
    }
}
