// Stand-in for Minecraft's MapColor: just what this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * These eight colours have no ids; vanilla has dozens, each with an id.
     */
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);

    public final int f_283871_;

    private MapColor(int col) {
        this.f_283871_ = col;
    }
}
