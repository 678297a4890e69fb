// Stand-in for Minecraft's LightTexture: just what this mod calls.
package net.minecraft.client.renderer;

/** Packs block and sky light (0-15 each) into one int, block light in the low half and sky light in the high half. */
public class LightTexture {
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 0xFFFF;
    }
}
