// Stand-in for Minecraft's DamageSource: just what this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public boolean m_269014_() { return causingEntity != directEntity; }
    @Nullable public Entity m_7640_() { return directEntity; }
    @Nullable public Entity m_7639_() { return causingEntity; }

    @Nullable
    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public String m_19385_() { return m_269415_().msgId(); }
    public float m_19377_() { return m_269415_().exhaustion(); }
    public DamageType m_269415_() { return type.m_203334_(); }
    public Holder<DamageType> m_269150_() { return type; }

    public boolean m_269533_(TagKey<DamageType> tag) { return DamageSources.standInIsIn(type, tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return key.equals(DamageSources.standInKey(type)); }

    public boolean m_7986_() {
        return causingEntity instanceof Player player && player.m_150110_().f_35937_;
    }

    public Component m_6157_(LivingEntity victim) {
        String key = "death.attack." + m_19385_();
        Entity credit = causingEntity != null ? causingEntity : directEntity;
        // With an entity set this uses the .player key; Minecraft uses the plain key there (or
        // .item for a custom-named held weapon), and .player only when no entity is set but the
        // victim has a kill credit.
        return credit != null
                ? Component.m_237110_(key + ".player", new Object[] {victim.m_5446_(), credit.m_5446_()})
                : Component.m_237110_(key, new Object[] {victim.m_5446_()});
    }


    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
