/*
 * Gives each dome size an edge length, split into extents around a center block.
 */
package com.example.mymod.doria;

/** Fixed dome edge lengths. */
public enum DoriaSanctuarySize {
    SMALL(32),
    MEDIUM(64),
    LARGE(128);

    private final int sideLength;
    DoriaSanctuarySize(int sideLength) { this.sideLength = sideLength; }

    public int sideLength() { return sideLength; }
    public int negativeExtent() { return sideLength / 2; }
    /**
     * SMALL: 16 below, 15 above, plus the center makes 32.
     */
    public int positiveExtent() { return sideLength - negativeExtent() - 1; }
}
