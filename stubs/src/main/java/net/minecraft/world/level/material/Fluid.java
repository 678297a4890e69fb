// Stand-in for Minecraft's Fluid: just what this mod calls.
package net.minecraft.world.level.material;

public class Fluid {
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    private final String name;

    Fluid(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
