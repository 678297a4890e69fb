// Stand-in for Minecraft's AdvancementList: just what this mod calls, and the loading of data/<ns>/advancements/**.json.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class AdvancementList {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public Advancement m_139337_(ResourceLocation id) { return advancements.get(id); }
    public Collection<Advancement> m_139344_() { return Collections.unmodifiableCollection(advancements.values()); }

    /** Every advancement file on the classpath under data/<ns>/advancements/, as the server loads them. */
    public static AdvancementList loadStandIn() {
        AdvancementList list = new AdvancementList();
        try {
            Enumeration<URL> roots = AdvancementList.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        list.scan(fs.provider().getPath(uri));
                    }
                } else {
                    list.scan(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't load advancements", e);
        }
        return list;
    }

    private void scan(Path data) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve("advancements");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
                        try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            advancements.put(id, parse(id, JsonParser.parseReader(r).getAsJsonObject()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Conditions stay raw JSON and the parent, display and rewards keys are not read. The game
     * hands conditions to the trigger's deserializer and rejects requirements that name unknown
     * criteria, or criteria left out of every requirement; this stub accepts both.
     */
    private static Advancement parse(ResourceLocation id, JsonObject json) {
        Map<String, Criterion> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> e : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            criteria.put(e.getKey(), new Criterion(new ResourceLocation(c.get("trigger").getAsString()),
                    c.has("conditions") ? c.getAsJsonObject("conditions") : new JsonObject()));
        }
        String[][] requirements;
        if (json.has("requirements")) {
            JsonArray groups = json.getAsJsonArray("requirements");
            requirements = new String[groups.size()][];
            for (int i = 0; i < groups.size(); i++) {
                JsonArray g = groups.get(i).getAsJsonArray();
                requirements[i] = new String[g.size()];
                for (int j = 0; j < g.size(); j++) requirements[i][j] = g.get(j).getAsString();
            }
        } else {
            requirements = criteria.keySet().stream().map(k -> new String[] {k}).toArray(String[][]::new);
        }
        return new Advancement(id, criteria, requirements);
    }
}
