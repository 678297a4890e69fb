/*
 * Turns a rig JSON resource into model geometry, animation clips and per-bone look strings. load
 * parses the document through read, then calls addBone recursively from the mesh root; addBone
 * filters cubes with the caller's predicate and fills the shared looks map. Each entry of the
 * optional animations object then becomes a clip through animation. Missing required fields or
 * wrong JSON types throw unchecked exceptions.
 */
package com.example.mymod.client.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Vector3f;

/**
 * Builds a {@link LayerDefinition} and named {@link AnimationDefinition}s from
 * a rig JSON resource at runtime.
 *
 * Top-level bones are added under the mesh root; bone rotations are
 * converted from degrees to radians.
 */
public final class RigLoader
{
    private RigLoader() {}

    /**
     * A loaded rig: geometry plus every named clip found in the file.
     *
     * {@code looks} maps bone name to the value of that bone's {@code "look"}
     * field; a rig without authored looks yields an empty map.
     */
    public record Rig(LayerDefinition layer,
                      Map<String, AnimationDefinition> animations,
                      Map<String, String> looks) {}

    /** Loads a rig resource, keeping every cube. */
    public static Rig load(String resourcePath)
    {
        return load(resourcePath, cube -> true);
    }

    /**
     * Loads a rig resource, keeping only the cubes {@code keepCube}
     * approves. {@code keepCube} receives the cube's own {@code name} when
     * it has one, else its bone's.
     */
    public static Rig load(String resourcePath, Predicate<String> keepCube)
    {
        JsonObject json = read(resourcePath);

        MeshDefinition mesh = new MeshDefinition();
        // Shared across the whole recursive walk; a later bone with the same name overwrites an
        // earlier bone's look.
        Map<String, String> looks = new HashMap<>();
        // The bones array is required; if it is absent, iterating the null result throws
        // NullPointerException.
        for (JsonElement bone : json.getAsJsonArray("bones"))
            addBone(mesh.m_171576_(), bone.getAsJsonObject(), keepCube, looks);

        JsonArray texture = json.getAsJsonArray("texture_size");
        LayerDefinition layer = LayerDefinition.m_171565_(
                mesh, texture.get(0).getAsInt(), texture.get(1).getAsInt());

        Map<String, AnimationDefinition> animations = new HashMap<>();
        // When animations is absent, iterating an empty object adds no clips and the rig gets an
        // empty map.
        JsonObject clipObject = json.has("animations") ? json.getAsJsonObject("animations") : new JsonObject();
        for (Map.Entry<String, JsonElement> clip : clipObject.entrySet())
            animations.put(clip.getKey(), animation(clip.getValue().getAsJsonObject()));
        // Map.copyOf gives unmodifiable maps, so callers cannot change a loaded rig's clips or
        // looks.
        return new Rig(layer, Map.copyOf(animations), Map.copyOf(looks));
    }

    private static JsonObject read(String resourcePath)
    {
        try
        {
            // Class.getResourceAsStream resolves a path without a leading slash relative to this
            // class's package; try-with-resources closes both streams even if parsing throws.
            try (InputStream stream = RigLoader.class.getResourceAsStream(resourcePath))
            {
                // A missing resource is reported as IllegalStateException, which the IOException
                // catch below does not rewrap.
                if (stream == null) throw new IllegalStateException("Missing rig " + resourcePath);
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
                {
                    // Throws IllegalStateException when the top-level value is not an object;
                    // Gson's own syntax errors are unchecked and also pass through uncaught.
                    return JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
        }
        catch (IOException exception)
        {
            throw new IllegalStateException("Unreadable rig " + resourcePath, exception);
        }
    }

    /**
     * Cubes rejected by keepCube are skipped but the bone is still created, so filtering drops
     * geometry, never a bone or its children. Each bone needs name, cubes, pivot, rotation and
     * children fields.
     */
    private static void addBone(PartDefinition parent, JsonObject bone,
                                Predicate<String> keepCube,
                                Map<String, String> looks)
    {
        String name = bone.get("name").getAsString();
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        for (JsonElement element : bone.getAsJsonArray("cubes"))
        {
            JsonObject cube = element.getAsJsonObject();
            // Unnamed cubes are tested under the bone's name, so rejecting that name drops all of
            // them while named cubes are judged one by one.
            String cubeName = cube.has("name") ? cube.get("name").getAsString() : name;
            if (!keepCube.test(cubeName)) continue;
            // uv needs two numbers, origin and size three each; uv is cast to int, so 12.7 becomes
            // 12.
            float[] uv = floats(cube.getAsJsonArray("uv"));
            float[] origin = floats(cube.getAsJsonArray("origin"));
            float[] size = floats(cube.getAsJsonArray("size"));
            float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
            boolean mirror = cube.has("mirror") && cube.get("mirror").getAsBoolean();
            // Texture offset and mirror flag are set before every cube, so each cube uses its own
            // values rather than the previous cube's.
            cubes.m_171514_((int) uv[0], (int) uv[1]).m_171555_(mirror)
                    .m_171488_(origin[0], origin[1], origin[2], size[0], size[1], size[2],
                            new CubeDeformation(inflate));
        }

        float[] pivot = floats(bone.getAsJsonArray("pivot"));
        float[] rotation = floats(bone.getAsJsonArray("rotation"));
        // A rotation of 90 becomes 90 × 0.0174533 ≈ 1.5708; pivot values are passed through
        // unconverted.
        final float deg = (float) (Math.PI / 180);
        PartDefinition part = parent.m_171599_(name, cubes, PartPose.m_171423_(
                pivot[0], pivot[1], pivot[2], rotation[0] * deg, rotation[1] * deg, rotation[2] * deg));

        // The bone's "look" value is stored as-is; it is not validated here.
        if (bone.has("look")) looks.put(name, bone.get("look").getAsString());

        // children is required even on leaf bones; an empty array ends the recursion.
        for (JsonElement child : bone.getAsJsonArray("children"))
            addBone(part, child.getAsJsonObject(), keepCube, looks);
    }

    /**
     * Each clip needs length, loop and bones fields; bones maps a bone name to channel names, and
     * each channel holds keyframes written as [time, [x, y, z], interpolation].
     */
    private static AnimationDefinition animation(JsonObject clip)
    {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(clip.get("length").getAsFloat());
        if (clip.get("loop").getAsBoolean()) builder.m_232274_();

        for (Map.Entry<String, JsonElement> boneEntry : clip.getAsJsonObject("bones").entrySet())
        {
            for (Map.Entry<String, JsonElement> channelEntry : boneEntry.getValue().getAsJsonObject().entrySet())
            {
                // Any channel other than rotation, position or scale aborts the whole load.
                AnimationChannel.Target target = switch (channelEntry.getKey())
                {
                    case "rotation" -> AnimationChannel.Targets.f_232251_;
                    case "position" -> AnimationChannel.Targets.f_232250_;
                    case "scale" -> AnimationChannel.Targets.f_232252_;
                    default -> throw new IllegalStateException("Unknown channel " + channelEntry.getKey());
                };
                List<Keyframe> keys = new ArrayList<>();
                for (JsonElement keyElement : channelEntry.getValue().getAsJsonArray())
                {
                    JsonArray key = keyElement.getAsJsonArray();
                    float[] value = floats(key.get(1).getAsJsonArray());
                    // The default branch only ever sees scale, because unknown channel names
                    // already threw above.
                    Vector3f vector = switch (channelEntry.getKey())
                    {
                        case "rotation" -> KeyframeAnimations.m_253186_(value[0], value[1], value[2]);
                        case "position" -> KeyframeAnimations.m_253126_(value[0], value[1], value[2]);
                        default -> KeyframeAnimations.m_253004_(value[0], value[1], value[2]);
                    };
                    // Any string other than linear, including a misspelling, selects the other
                    // interpolation.
                    AnimationChannel.Interpolation interpolation = "linear".equals(key.get(2).getAsString())
                            ? AnimationChannel.Interpolations.f_232229_
                            : AnimationChannel.Interpolations.f_232230_;
                    keys.add(new Keyframe(key.get(0).getAsFloat(), vector, interpolation));
                }
                builder.m_232279_(boneEntry.getKey(), new AnimationChannel(target, keys.toArray(Keyframe[]::new)));
            }
        }
        return builder.m_232282_();
    }

    /**
     * An empty array yields an empty result; callers index fixed positions, so a short array
     * throws ArrayIndexOutOfBoundsException there.
     */
    private static float[] floats(JsonArray array)
    {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }
}
