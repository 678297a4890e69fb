// Stand-in for Forge's registry tag manager: the host's own tag reading behind IForgeRegistry.tags().
package net.minecraftforge.registries;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Tags read as the game reads them, from data/&lt;ns&gt;/tags/&lt;dir&gt;/&lt;path&gt;.json on the classpath (all files of one
 * name merge unless one says "replace"); "#ns:tag" entries pull in other tags; ids not registered are left out.
 */
class TagManager<V> implements ITagManager<V> {
    private final ForgeRegistry<V> registry;
    private final Map<TagKey<V>, Tag> cache = new ConcurrentHashMap<>();

    TagManager(ForgeRegistry<V> registry) {
        this.registry = registry;
    }

    void invalidate() {
        cache.clear();
    }

    private String dir() {
        String path = registry.getRegistryName().m_135815_();
        return switch (path) {
            case "item", "block", "entity_type", "fluid", "game_event" -> path + "s";
            default -> path;
        };
    }

    @Override
    public ITag<V> getTag(TagKey<V> name) {
        return cache.computeIfAbsent(name, k -> new Tag(k, resolve(k.f_203868_(), new HashSet<>())));
    }

    @Override
    public boolean isKnownTagName(TagKey<V> name) {
        // True when any file for the tag is on the classpath, even one naming no registered id;
        // Forge asks the tags loaded from data packs.
        return !files(name.f_203868_()).isEmpty();
    }

    @Override
    public Iterator<ITag<V>> iterator() {
        // Covers only tags already asked for since the last registration; Forge iterates every
        // loaded tag.
        return new ArrayList<ITag<V>>(cache.values()).iterator();
    }

    private List<URL> files(ResourceLocation id) {
        String res = "data/" + id.m_135827_() + "/tags/" + dir() + "/" + id.m_135815_() + ".json";
        try {
            Enumeration<URL> urls = TagManager.class.getClassLoader().getResources(res);
            return Collections.list(urls);
        } catch (IOException e) {
            return List.of();
        }
    }

    private Set<V> resolve(ResourceLocation id, Set<ResourceLocation> visiting) {
        Set<V> out = new LinkedHashSet<>();
        if (!visiting.add(id)) {
            return out;
        }
        for (URL url : files(id)) {
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                continue;
            }
            if (json.has("replace") && json.get("replace").getAsBoolean()) {
                out.clear();
            }
            for (JsonElement entry : json.getAsJsonArray("values")) {
                // An object entry's "required" flag is ignored, so a missing id is dropped where
                // the game would fail the whole tag.
                String ref = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                if (ref.startsWith("#")) {
                    out.addAll(resolve(new ResourceLocation(ref.substring(1)), visiting));
                } else {
                    ResourceLocation valueId = new ResourceLocation(ref);
                    if (registry.containsKey(valueId)) {
                        out.add(registry.getValue(valueId));
                    }
                }
            }
        }
        return out;
    }

    private final class Tag implements ITag<V> {
        private final TagKey<V> key;
        private final Set<V> values;

        Tag(TagKey<V> key, Set<V> values) {
            this.key = key;
            this.values = values;
        }

        @Override
        public TagKey<V> getKey() {
            return key;
        }

        @Override
        public boolean isBound() {
            // Fixed true, even with no file; Forge reports tags unbound until tags load.
            return true;
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public Stream<V> stream() {
            return values.stream();
        }

        @Override
        public boolean contains(V value) {
            return values.contains(value);
        }

        @Override
        public Iterator<V> iterator() {
            return values.iterator();
        }
    }
}
