package com.example.mymod.YingJie.ascension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * The Five-Qi domain of five embedded Xuan Du spears. The spear nearest the centroid holds the
 * centre (yellow, earth); the other four form the rim, which must surround it, and take the
 * remaining qi by compass side: east green, south red, west white, north black.
 */
public final class FiveQiDomain {
    /** Rim spears closer than this to the centre, or farther than the span, break the shape. */
    private static final double MIN_RIM_DISTANCE = 1.5D;
    private static final double MAX_SPAN = 32.0D;
    private static final double MAX_HEIGHT_SPREAD = 8.0D;

    private final List<SpearPoint> spears;

    private FiveQiDomain(List<SpearPoint> spears) {
        // The stored list is an unmodifiable copy, so later changes to the caller's list do not
        // reach the domain.
        this.spears = List.copyOf(spears);
    }

    public List<SpearPoint> spears() {
        return spears;
    }

    public static Optional<FiveQiDomain> create(List<RawSpear> raw) {
        // Exactly five spears are required, no more and no fewer.
        if (raw.size() != 5) {
            return Optional.empty();
        }
        Vec3 centroid = Vec3.f_82478_;
        for (RawSpear spear : raw) {
            centroid = centroid.m_82549_(spear.position());
        }
        // The centroid is the plain average of all five positions, height included.
        centroid = centroid.m_82490_(1.0D / raw.size());
        final Vec3 mid = centroid;
        RawSpear centre = raw.stream()
                .min(Comparator.comparingDouble(spear -> horizontalDistance(spear.position(), mid)))
                .orElseThrow();
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (RawSpear spear : raw) {
            minY = Math.min(minY, spear.position().f_82480_);
            maxY = Math.max(maxY, spear.position().f_82480_);
        }
        // The shape fails if the spears are more than 8 blocks apart vertically, for example at y
        // 60 and y 69.
        if (maxY - minY > MAX_HEIGHT_SPREAD) {
            return Optional.empty();
        }

        Vec3 c = centre.position();
        List<RawSpear> rim = new ArrayList<>(raw);
        rim.remove(centre);
        for (RawSpear spear : rim) {
            double distance = horizontalDistance(spear.position(), c);
            // Each rim spear must stand 1.5 to 32 blocks from the centre, measured horizontally.
            if (distance < MIN_RIM_DISTANCE || distance > MAX_SPAN) {
                return Optional.empty();
            }
        }
        // Angle 0 is east (+X), a quarter turn is south (+Z).
        rim.sort(Comparator.comparingDouble(spear -> angle(spear.position(), c)));
        // The centre lies inside the rim only if no gap between neighbouring rim spears reaches
        // half a turn.
        for (int i = 0; i < rim.size(); i++) {
            double from = angle(rim.get(i).position(), c);
            double to = angle(rim.get((i + 1) % rim.size()).position(), c);
            // The last gap wraps past 0. From 5.5 rad to 0.5 rad, the gap is 0.5 + 2π - 5.5 ≈
            // 1.28.
            double gap = i == rim.size() - 1 ? to + Math.PI * 2.0D - from : to - from;
            // A gap of π or more would leave the centre on or outside the rim's edge.
            if (gap >= Math.PI) {
                return Optional.empty();
            }
        }
        // The rim spear nearest due east opens the compass order.
        int first = 0;
        for (int i = 1; i < rim.size(); i++) {
            // Wrapping measures distance from east either way. A spear at 350° is 10° off and
            // beats one at 20°.
            if (Math.abs(wrap(angle(rim.get(i).position(), c))) < Math.abs(wrap(angle(rim.get(first).position(), c)))) {
                first = i;
            }
        }
        QiColor[] compass = {QiColor.GREEN, QiColor.RED, QiColor.WHITE, QiColor.BLACK};
        List<SpearPoint> points = new ArrayList<>(5);
        // Points keep the input order of raw, not compass order.
        for (RawSpear spear : raw) {
            if (spear == centre) {
                points.add(new SpearPoint(spear.id(), QiColor.YELLOW.id(), spear.position()));
            } else {
                // The rim is sorted clockwise from east, so offsets 0 to 3 from first give east,
                // south, west and north. With first = 2, rim indices 2, 3, 0 and 1 become green,
                // red, white and black.
                int side = Math.floorMod(rim.indexOf(spear) - first, rim.size());
                points.add(new SpearPoint(spear.id(), compass[side].id(), spear.position()));
            }
        }
        return Optional.of(new FiveQiDomain(points));
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** 0 to 2 pi, clockwise seen from above. */
    private static double angle(Vec3 point, Vec3 centre) {
        double angle = Math.atan2(point.f_82481_ - centre.f_82481_, point.f_82479_ - centre.f_82479_);
        return angle < 0.0D ? angle + Math.PI * 2.0D : angle;
    }

    private static double wrap(double angle) {
        return angle > Math.PI ? angle - Math.PI * 2.0D : angle;
    }

    public record RawSpear(UUID id, int entityId, Vec3 position) {
    }

    public record SpearPoint(UUID id, int qiColor, Vec3 position) {
    }

    public enum QiColor {
        /**
         * SpearPoint carries these ids rather than ordinals, so they must stay stable. Their order
         * does not matter.
         */
        GREEN(0, 0x5CE07A),
        RED(1, 0xFF5A3C),
        YELLOW(2, 0xFFD84A),
        WHITE(3, 0xF2F4FF),
        BLACK(4, 0x4A63FF);

        private final int id;
        private final int rgb;

        QiColor(int id, int rgb) {
            this.id = id;
            this.rgb = rgb;
        }

        public int id() {
            return id;
        }

        public int rgb() {
            return rgb;
        }

        /** Unknown ids (such as -1, no qi) read as the centre's yellow. */
        public static QiColor byId(int id) {
            for (QiColor color : values()) {
                if (color.id == id) {
                    return color;
                }
            }
            return YELLOW;
        }
    }
}
