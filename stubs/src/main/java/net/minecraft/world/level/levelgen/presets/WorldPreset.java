// Stand-in for Minecraft's WorldPreset: just what this mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    private final String name;

    public WorldPreset(String name) {
        this.name = name;
    }

    public WorldDimensions m_247748_() { return new WorldDimensions(name); }
}
