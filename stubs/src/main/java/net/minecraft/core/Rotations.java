// Stand-in for Minecraft's Rotations: just what this mod calls.
package net.minecraft.core;

public class Rotations {
    protected final float f_123147_, f_123148_, f_123149_;

    public Rotations(float x, float y, float z) {
        this.f_123147_ = Float.isInfinite(x) || Float.isNaN(x) ? 0 : x % 360.0F;
        this.f_123148_ = Float.isInfinite(y) || Float.isNaN(y) ? 0 : y % 360.0F;
        this.f_123149_ = Float.isInfinite(z) || Float.isNaN(z) ? 0 : z % 360.0F;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Rotations r && r.f_123147_ == f_123147_ && r.f_123148_ == f_123148_ && r.f_123149_ == f_123149_;
    }
    @Override public int hashCode() { return java.util.Objects.hash(f_123147_, f_123148_, f_123149_); }
}
