/*
 * Decides whether a living entity counts as a boss. It checks a fixed set of entity classes, then
 * a training rule, then a data-driven entity type tag, so the tag can widen the set without code
 * changes.
 */
package com.example.mymod.combat;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;

public final class BossTargetRules {
    /**
     * Entity type tag in the fantasyweapons namespace; any type listed in it counts as a boss.
     */
    public static final TagKey<EntityType<?>> BOSS_TYPES = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("fantasyweapons", "ying_jie_bosses"));

    private BossTargetRules() {
    }

    /**
     * The class checks come first; the tag lookup on the entity's type runs only when no class or
     * training rule matched.
     */
    public static boolean isBoss(LivingEntity entity) {
        return entity instanceof NewKingBossEntity
                || entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity instanceof Warden
                || entity instanceof ElderGuardian
                || TrainingTargetRules.isBoss(entity)
                || entity.m_6095_().m_204039_(BOSS_TYPES);
    }
}
