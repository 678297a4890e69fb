// Stand-in for Minecraft's EntityType: just what this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {

    /**
     * Only these types exist in this stub, with Minecraft's sizes and categories. None of them
     * sets a tracking range or update interval, so all keep the Builder defaults of 5 and 3,
     * whereas Minecraft gives several types their own values, the player among them.
     */
    public static final EntityType<StandInCreature> f_217014_ = vanilla("allay", Builder.of(StandInCreature::new, MobCategory.CREATURE).m_20699_(0.35F, 0.6F));
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Arrow> f_20548_ = vanilla("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<StandInCreature> f_20549_ = vanilla("bat", Builder.of(StandInCreature::new, MobCategory.AMBIENT).m_20699_(0.5F, 0.9F));
    public static final EntityType<Bee> f_20550_ = vanilla("bee", Builder.of(Bee::new, MobCategory.CREATURE).m_20699_(0.7F, 0.6F));
    /**
     * Blaze, ghast, magma cube, phantom and vex each create a plain Monster here, and allay, bat
     * and parrot a StandInCreature, whereas Minecraft builds each of them from its own class.
     */
    public static final EntityType<Monster> f_20551_ = vanilla("blaze", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).m_20719_().m_20699_(0.6F, 1.8F));
    public static final EntityType<Creeper> f_20558_ = vanilla("creeper", Builder.of(Creeper::new, MobCategory.MONSTER).m_20699_(0.6F, 1.7F));
    public static final EntityType<ElderGuardian> f_20563_ = vanilla("elder_guardian", Builder.of(ElderGuardian::new, MobCategory.MONSTER).m_20699_(1.9975F, 1.9975F));
    public static final EntityType<EnderDragon> f_20565_ = vanilla("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).m_20719_().m_20699_(16.0F, 8.0F));
    public static final EntityType<Monster> f_20453_ = vanilla("ghast", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).m_20719_().m_20699_(4.0F, 4.0F));
    public static final EntityType<ExperienceOrb> f_20570_ = vanilla("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Horse> f_20457_ = vanilla("horse", Builder.of(Horse::new, MobCategory.CREATURE).m_20699_(1.3964844F, 1.6F));
    public static final EntityType<Husk> f_20458_ = vanilla("husk", Builder.of(Husk::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).m_20716_().m_20699_(0.0F, 0.0F));
    public static final EntityType<Monster> f_20468_ = vanilla("magma_cube", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).m_20719_().m_20699_(2.04F, 2.04F));
    public static final EntityType<StandInCreature> f_20508_ = vanilla("parrot", Builder.of(StandInCreature::new, MobCategory.CREATURE).m_20699_(0.5F, 0.9F));
    public static final EntityType<Monster> f_20509_ = vanilla("phantom", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).m_20699_(0.9F, 0.5F));
    public static final EntityType<Piglin> f_20511_ = vanilla("piglin", Builder.of(Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<PiglinBrute> f_20512_ = vanilla("piglin_brute", Builder.of(PiglinBrute::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Player> f_20532_ = vanilla("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20716_().m_20699_(0.6F, 1.8F));
    public static final EntityType<ThrownTrident> f_20503_ = vanilla("trident", Builder.<ThrownTrident>of(ThrownTrident::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final EntityType<Silverfish> f_20523_ = vanilla("silverfish", Builder.of(Silverfish::new, MobCategory.MONSTER).m_20699_(0.4F, 0.3F));
    public static final EntityType<Skeleton> f_20524_ = vanilla("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Stray> f_20481_ = vanilla("stray", Builder.of(Stray::new, MobCategory.MONSTER).m_20699_(0.6F, 1.99F));
    public static final EntityType<Monster> f_20491_ = vanilla("vex", Builder.<Monster>of(Monster::new, MobCategory.MONSTER).m_20719_().m_20699_(0.4F, 0.8F));
    public static final EntityType<Vindicator> f_20493_ = vanilla("vindicator", Builder.of(Vindicator::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    /**
     * Not marked fire-immune here, unlike Minecraft's warden, which is.
     */
    public static final EntityType<Warden> f_217015_ = vanilla("warden", Builder.of(Warden::new, MobCategory.MONSTER).m_20699_(0.9F, 2.9F));
    public static final EntityType<WitherBoss> f_20496_ = vanilla("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).m_20719_().m_20699_(0.9F, 3.5F));
    public static final EntityType<WitherSkeleton> f_20497_ = vanilla("wither_skeleton", Builder.of(WitherSkeleton::new, MobCategory.MONSTER).m_20719_().m_20699_(0.7F, 2.4F));
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));

    /** A plain creature standing in for the vanilla ones the mod only names by type (allay, bat, parrot). */
    public static class StandInCreature extends PathfinderMob {
        public StandInCreature(EntityType<? extends StandInCreature> type, Level level) { super(type, level); }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    @Nullable private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      int clientTrackingRange, int updateInterval, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        BuiltInRegistries.registry(Registries.f_256939_).register(ResourceKey.m_135785_(Registries.f_256939_, new ResourceLocation(name)), type);
        return type;
    }

    /** The type's id in the registry, minecraft's own types and the mod's alike. */
    @Nullable
    public ResourceLocation standInId() {
        return ForgeRegistries.ENTITY_TYPES.getKey(this);
    }

    @Nullable
    public static EntityType<?> standInById(ResourceLocation id) {
        return BuiltInRegistries.registry(Registries.f_256939_).m_7745_(id);
    }

    @Nullable
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    public AABB m_20585_(double x, double y, double z) {
        float half = m_20678_() / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + m_20679_(), z + half);
    }

    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public float m_20678_() { return dimensions.f_20377_; }
    public float m_20679_() { return dimensions.f_20378_; }
    public boolean m_20672_() { return fireImmune; }
    public boolean m_20654_() { return serialize; }
    public int m_20681_() { return clientTrackingRange; }
    public int m_20682_() { return updateInterval; }

    public String m_20675_() {
        if (descriptionId == null) descriptionId = Util.m_137492_("entity", standInId());
        return descriptionId;
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new HashMap<>();

    /** Entity-type tags from data/<ns>/tags/entity_types/ on the classpath; a tag with no file is empty. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation id = standInId();
        if (id == null) return false;
        synchronized (TAGS) {
            if (TAGS.isEmpty()) {
                TAGS.put(new ResourceLocation("stand_in", "loaded"), Set.of());
                // Tags are read once from classpath JSON rather than bound from loaded data packs
                // as in Minecraft. Each entry is taken as a plain id, so a '#' reference to
                // another tag is not expanded. The replace flag is never read, so files for the
                // same tag are merged.
                DamageSources.standInScanData("/tags/entity_types/", (path, json) -> {
                    String[] parts = path.split("/", 2);
                    String name = parts[1].substring("tags/entity_types/".length(), parts[1].length() - 5);
                    Set<ResourceLocation> values = TAGS.computeIfAbsent(new ResourceLocation(parts[0], name), k -> new HashSet<>());
                    json.getAsJsonObject().getAsJsonArray("values").forEach(e -> values.add(new ResourceLocation(
                            e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString())));
                });
            }
            for (Map.Entry<ResourceLocation, Set<ResourceLocation>> e : TAGS.entrySet()) {
                if (TagKey.m_203882_(Registries.f_256939_, e.getKey()).equals(tag)) return e.getValue().contains(id);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        ResourceLocation id = standInId();
        return "EntityType[" + (id != null ? id : "?") + "]";
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        private static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return m_20704_(factory, category);
        }

        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20716_() {
            this.serialize = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            // The id is ignored, whereas Minecraft's build uses it to fetch the data-fixer type
            // for entities that are saved.
            return new EntityType<>(factory, category, serialize, fireImmune, clientTrackingRange, updateInterval, dimensions);
        }
    }
}
