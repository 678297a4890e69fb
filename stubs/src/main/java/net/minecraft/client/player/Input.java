// Stand-in for Minecraft's Input: just what this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** The movement keys held this tick and the impulses made of them. */
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    /** Reads the jump and sneak keys and turns the held direction keys into impulses (scaled down while sneaking). */
    public void tick(Options options, boolean slowDown, float slowFactor) {
        // Direction flags are used as set, not read from keys.
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        f_108572_ = options.f_92089_.m_90857_();
        f_108573_ = options.keyShiftStandIn.m_90857_();
        if (slowDown) {
            f_108566_ *= slowFactor;
            f_108567_ *= slowFactor;
        }
    }
}
