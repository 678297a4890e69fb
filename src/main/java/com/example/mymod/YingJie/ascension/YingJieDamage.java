package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModDamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Builds Ying Jie damage sources from the owner's level registry; the player is always the causing
 * entity.
 */
public final class YingJieDamage {
    private YingJieDamage() {
    }

    public static DamageSource physical(ServerPlayer owner) {
        return physical(owner, owner);
    }

    /** A spear or projectile may be the direct entity while credit stays with the owner. */
    public static DamageSource physical(ServerPlayer owner, Entity directEntity) {
        // The direct entity comes first and the causing entity second, so the owner always gets
        // the credit.
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_PHYSICAL), directEntity, owner);
    }

    public static DamageSource magic(ServerPlayer owner) {
        // The damage type is looked up in the owner's level registry on every call.
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_MAGIC), owner, owner);
    }

    public static DamageSource trueDamage(ServerPlayer owner) {
        return new DamageSource(owner.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_TRUE), owner, owner);
    }

    /**
     * This matches by damage type key, so any source of these three types counts, whoever built
     * it.
     */
    public static boolean isYingJie(DamageSource source) {
        return source.m_276093_(ModDamageSources.YING_JIE_PHYSICAL)
                || source.m_276093_(ModDamageSources.YING_JIE_MAGIC)
                || source.m_276093_(ModDamageSources.YING_JIE_TRUE);
    }
}
