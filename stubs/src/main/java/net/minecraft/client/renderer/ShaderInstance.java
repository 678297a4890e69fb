// Stand-in for Minecraft's ShaderInstance: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A named shader; its uniforms accept values and nothing is compiled. */
public class ShaderInstance {
    private final String name;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();

    ShaderInstance(String name) {
        this.name = name;
    }

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        // Loads nothing, unlike the game's, which reads and compiles the shader.
        this(location.toString());
    }

    public AbstractUniform m_173356_(String uniform) {
        return uniforms.computeIfAbsent(uniform, key -> new AbstractUniform());
    }

    @Override
    public String toString() {
        return name;
    }
}
