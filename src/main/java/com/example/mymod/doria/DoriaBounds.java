/*
 * An inclusive rectangle on X and Z whose minimums never exceed its maximums. It can be built
 * around a core point from a sanctuary size and queried for width, depth, containment and overlap.
 */
package com.example.mymod.doria;

import java.util.Objects;

public record DoriaBounds(int minX, int maxX, int minZ, int maxZ) {
    public DoriaBounds {
        if (minX > maxX) {
            throw new IllegalArgumentException("minX must not exceed maxX");
        }
        if (minZ > maxZ) {
            throw new IllegalArgumentException("minZ must not exceed maxZ");
        }
    }

    public static DoriaBounds centeredAt(int coreX, int coreZ,
                                         DoriaSanctuarySize size) {
        Objects.requireNonNull(size, "size");
        // Example: core X 100 with negative extent 4 and positive extent 5 gives minX 96 and maxX
        // 105, a width of 10.
        return new DoriaBounds(
                coreX - size.negativeExtent(), coreX + size.positiveExtent(),
                coreZ - size.negativeExtent(), coreZ + size.positiveExtent());
    }

    /**
     * Casting to long before subtracting keeps a span across the full int range from overflowing.
     * The inclusive edges add 1, so minX equal to maxX gives a width of 1.
     */
    public long width() { return (long) maxX - minX + 1L; }
    public long depth() { return (long) maxZ - minZ + 1L; }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public boolean overlaps(DoriaBounds other) {
        Objects.requireNonNull(other, "other");
        // Edges are inclusive, so two bounds sharing only a border column or row still overlap.
        return minX <= other.maxX && maxX >= other.minX
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
