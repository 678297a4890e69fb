// Stand-in for Minecraft's DimensionType: just what this mod calls (vanilla's three, or a type read from data/<ns>/dimension_type/<path>.json).
package net.minecraft.world.level.dimension;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(boolean f_223549_, boolean hasCeiling, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256);
    public static final DimensionType END = new DimensionType(false, false, 0, 256);

    /** The type a dimension id names: vanilla's, or the one in the mod's data. */
    public static DimensionType byId(ResourceLocation id) {
        JsonObject json = read("data/" + id.m_135827_() + "/dimension_type/" + id.m_135815_() + ".json");
        if (json != null) {
            // Missing fields take defaults here (skylight on, no ceiling, min_y 0, height 256);
            // vanilla's codec rejects a type that lacks them.
            return new DimensionType(!json.has("has_skylight") || json.get("has_skylight").getAsBoolean(),
                    json.has("has_ceiling") && json.get("has_ceiling").getAsBoolean(),
                    json.has("min_y") ? json.get("min_y").getAsInt() : 0,
                    json.has("height") ? json.get("height").getAsInt() : 256);
        }
        return switch (id.toString()) {
            case "minecraft:the_nether" -> NETHER;
            case "minecraft:the_end" -> END;
            default -> OVERWORLD;
        };
    }

    /** The type of a level: its data/<ns>/dimension/<path>.json "type", or vanilla's for the vanilla levels. */
    public static DimensionType forLevel(ResourceLocation dimension) {
        JsonObject json = read("data/" + dimension.m_135827_() + "/dimension/" + dimension.m_135815_() + ".json");
        if (json != null && json.has("type") && json.get("type").isJsonPrimitive()) {
            return byId(new ResourceLocation(json.get("type").getAsString()));
        }
        return byId(dimension);
    }

    /** The single biome of a flat-generated level (its generator's settings.biome), or null. */
    @Nullable
    public static ResourceLocation generatorBiome(ResourceLocation dimension) {
        JsonObject json = read("data/" + dimension.m_135827_() + "/dimension/" + dimension.m_135815_() + ".json");
        if (json == null || !json.has("generator")) {
            return null;
        }
        JsonObject generator = json.getAsJsonObject("generator");
        if (!generator.has("settings") || !generator.get("settings").isJsonObject() || !generator.getAsJsonObject("settings").has("biome")) {
            return null;
        }
        return new ResourceLocation(generator.getAsJsonObject("settings").get("biome").getAsString());
    }

    @Nullable
    private static JsonObject read(String path) {
        try (InputStream in = DimensionType.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Couldn't read " + path, e);
        }
    }
}
