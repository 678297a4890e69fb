// Stand-in for Forge's ModConfig: just what this mod calls.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        // Drops spec and modId, which Forge's ModConfig keeps.
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
