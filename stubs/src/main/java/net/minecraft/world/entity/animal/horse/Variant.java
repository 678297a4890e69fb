// Stand-in for Minecraft's Variant: just what this mod calls.
package net.minecraft.world.entity.animal.horse;

public enum Variant {
    WHITE(0), CREAMY(1), CHESTNUT(2), BROWN(3), BLACK(4), GRAY(5), DARK_BROWN(6);

    private final int id;

    Variant(int id) { this.id = id; }

    public int m_30985_() { return id; }
}
