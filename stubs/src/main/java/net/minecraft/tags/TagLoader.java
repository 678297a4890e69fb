// Stand-in for Minecraft's TagLoader: reads tag files from the classpath under data/<ns>/tags/<registry dir>/<path>.json.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves tag contents straight from classpath JSON and caches each result for the life of the
 * process, with none of the game's datapack reloading.
 */
public class TagLoader {
    private static final Map<TagKey<?>, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();

    /** The ids the tag holds (nested #tags resolved); empty when no file defines it, as in the game. */
    public static Set<ResourceLocation> entries(TagKey<?> tag) {
        Set<ResourceLocation> cached = CACHE.get(tag);
        if (cached != null) return cached;
        Set<ResourceLocation> result = new LinkedHashSet<>();
        load(tag, result, new LinkedHashSet<>());
        result = Collections.unmodifiableSet(result);
        CACHE.put(tag, result);
        return result;
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) { return id != null && entries(tag).contains(id); }

    private static String directory(TagKey<?> tag) {
        String registry = tag.registry().m_135782_().m_135815_();
        return switch (registry) {
            case "block", "item", "fluid", "entity_type", "game_event" -> registry + "s";
            default -> registry;
        };
    }

    private static void load(TagKey<?> tag, Set<ResourceLocation> out, Set<ResourceLocation> visiting) {
        if (!visiting.add(tag.location())) return;
        String path = "data/" + tag.location().m_135827_() + "/tags/" + directory(tag) + "/" + tag.location().m_135815_() + ".json";
        try {
            Enumeration<java.net.URL> files = TagLoader.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        // An object entry's required flag is ignored, so optional ids the game
                        // would drop when absent are kept.
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) load(new TagKey<>(tag.registry(), new ResourceLocation(id.substring(1))), out, visiting);
                        else out.add(new ResourceLocation(id));
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Couldn't read tag " + tag + " from " + path, e);
        }
    }
}
