/*
 * Turns one JSON object into immutable tables of scenes, per-actor topics, greetings, small talk,
 * farewells, repeat lines and gifts, plus banter and reactions. get() parses the bundled resource
 * on first use and keeps the result in a static field, while parse() builds a separate instance
 * from given text without caching it. The small helpers make absent keys read as empty lists or
 * null, so only the fields fetched directly with get(...) must exist. Entries naming an actor id
 * that CourtActor.byId cannot resolve are skipped, not rejected.
 */
package com.example.mymod.kingarmor.boss.court;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The ember court's whole dialogue, as data read from a JSON resource.
 */
public final class CourtScript {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PATH = "/data/fantasyweapons/ember_court/script.json";

    /**
     * Stays null until a get() call succeeds; parse() never sets it.
     */
    private static CourtScript loaded;

    public final String first;
    public final Map<String, Scene> scenes;
    public final Map<CourtActor, List<Topic>> topics;
    public final Map<CourtActor, List<Entry>> greetings;
    public final Map<CourtActor, List<Entry>> small;
    public final Map<CourtActor, List<Entry>> farewells;
    public final Map<CourtActor, List<String>> again;
    public final Map<CourtActor, List<Gift>> gifts;
    public final List<Banter> banter;
    public final Map<String, List<Reaction>> reactions;

    private CourtScript(JsonObject root) {
        // A missing "first" key throws a NullPointerException here, which get() logs and rethrows
        // as IllegalStateException.
        this.first = root.get("first").getAsString();

        // A LinkedHashMap keeps scenes in the file's order; the scene's JSON key doubles as its
        // id.
        Map<String, Scene> sc = new LinkedHashMap<>();
        for (var e : root.getAsJsonObject("scenes").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            List<Choice> choices = new ArrayList<>();
            for (JsonElement c : array(o, "choices")) {
                JsonObject co = c.getAsJsonObject();
                // Only "key" is required on a choice; "to" and "do" come back null when absent or
                // JSON null, and "when" becomes an empty list.
                choices.add(new Choice(co.get("key").getAsString(), string(co, "to"),
                        string(co, "do"), strings(co, "when")));
            }
            sc.put(e.getKey(), new Scene(e.getKey(), beats(array(o, "beats")), List.copyOf(choices),
                    strings(o, "effects"), string(o, "then")));
        }
        this.scenes = Collections.unmodifiableMap(sc);

        this.topics = perActor(root.getAsJsonObject("topics"), el -> {
            JsonObject o = el.getAsJsonObject();
            // "once" and "util" are false unless present and true; "again" may be null.
            return new Topic(o.get("id").getAsString(), o.get("key").getAsString(),
                    o.get("scene").getAsString(), strings(o, "when"),
                    o.has("once") && o.get("once").getAsBoolean(),
                    string(o, "again"),
                    o.has("util") && o.get("util").getAsBoolean());
        });
        this.greetings = perActor(root.getAsJsonObject("greetings"), CourtScript::entry);
        this.small = perActor(root.getAsJsonObject("small"), CourtScript::entry);
        this.farewells = perActor(root.getAsJsonObject("farewells"), CourtScript::entry);
        // Repeat lines are bare strings, not objects.
        this.again = perActor(root.getAsJsonObject("again"), el -> el.getAsString());
        this.gifts = perActor(root.getAsJsonObject("gifts"), el -> {
            JsonObject o = el.getAsJsonObject();
            return new Gift(strings(o, "items"), o.get("scene").getAsString());
        });

        List<Banter> bt = new ArrayList<>();
        // Unlike the per-actor sections, "banter" and "reactions" must be present: a missing one
        // yields null and the loop throws.
        for (JsonElement el : root.getAsJsonArray("banter")) {
            JsonObject o = el.getAsJsonObject();
            List<CourtActor> who = new ArrayList<>();
            for (String id : strings(o, "who")) {
                // Unknown actor ids are dropped, so a banter's speaker list may be shorter than in
                // the file, or empty.
                CourtActor.byId(id).ifPresent(who::add);
            }
            bt.add(new Banter(o.get("id").getAsString(), beats(array(o, "lines")),
                    List.copyOf(who), strings(o, "when")));
        }
        this.banter = List.copyOf(bt);

        Map<String, List<Reaction>> rx = new LinkedHashMap<>();
        for (var e : root.getAsJsonObject("reactions").entrySet()) {
            List<Reaction> out = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                // A reaction whose "who" resolves to no actor is left out, but its trigger key is
                // still stored, possibly with an empty list.
                CourtActor.byId(o.get("who").getAsString()).ifPresent(a -> out.add(new Reaction(
                        a, o.get("key").getAsString(), strings(o, "args"), strings(o, "when"))));
            }
            rx.put(e.getKey(), List.copyOf(out));
        }
        this.reactions = Collections.unmodifiableMap(rx);
    }

    /** The script as it ships, read once and kept. */
    public static CourtScript get() {
        if (loaded == null) {
            try (InputStream in = CourtScript.class.getResourceAsStream(PATH)) {
                if (in == null) {
                    throw new IllegalStateException("missing " + PATH);
                }
                // Both a missing resource and a parse error are logged and end as
                // IllegalStateException; loaded stays null, so the next get() tries again.
                loaded = new CourtScript(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                LOGGER.error("The ember court's script could not be read", e);
                throw new IllegalStateException(e);
            }
        }
        return loaded;
    }

    /** Read a script from its text directly. */
    static CourtScript parse(String json) {
        // Errors propagate unwrapped and unlogged here.
        return new CourtScript(JsonParser.parseString(json).getAsJsonObject());
    }

    @Nullable
    public Scene scene(@Nullable String id) {
        // Returns null for both a null id and an unknown one, so a scene's "then" or a choice's
        // "to" can be passed straight in.
        return id == null ? null : scenes.get(id);
    }

    /** The reactions listed for this trigger, in script order; none when it has no entry. */
    public List<Reaction> reactions(String trigger) {
        return reactions.getOrDefault(trigger, List.of());
    }

    private static List<Beat> beats(JsonArray arr) {
        List<Beat> out = new ArrayList<>();
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            // "who" and "key" are required on every beat; the optional "g" gesture name may reach
            // CourtGesture.byName as null.
            out.add(new Beat(o.get("who").getAsString(), o.get("key").getAsString(),
                    strings(o, "args"), CourtGesture.byName(string(o, "g"))));
        }
        return List.copyOf(out);
    }

    private static Entry entry(JsonElement el) {
        JsonObject o = el.getAsJsonObject();
        // "prio" defaults to 0 and "once" to false.
        return new Entry(o.get("scene").getAsString(), strings(o, "when"),
                o.has("once") && o.get("once").getAsBoolean(),
                o.has("prio") ? o.get("prio").getAsInt() : 0);
    }

    /** Read a {@code {actor id → entries}} map, skipping keys that name no known actor. */
    private static <T> Map<CourtActor, List<T>> perActor(@Nullable JsonObject o,
                                                         Function<JsonElement, T> read) {
        // An EnumMap iterates in CourtActor declaration order, not in the order the file lists the
        // actors.
        Map<CourtActor, List<T>> out = new EnumMap<>(CourtActor.class);
        // A section missing from the file gives an empty map rather than an error.
        if (o == null) {
            return out;
        }
        for (var e : o.entrySet()) {
            CourtActor actor = CourtActor.byId(e.getKey()).orElse(null);
            if (actor == null) {
                continue;
            }
            List<T> list = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                list.add(read.apply(el));
            }
            out.put(actor, List.copyOf(list));
        }
        return Collections.unmodifiableMap(out);
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    @Nullable
    private static String string(JsonObject o, String key) {
        // A JSON null is treated the same as an absent key.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement el : array(o, key)) {
            out.add(el.getAsString());
        }
        // The copy is immutable, so callers cannot alter the parsed lists.
        return List.copyOf(out);
    }

    /**
     * One spoken line. {@code who} is an actor id, or starts with {@code act} for narration; in
     * {@code act_<actor>} the actor id follows the prefix.
     */
    public record Beat(String who, String key, List<String> args, CourtGesture gesture) {
        /**
         * Any id beginning with those three letters counts as narration.
         */
        public boolean isAct() {
            return who.startsWith("act");
        }

        @Nullable
        public CourtActor actor() {
            // For "act_abc" this strips four characters to get "abc"; Math.min stops a who of
            // exactly "act" from indexing past its end.
            String id = isAct() ? who.substring(Math.min(who.length(), 4)) : who;
            // Yields null when the id names no known actor, for narration as well as spoken lines.
            return CourtActor.byId(id).orElse(null);
        }
    }

    public record Choice(String key, @Nullable String to, @Nullable String action,
                         List<String> when) {}

    public record Scene(String id, List<Beat> beats, List<Choice> choices,
                        List<String> effects, @Nullable String then) {}

    public record Topic(String id, String key, String scene, List<String> when,
                        boolean once, @Nullable String again, boolean util) {}

    public record Entry(String scene, List<String> when, boolean once, int prio) {}

    public record Banter(String id, List<Beat> lines, List<CourtActor> who, List<String> when) {}

    public record Reaction(CourtActor who, String key, List<String> args, List<String> when) {}

    public record Gift(List<String> items, String scene) {}
}
