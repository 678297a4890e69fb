// Stand-in for Minecraft's CubeListBuilder: just what this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Collects a part's boxes (texture offset and mirroring accepted; the texture is never sampled). */
public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /**
     * Ignored here; the game's builder uses it for the texture coordinates of the next boxes.
     */
    public CubeListBuilder m_171514_(int u, int v) {
        return this;
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        return this;
    }

    public CubeListBuilder m_171488_(float originX, float originY, float originZ, float width, float height, float depth,
                                     CubeDeformation grow) {
        cubes.add(new ModelPart.Cube(originX - grow.growX, originY - grow.growY, originZ - grow.growZ,
                originX + width + grow.growX, originY + height + grow.growY, originZ + depth + grow.growZ));
        return this;
    }
}
