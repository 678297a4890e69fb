/*
 * Records which player an entity acts for and applies that player's targeting rules to the
 * entity's attacks. assign stamps the owner UUID, and an optional team id, into persistent data.
 * ownerId reads the owner back with fallbacks, and onlineOwner resolves it to a connected player.
 * The attack listener then cancels hits that CombatTargetingService.canHarm would refuse the
 * owner.
 */
package com.example.mymod.combat;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CombatOwner {
    /**
     * Persistent-data key for the owner UUID; its presence alone marks an entity for the attack
     * check below.
     */
    public static final String OWNER_ID_KEY = "fantasyweapons:combat_owner";

    private CombatOwner() {
    }

    public static void assign(Entity entity, ServerPlayer owner) {
        entity.getPersistentData().m_128362_(OWNER_ID_KEY, owner.m_20148_());
        // The team id is written only when the owner has one; an owner without a team leaves any
        // earlier stored value in place.
        EmberThroneTeamRules.teamId(owner)
                .ifPresent(teamId -> entity.getPersistentData().m_128362_("fantasyweapons:ember_throne_team_id", teamId));
        if (entity instanceof Projectile projectile) {
            projectile.m_5602_(owner);
        }
    }

    /**
     * Lookup order is the explicit tag, then a projectile's owner entity, then an OwnableEntity's
     * stored UUID; a null entity or no match gives empty.
     */
    public static Optional<UUID> ownerId(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        if (entity.getPersistentData().m_128403_(OWNER_ID_KEY)) {
            return Optional.of(entity.getPersistentData().m_128342_(OWNER_ID_KEY));
        }
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return Optional.of(projectile.m_19749_().m_20148_());
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return Optional.of(ownable.m_21805_());
        }
        return Optional.empty();
    }

    public static Optional<ServerPlayer> onlineOwner(Entity entity) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            // If no online player has the UUID, map receives null and yields empty, so offline
            // owners never resolve.
            return ownerId(entity).map(level.m_7654_().m_6846_()::m_11259_);
        }
        return Optional.empty();
    }

    // Cancels attacks by marked entities whose online owner is not allowed to harm the target.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDerivedEntityAttack(LivingAttackEvent event) {
        Entity direct = event.getSource().m_7640_();
        // Only tagged entities are checked here; untagged projectiles or pets pass through even
        // though ownerId could resolve their owner.
        if (direct == null || !direct.getPersistentData().m_128403_(OWNER_ID_KEY)) {
            return;
        }
        onlineOwner(direct).ifPresent(owner -> {
            if (!CombatTargetingService.canHarm(owner, event.getEntity())) {
                event.setCanceled(true);
            }
        });
    }
}
