/*
 * Enforces Ember Throne alliances through high-priority Forge event handlers: allied attacks are
 * cancelled, projectiles pass through allies, mobs drop allied targets and explosions spare their
 * owner's allies. All alliance decisions come from EmberThroneTeamRules.areAllied. Team membership
 * is inherited when an entity joins a server level. Running at HIGHEST priority lets these changes
 * apply before lower-priority listeners see the event.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmberThroneTeamEvents {
    private EmberThroneTeamEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFriendlyAttack(LivingAttackEvent event) {
        // Both entities reported by the damage source are checked, so a hit is cancelled when
        // either the direct entity or the other one is allied with the victim.
        Entity attacker = event.getSource().m_7639_();
        Entity directCause = event.getSource().m_7640_();
        if(attacker != null && EmberThroneTeamRules.areAllied(attacker, event.getEntity())
                || directCause != null && EmberThroneTeamRules.areAllied(directCause, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Tagged expedition arrows are removed as soon as they hit a block, and the entity checks
        // below are skipped for them.
        if(event.getProjectile() instanceof AbstractArrow arrow
                && arrow.getPersistentData().m_128471_("fantasyweapons:expedition_arrow")
                && event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) {
            arrow.m_146870_();
            return;
        }
        if(!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if(EmberThroneTeamRules.areAllied(event.getProjectile(), hit.m_82443_())) {
            // SKIP_ENTITY lets the projectile carry on past the ally instead of stopping or
            // dealing damage.
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        LivingEntity newTarget = event.getNewTarget();
        if(newTarget != null && EmberThroneTeamRules.areAllied(event.getEntity(), newTarget)) {
            // Clearing the new target leaves the mob with no target rather than redirecting it.
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Entity owner = event.getExplosion().m_253049_();
        if(owner == null) return;
        // Allies of the explosion's owner are removed from the affected list; explosions without
        // an owner affect everyone as usual.
        event.getAffectedEntities().removeIf(entity -> EmberThroneTeamRules.areAllied(owner, entity));
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Team inheritance only runs on the server side of a level.
        if(!event.getLevel().m_5776_()) EmberThroneTeamRules.inheritTeam(event.getEntity());
    }
}
