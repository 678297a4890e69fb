/*
 * Scans every .json resource under the codex directory, turns each file's path into a default
 * entry id, parses the file's JSON object into a definition and collects the results by entry id.
 * load drives the scan and catches failures per file; parse fills absent fields through text and
 * array, which fall back only when a key is missing, not when it holds the wrong type.
 */
package com.example.mymod.codex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Reads codex entry definitions from assets/&lt;namespace&gt;/codex/&lt;path&gt;.json. The file's path
 * is the entry id unless it names one under "entry". Entries with no file use
 * {@link CodexEntryDefinition#fallback}.
 */
public final class CodexDefinitionLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "codex";

    private CodexDefinitionLoader() {
    }

    /**
     * Keyed by entry id; a file that cannot be read or parsed is logged and skipped.
     */
    public static Map<String, CodexEntryDefinition> load(ResourceManager resources) {
        Map<String, CodexEntryDefinition> definitions = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_(DIRECTORY, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            ResourceLocation location = file.getKey();
            String path = location.m_135815_();
            // For example fantasyweapons:codex/kings_set.json drops the "codex/" prefix and the
            // ".json" suffix, giving fileId fantasyweapons:kings_set.
            String fileId = location.m_135827_() + ":"
                    + path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());
            try (Reader reader = file.getValue().m_215508_()) {
                CodexEntryDefinition definition = parse(fileId, JsonParser.parseReader(reader).getAsJsonObject());
                // The key is the parsed entry id, so two files naming the same entry leave
                // whichever was read later.
                definitions.put(definition.entryId(), definition);
            } catch (IOException | RuntimeException exception) {
                // RuntimeException covers malformed JSON, a root that is no object, a field of the
                // wrong type and an unknown layout name; any of them drops the whole file, not
                // just the bad spread.
                LOGGER.warn("Skipping codex definition {}", location, exception);
            }
        }
        return definitions;
    }

    /**
     * The icon defaults to the entry's own item, the rarity to legendary, and a definition without
     * spreads takes the fallback's single spread.
     */
    private static CodexEntryDefinition parse(String fileId, JsonObject json) {
        String entryId = text(json, "entry", fileId);
        List<CodexEntryDefinition.SpreadDefinition> spreads = new ArrayList<>();
        for (JsonElement element : array(json, "spreads")) {
            JsonObject spread = element.getAsJsonObject();
            // The layout defaults to "text" and is uppercased, so "set_constellation" matches
            // SET_CONSTELLATION.
            spreads.add(new CodexEntryDefinition.SpreadDefinition(
                    CodexEntryDefinition.Layout.valueOf(
                            text(spread, "layout", "text").toUpperCase(Locale.ROOT)),
                    text(spread, "left_title", ""), keys(spread, "left_body"),
                    text(spread, "right_title", ""), keys(spread, "right_body")));
        }
        // Read after the "entry" override, so a file naming another entry takes that entry's id as
        // its icon.
        String iconItemId = text(json, "icon", entryId);
        if (spreads.isEmpty()) {
            // The fallback gets the same entry id, so its lore and mechanics keys come from that
            // entry's path.
            spreads.addAll(CodexEntryDefinition.fallback(entryId, iconItemId).spreads());
        }
        return new CodexEntryDefinition(entryId, iconItemId, text(json, "rarity", "legendary"), spreads);
    }

    private static List<String> keys(JsonObject spread, String name) {
        List<String> keys = new ArrayList<>();
        array(spread, name).forEach(key -> keys.add(key.getAsString()));
        return keys;
    }

    private static String text(JsonObject json, String name, String fallback) {
        // A present field that is not a primitive throws here and is caught by load.
        return json.has(name) ? json.get(name).getAsString() : fallback;
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
    }
}
