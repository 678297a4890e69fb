// Stand-in for Minecraft's DamageSources: just what this mod calls.
package net.minecraft.world.damagesource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.m_246971_(key)); }

    public DamageSource m_269298_(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(damageTypes.m_246971_(key), entity);
    }

    /**
     * Each call builds a new DamageSource; Minecraft returns one instance built up front for each
     * fixed-type source like these.
     */
    public DamageSource m_269387_() { return m_269079_(DamageTypes.f_268631_); }
    public DamageSource m_269549_() { return m_269079_(DamageTypes.f_268468_); }
    public DamageSource m_269318_() { return m_269079_(DamageTypes.f_268546_); }
    public DamageSource m_268989_() { return m_269079_(DamageTypes.f_268671_); }
    public DamageSource m_269341_() { return m_269079_(DamageTypes.f_268724_); }
    public DamageSource m_269264_() { return m_269079_(DamageTypes.GENERIC); }
    public DamageSource m_287172_() { return m_269079_(DamageTypes.f_286979_); }
    public DamageSource m_269425_() { return m_269079_(DamageTypes.f_268515_); }
    public DamageSource m_269251_() { return m_269079_(DamageTypes.WITHER); }
    public DamageSource m_269064_() { return m_269079_(DamageTypes.STARVE); }
    public DamageSource m_269548_() { return m_269079_(DamageTypes.f_268450_); }
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return m_269298_(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268464_, player); }
    public DamageSource m_269418_(AbstractArrow arrow, @Nullable Entity owner) { return m_269298_(DamageTypes.ARROW, arrow, owner); }
    public DamageSource m_269525_(Entity trident, @Nullable Entity owner) { return m_269298_(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource m_269390_(Entity thrown, @Nullable Entity owner) { return m_269298_(DamageTypes.THROWN, thrown, owner); }

    public DamageSource m_269093_(@Nullable Entity direct, @Nullable Entity causing) {
        return m_269298_(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    // ---- The host's data: damage types and damage-type tags, built in for minecraft and read from data/ on the classpath.

    private static Map<ResourceLocation, DamageType> types;
    private static Map<ResourceLocation, List<String>> tagFiles;
    private static final Map<ResourceLocation, Set<ResourceLocation>> resolvedTags = new HashMap<>();

    private static final Object[][] VANILLA_TYPES = {
            {"in_fire", "inFire", 0.1F}, {"lightning_bolt", "lightningBolt", 0.1F}, {"on_fire", "onFire", 0.0F},
            {"lava", "lava", 0.1F}, {"in_wall", "inWall", 0.0F}, {"drown", "drown", 0.0F}, {"starve", "starve", 0.0F},
            {"fall", "fall", 0.0F}, {"fell_out_of_world", "outOfWorld", 0.0F}, {"generic", "generic", 0.0F},
            {"generic_kill", "genericKill", 0.0F}, {"magic", "magic", 0.0F}, {"indirect_magic", "indirectMagic", 0.0F},
            {"wither", "wither", 0.0F}, {"mob_attack", "mob", 0.1F}, {"player_attack", "player", 0.1F},
            {"arrow", "arrow", 0.1F}, {"trident", "trident", 0.1F}, {"thrown", "thrown", 0.1F},
            {"mob_projectile", "mob", 0.1F}, {"fireball", "fireball", 0.1F}, {"explosion", "explosion", 0.1F},
            {"player_explosion", "explosion.player", 0.1F}, {"sonic_boom", "sonic_boom", 0.0F}};

    private static final String[][] VANILLA_TAGS = {
            {"is_projectile", "arrow", "trident", "mob_projectile", "fireball", "thrown"},
            {"is_fire", "in_fire", "on_fire", "lava", "fireball"},
            {"is_fall", "fall"},
            {"is_explosion", "explosion", "player_explosion"},
            {"is_lightning", "lightning_bolt"},
            {"is_drowning", "drown"},
            {"bypasses_invulnerability", "fell_out_of_world", "generic_kill"},
            {"bypasses_resistance", "fell_out_of_world", "generic_kill"},
            {"bypasses_effects", "starve"},
            {"bypasses_enchantments", "sonic_boom"},
            {"bypasses_armor", "on_fire", "in_wall", "drown", "generic", "wither", "starve", "fall", "magic",
                    "indirect_magic", "fell_out_of_world", "generic_kill", "sonic_boom"},
            {"no_knockback", "explosion", "player_explosion", "in_fire", "lightning_bolt", "on_fire", "lava", "in_wall",
                    "drown", "starve", "fall", "fell_out_of_world", "generic", "magic", "wither", "generic_kill"},
            {"witch_resistant_to", "magic", "indirect_magic", "sonic_boom", "thorns"}};

    /** Every damage type the host knows: minecraft's own plus data/<ns>/damage_type/*.json on the classpath. */
    public static synchronized Map<ResourceLocation, DamageType> standInTypes() {
        if (types == null) load();
        return types;
    }

    @Nullable
    public static ResourceKey<DamageType> standInKey(Holder<DamageType> holder) {
        var key = holder.m_203543_();
        if (key.isPresent()) return key.get();
        DamageType value = holder.m_203334_();
        for (Map.Entry<ResourceLocation, DamageType> e : standInTypes().entrySet()) {
            if (e.getValue() == value) return ResourceKey.m_135785_(Registries.f_268580_, e.getKey());
        }
        return null;
    }

    public static boolean standInIsIn(Holder<DamageType> holder, TagKey<DamageType> tag) {
        ResourceKey<DamageType> key = standInKey(holder);
        if (key == null) return false;
        for (Map.Entry<ResourceLocation, List<String>> e : tagFiles().entrySet()) {
            if (TagKey.m_203882_(Registries.f_268580_, e.getKey()).equals(tag)) {
                return resolve(e.getKey(), new HashSet<>()).contains(key.m_135782_());
            }
        }
        return false;
    }

    private static synchronized Map<ResourceLocation, List<String>> tagFiles() {
        if (tagFiles == null) load();
        return tagFiles;
    }

    private static synchronized Set<ResourceLocation> resolve(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> done = resolvedTags.get(tag);
        if (done != null) return done;
        Set<ResourceLocation> out = new HashSet<>();
        if (seen.add(tag)) {
            for (String entry : tagFiles.getOrDefault(tag, List.of())) {
                if (entry.startsWith("#")) out.addAll(resolve(new ResourceLocation(entry.substring(1)), seen));
                else out.add(new ResourceLocation(entry));
            }
        }
        resolvedTags.put(tag, out);
        return out;
    }

    private static void load() {
        Map<ResourceLocation, DamageType> t = new LinkedHashMap<>();
        Map<ResourceLocation, List<String>> tags = new LinkedHashMap<>();
        for (Object[] v : VANILLA_TYPES) t.put(new ResourceLocation((String) v[0]), new DamageType((String) v[1], (Float) v[2]));
        for (String[] v : VANILLA_TAGS) {
            List<String> values = new java.util.ArrayList<>();
            for (int i = 1; i < v.length; i++) values.add("minecraft:" + v[i]);
            tags.put(new ResourceLocation(v[0]), values);
        }
        standInScanData("/damage_type/", (path, json) -> {
            // path: <ns>/damage_type/<name>.json or <ns>/tags/damage_type/<name>.json
            String[] parts = path.split("/", 2);
            if (parts.length < 2 || !parts[1].endsWith(".json")) return;
            String ns = parts[0];
            String rest = parts[1].substring(0, parts[1].length() - 5);
            JsonObject obj = json.getAsJsonObject();
            if (rest.startsWith("damage_type/")) {
                // Only message_id and exhaustion are read, with a missing exhaustion giving 0;
                // Minecraft's codec requires exhaustion and scaling too and also reads effects and
                // the death message type.
                t.put(new ResourceLocation(ns, rest.substring(12)), new DamageType(obj.get("message_id").getAsString(),
                        obj.has("exhaustion") ? obj.get("exhaustion").getAsFloat() : 0.0F));
            } else if (rest.startsWith("tags/damage_type/")) {
                ResourceLocation id = new ResourceLocation(ns, rest.substring(17));
                // Replace drops what was gathered so far, and that follows the classpath order of
                // the data folders rather than Minecraft's data pack order.
                List<String> values = obj.has("replace") && obj.get("replace").getAsBoolean()
                        ? new java.util.ArrayList<>() : tags.computeIfAbsent(id, k -> new java.util.ArrayList<>());
                for (JsonElement e : obj.getAsJsonArray("values")) {
                    // The required flag of an object entry is ignored and unknown ids or missing
                    // referenced tags give nothing; in Minecraft a missing required entry stops
                    // that tag from loading.
                    values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                }
                tags.put(id, values);
            }
        });
        types = t;
        tagFiles = tags;
    }

    /** Calls back with each JSON file under data/ on the classpath whose path has the given part (path relative to data/). */
    public static void standInScanData(String part, BiConsumer<String, JsonElement> sink) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DamageSources.class.getClassLoader();
        Set<String> seen = new HashSet<>();
        try {
            for (URL url : java.util.Collections.list(loader.getResources("data"))) {
                if (!seen.add(url.toString())) continue;
                if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                            if (!(rel.endsWith(".json") && rel.contains(part))) continue;
                            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                                sink.accept(rel, JsonParser.parseReader(r));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    String jar = url.getPath().substring(5, url.getPath().indexOf('!'));
                    try (ZipFile zip = new ZipFile(new File(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8)))) {
                        for (ZipEntry z : java.util.Collections.list(zip.entries())) {
                            if (!z.getName().startsWith("data/") || !(z.getName().endsWith(".json") && z.getName().contains(part))) continue;
                            try (InputStream in = zip.getInputStream(z)) {
                                sink.accept(z.getName().substring(5), JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            // One unreadable or malformed file ends the whole scan here, while Minecraft logs and
            // skips just that file.
            System.err.println("[stand-in] reading damage type data: " + e);
        }
    }

    // Official names, as victory/VictoryCombatHandler calls them.
    public DamageSource magic() { return m_269425_(); }
    public DamageSource playerAttack(Player player) { return m_269075_(player); }
}
