// Stand-in for Minecraft's WalkAnimationState: just what this mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float f_267406_;
    public float f_267371_;
    public float f_267358_;

    public void m_267771_(float speed) { this.f_267371_ = speed; }

    public void m_267566_(float target, float factor) {
        this.f_267406_ = this.f_267371_;
        this.f_267371_ += (Math.min(target, 1.0F) - this.f_267371_) * factor;
        this.f_267358_ += this.f_267371_;
    }

    public float m_267731_() { return f_267371_; }
    public float m_267711_(float partialTick) { return f_267406_ + (f_267371_ - f_267406_) * partialTick; }
    public float m_267756_() { return f_267358_; }
    public float m_267590_(float partialTick) { return f_267358_ - f_267371_ * (1.0F - partialTick); }
}
