package com.example.mymod.kingarmor.boss.court;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Grid navigation for the court figures: plans a route across walkable floor cells and smooths it
 * into straight strokes.
 *
 * <p>Pure: it depends only on the walkability map it is given.
 */
public final class CourtNav {

    /** The width of one figure, which the route keeps clear of a wall. */
    public static final double RADIUS = 0.32;
    /**
     * Cost of one diagonal step, and the diagonal weight in the octile estimate.
     */
    private static final double SQRT2 = Math.sqrt(2.0);
    /** The most nodes one search may expand. */
    private static final int SEARCH_LIMIT = 12_000;

    private CourtNav() {}

    /** Whether a block is a floor you can stand on. */
    @FunctionalInterface
    public interface Floor {
        boolean walkable(int x, int z);
    }

    /**
     * A route from one point to another: the waypoints to walk, ending at the target, or an empty
     * list when nothing reachable connects them.
     */
    public static List<double[]> route(Floor floor, double fx, double fz, double tx, double tz) {
        // Both ends snap to a walkable cell within three cells, so a point just off the floor
        // still plans.
        int[] from = nearestCell(floor, fx, fz);
        int[] to = nearestCell(floor, tx, tz);
        if (from == null || to == null) {
            return List.of();
        }
        List<int[]> cells = search(floor, from, to);
        if (cells.isEmpty()) {
            return List.of();
        }
        // The exact start and target bracket the cell centres; the start is kept only so pull can
        // measure strokes from it.
        List<double[]> points = new ArrayList<>(cells.size() + 2);
        points.add(new double[] {fx, fz});
        for (int[] c : cells) {
            points.add(new double[] {c[0] + 0.5, c[1] + 0.5});
        }
        points.add(new double[] {tx, tz});
        // Pull never emits points.get(0), so the returned list starts at the first waypoint after
        // the current position.
        return pull(floor, points);
    }

    /** Whether a figure of {@link #RADIUS} can walk the straight stroke without leaving walkable cells. */
    public static boolean open(Floor floor, double ax, double az, double bx, double bz) {
        double length = Math.hypot(bx - ax, bz - az);
        // Samples every 0.15 blocks or closer, finer than the 0.64 footprint, so a one-block gap
        // cannot slip between two samples.
        int steps = Math.max(1, (int) Math.ceil(length / 0.15));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = ax + (bx - ax) * t;
            double z = az + (bz - az) * t;
            // Tests the four corners of a square of half-side RADIUS around each sample, not a
            // circle.
            if (!floor.walkable(floor(x - RADIUS), floor(z - RADIUS))
                    || !floor.walkable(floor(x + RADIUS), floor(z - RADIUS))
                    || !floor.walkable(floor(x - RADIUS), floor(z + RADIUS))
                    || !floor.walkable(floor(x + RADIUS), floor(z + RADIUS))) {
                return false;
            }
        }
        return true;
    }

    /** The nearest walkable cell to a point, searched up to three cells out; null when there is none. */
    static int[] nearestCell(Floor floor, double x, double z) {
        // Math.floor, not a cast, so -0.3 maps to cell -1 rather than 0.
        int cx = floor(x), cz = floor(z);
        if (floor.walkable(cx, cz)) {
            return new int[] {cx, cz};
        }
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        // Stops after the first ring holding any walkable cell; within that ring the closest
        // centre wins, ties going to the first found.
        for (int r = 1; r <= 3 && best == null; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at this radius, so the nearest one is found before any farther.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    if (!floor.walkable(cx + dx, cz + dz)) {
                        continue;
                    }
                    // Squared distance from the point to the cell centre; only compared, so no
                    // root is taken.
                    double d = Math.pow(cx + dx + 0.5 - x, 2) + Math.pow(cz + dz + 0.5 - z, 2);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = new int[] {cx + dx, cz + dz};
                    }
                }
            }
        }
        return best;
    }

    /** A* over the block grid with octile distance, stopping the search early at the goal. */
    static List<int[]> search(Floor floor, int[] start, int[] goal) {
        // f = g + octile estimate; the queue polls the lowest f first.
        record Node(int x, int z, double g, double f) {}
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> from = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        long startKey = key(start[0], start[1]), goalKey = key(goal[0], goal[1]);
        best.put(startKey, 0.0);
        open.add(new Node(start[0], start[1], 0.0, octile(start, goal[0], goal[1])));
        int expanded = 0;
        // The post-increment counts this poll before it runs, so at most SEARCH_LIMIT nodes are
        // polled.
        while (!open.isEmpty() && expanded++ < SEARCH_LIMIT) {
            Node n = open.poll();
            long k = key(n.x, n.z);
            // A stale queue entry superseded by a cheaper g is skipped rather than removed from
            // the queue.
            if (n.g > best.getOrDefault(k, Double.MAX_VALUE)) {
                continue;
            }
            if (k == goalKey) {
                List<int[]> path = new ArrayList<>();
                for (Long at = k; at != null; at = from.get(at)) {
                    // Inserting at the head reverses the parent chain, giving start to goal; the
                    // low 32 bits cast back to the signed z.
                    path.add(0, new int[] {(int) (at >> 32), (int) (long) at});
                }
                return path;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    int x = n.x + dx, z = n.z + dz;
                    if (!floor.walkable(x, z)) {
                        continue;
                    }
                    // No cutting a corner through the block between two diagonal ones.
                    if (dx != 0 && dz != 0 && (!floor.walkable(n.x + dx, n.z) || !floor.walkable(n.x, n.z + dz))) {
                        continue;
                    }
                    double g = n.g + (dx != 0 && dz != 0 ? SQRT2 : 1);
                    long nk = key(x, z);
                    // Equal cost is not an improvement, so the first path found at that cost keeps
                    // the parent.
                    if (g >= best.getOrDefault(nk, Double.MAX_VALUE)) {
                        continue;
                    }
                    best.put(nk, g);
                    from.put(nk, k);
                    open.add(new Node(x, z, g, g + octile(new int[] {x, z}, goal[0], goal[1])));
                }
            }
        }
        return List.of();
    }

    /** Drop every waypoint a straight stroke can sweep past, so the figures cut a line, not a stair. */
    static List<double[]> pull(Floor floor, List<double[]> points) {
        List<double[]> out = new ArrayList<>();
        // Starting at 0 and adding only later points, the first point never appears in the output;
        // the last one always does.
        int i = 0, last = points.size() - 1;
        while (i < last) {
            // With no longer stroke open, it falls back to the adjacent point, so the walk always
            // advances.
            int next = i + 1;
            // Reach as far ahead as a stroke still holds.
            for (int j = last; j > i + 1; j--) {
                double[] a = points.get(i), b = points.get(j);
                if (open(floor, a[0], a[1], b[0], b[1])) {
                    next = j;
                    break;
                }
            }
            out.add(points.get(next));
            i = next;
        }
        return out;
    }

    private static double octile(int[] a, int x, int z) {
        int dx = Math.abs(a[0] - x), dz = Math.abs(a[1] - z);
        // Exact grid distance when diagonals cost SQRT2 and straights 1: for dx=3, dz=1 it gives 3
        // + 0.414 = 3.414.
        return Math.max(dx, dz) + (SQRT2 - 1) * Math.min(dx, dz);
    }

    private static long key(int x, int z) {
        // Packs x in the high 32 bits and z in the low; masking z keeps a negative z from filling
        // the high bits with ones.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
