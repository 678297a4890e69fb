// Stand-in for Minecraft's RenderType: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A named way of drawing: vertex format, mode and state. Types built from the same name and texture are the same object. */
public abstract class RenderType extends RenderStateShard {
    /**
     * Every type here gets one fixed vertex format and a 256 buffer size, and its composite state
     * is discarded. In Minecraft, lightning and entity types use different vertex formats and keep
     * their state for drawing.
     */
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // Format, mode, buffer size and the two flags are dropped here, unlike Minecraft, which
        // keeps them to set up and sort its buffers.
        super(name, setupState, clearState);
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType named(String name, VertexFormat.Mode mode, Object texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return CACHE.computeIfAbsent(key, k -> m_173215_(k, DefaultVertexFormat.f_85815_, mode, 256, false, false,
                CompositeState.m_110628_().m_110691_(false)));
    }

    public static RenderType m_110502_() {
        return named("lightning", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_173239_() {
        return named("end_portal", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_269058_() {
        return named("text_background", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_269166_() {
        return named("debug_quads", VertexFormat.Mode.QUADS, null);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return named("armor_cutout_no_cull", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return named("entity_cutout", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return named("entity_cutout_no_cull", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return named("entity_translucent", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return named("eyes", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return named("entity_translucent_emissive", VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        return named("energy_swirl", VertexFormat.Mode.QUADS, texture + "@" + u + "," + v);
    }

    static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
            }, () -> {
            });
        }
    }

    public static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shader) {
                return this;
            }

            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard texture) {
                return this;
            }

            public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard transparency) {
                return this;
            }

            public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard cull) {
                return this;
            }

            public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard depthTest) {
                return this;
            }

            public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard writeMask) {
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                // The outline flag and every shard given to the builder are dropped, so the built
                // state is always empty in this stub.
                return new CompositeState();
            }
        }
    }
}
