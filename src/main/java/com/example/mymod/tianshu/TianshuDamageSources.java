/*
 * Builds the three Tianshu damage sources from the owner's level registry access, each naming the
 * owner as the causing entity. physical can name a separate direct entity, while magic and true
 * damage use the owner for both.
 */
package com.example.mymod.tianshu;

import com.example.mymod.ModDamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class TianshuDamageSources {
    private TianshuDamageSources() {
    }

    public static DamageSource physical(ServerPlayer owner) {
        return physical(owner, owner);
    }

    /**
     * The damage type is looked up by key on every call, in the registry chosen by
     * Registries.f_268580_.
     */
    public static DamageSource physical(ServerPlayer owner, Entity directEntity) {
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_PHYSICAL), directEntity, owner);
    }

    public static DamageSource magic(ServerPlayer owner) {
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_MAGIC), owner, owner);
    }

    public static DamageSource trueDamage(ServerPlayer owner) {
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.TIANSHU_TRUE), owner, owner);
    }
}
