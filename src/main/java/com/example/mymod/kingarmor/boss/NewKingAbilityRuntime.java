/*
 * Static fan-out for a New King encounter's abilities, holding no state of its own.
 * cancelEncounter forwards one encounter id to six ability handlers. cleanupArenaMounts cancels
 * meteor and cavalry effects in an area and removes horses recognised as temporary mounts. The two
 * predicates combine the active states of several abilities.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;

final class NewKingAbilityRuntime {
    private NewKingAbilityRuntime() {
    }

    static void cancelEncounter(UUID encounterId) {
        DungeonMeteorFallAbility.cancelEncounter(encounterId);
        NewKingChampionAbilityRuntime.cancelEncounter(encounterId);
        NewKingWarStompAbility.cancelEncounter(encounterId);
        BlazingSunLeapHandler.cancelEncounter(encounterId);
        IronCavalryHandler.cancelEncounter(encounterId);
        LoneKingAbilityDirector.cancel(encounterId);
    }

    static void cleanupArenaMounts(ServerLevel level, AABB area) {
        MeteorFallHandler.cancelInArea(level, area);
        PlayerMeteorFallHandler.cancelInArea(level, area);
        IronCavalryHandler.cancelInArea(level, area);
        // Each matching horse that returns a non-null m_6688_ has m_8127_ called on it first, and
        // then the horse gets m_146870_.
        for (Horse horse : level.m_6443_(Horse.class, area, NewKingAbilityRuntime::isTemporaryMeteorMount)) {
            if (horse.m_6688_() != null) {
                horse.m_6688_().m_8127_();
            }
            horse.m_146870_();
        }
    }

    /**
     * Three mount booleans qualify on their own, and the encounter key counts when it is merely
     * present through the same presence check the legion entity uses before reading a UUID.
     * Because && binds tighter than ||, NoDrops and IsKingGuard qualify only together.
     */
    private static boolean isTemporaryMeteorMount(Horse horse) {
        CompoundTag data = horse.getPersistentData();
        return data.m_128471_("fantasyweapons:meteor_fall_mount")
                || data.m_128471_("fantasyweapons:player_meteor_fall_mount")
                || data.m_128471_("fantasyweapons:iron_cavalry_mount")
                || data.m_128403_("fantasyweapons:new_king_encounter")
                || data.m_128471_("NoDrops") && data.m_128471_("IsKingGuard");
    }

    /**
     * Any of four ability states is enough for any entity, while war stomp and poise are consulted
     * only when the entity is a NewKingBossEntity.
     */
    static boolean hasSuperArmor(LivingEntity entity) {
        return DungeonMeteorFallAbility.isActive(entity)
                || NewKingChampionAbilityRuntime.hasSuperArmor(entity)
                || BlazingSunLeapHandler.isActive(entity)
                || IronCavalryHandler.isActive(entity)
                || entity instanceof NewKingBossEntity boss
                && (NewKingWarStompAbility.isActive(boss)
                || LoneKingAbilityDirector.hasPoise(boss));
    }

    /**
     * Narrower than hasSuperArmor: only an active dungeon meteor fall grants it.
     */
    static boolean hasMeteorProtection(LivingEntity entity) {
        return DungeonMeteorFallAbility.isActive(entity);
    }
}
