// Stand-in for Minecraft's KeyframeAnimations: just what this mod calls.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

/** Applies a clip at a point in time to a model's parts, adding each channel's interpolated value. */
public class KeyframeAnimations {
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition definition, long elapsedMillis, float scale,
                                 Vector3f cache) {
        float seconds = elapsedMillis / 1000.0F;
        if (definition.looping() && definition.lengthInSeconds() > 0.0F) {
            seconds %= definition.lengthInSeconds();
        }
        float time = seconds;
        for (Map.Entry<String, List<AnimationChannel>> bone : definition.boneAnimations().entrySet()) {
            model.m_142120_(bone.getKey()).ifPresent(part -> {
                for (AnimationChannel channel : bone.getValue()) {
                    Keyframe[] keyframes = channel.keyframes();
                    int current = 0;
                    for (int i = 0; i < keyframes.length; i++) {
                        if (keyframes[i].timestamp() <= time) {
                            current = i;
                        }
                    }
                    int next = Math.min(keyframes.length - 1, current + 1);
                    float span = keyframes[next].timestamp() - keyframes[current].timestamp();
                    float delta = next != current && span > 0.0F
                            ? Math.max(0.0F, Math.min(1.0F, (time - keyframes[current].timestamp()) / span)) : 0.0F;
                    keyframes[next].interpolation().apply(cache, delta, keyframes, current, next, scale);
                    channel.target().apply(part, cache);
                }
            });
        }
    }

    public static Vector3f m_253126_(float x, float y, float z) {
        return new Vector3f(x, -y, z);
    }

    public static Vector3f m_253186_(float x, float y, float z) {
        return new Vector3f(x * (float) Math.PI / 180.0F, y * (float) Math.PI / 180.0F, z * (float) Math.PI / 180.0F);
    }

    public static Vector3f m_253004_(double x, double y, double z) {
        return new Vector3f((float) (x - 1.0), (float) (y - 1.0), (float) (z - 1.0));
    }
}
