// Stand-in for Minecraft's Abilities: just what this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float m_35942_() { return flyingSpeed; }
    public void m_35943_(float speed) { this.flyingSpeed = speed; }
    public float m_35947_() { return walkingSpeed; }
    public void m_35948_(float speed) { this.walkingSpeed = speed; }

    public void m_35945_(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.m_128379_("invulnerable", f_35934_);
        abilities.m_128379_("flying", f_35935_);
        abilities.m_128379_("mayfly", f_35936_);
        abilities.m_128379_("instabuild", f_35937_);
        abilities.m_128379_("mayBuild", f_35938_);
        abilities.m_128350_("flySpeed", flyingSpeed);
        abilities.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", abilities);
    }

    public void m_35950_(CompoundTag tag) {
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag abilities = tag.m_128469_("abilities");
        this.f_35934_ = abilities.m_128471_("invulnerable");
        this.f_35935_ = abilities.m_128471_("flying");
        this.f_35936_ = abilities.m_128471_("mayfly");
        this.f_35937_ = abilities.m_128471_("instabuild");
        // The game reads both speeds only when flySpeed is present as a number; here each speed is
        // read whenever its own key is present.
        if (abilities.m_128441_("flySpeed")) this.flyingSpeed = abilities.m_128457_("flySpeed");
        if (abilities.m_128441_("walkSpeed")) this.walkingSpeed = abilities.m_128457_("walkSpeed");
        if (abilities.m_128441_("mayBuild")) this.f_35938_ = abilities.m_128471_("mayBuild");
    }
}
