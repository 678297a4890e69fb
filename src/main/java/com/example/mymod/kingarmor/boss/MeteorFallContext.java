/*
 * The contract a meteor-fall ability uses to reach the fight it runs in: identity, server level,
 * an anchor centre with a limit, harm checks, target lookup, clearing of player-placed blocks, a
 * reserve and release pair, warnings and mount tagging. Seven methods must be implemented. The
 * defaults are no lone royal, no targets, reserve that always succeeds, release and warn that do
 * nothing, and magic damage from RoyalDamage.
 */
package com.example.mymod.kingarmor.boss;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.Vec3;

public interface MeteorFallContext {
    UUID id();

    ServerLevel level();

    Vec3 anchorCenter();

    double anchorLimit();

    default boolean loneRoyal() {
        return false;
    }

    boolean canHarm(LivingEntity attacker, LivingEntity target);

    default List<LivingEntity> validTargets(Vec3 around, double radius) {
        return List.of();
    }

    void destroyPlayerPlacedBlocks(Vec3 center, double horizontalRadius, double verticalRadius);

    /**
     * The default records nothing and never refuses, which matches the no-op release below.
     */
    default boolean reserve(LivingEntity actor, int ticks) {
        return true;
    }

    default void release(UUID actorId) {
    }

    default void warn(int level) {
    }

    default DamageSource magicSource(LivingEntity actor) {
        return RoyalDamage.magicSource(actor);
    }

    void tagMount(Horse horse);
}
