/*
 * Enforces sanctuary protection through Forge event handlers, most of which ask
 * DoriaSanctuaryRules whether the place or the pair of entities involved is allowed. Hostile
 * natural, chunk-generation and patrol spawns inside a sanctuary are cancelled, and hostiles
 * inside are given weakness and slowness. Attacks, harmful projectile impacts and explosions that
 * the rules deny are cancelled or stripped of the blocks and entities they would reach. A harmful
 * effect applied against the rules is not blocked when added but queued in EFFECT_ROLLBACKS and
 * undone at the end of that server tick, when the target gets back the instance it had before.
 * Server shutdown drops any queue still held for that server.
 */
package com.example.mymod.doria;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryEvents {
	/**
	 * Only these spawn types are cancelled, so other spawn types still place hostiles inside
	 * sanctuaries.
	 */
	private static final EnumSet<MobSpawnType> BLOCKED_HOSTILE_SPAWNS = EnumSet.of(
			MobSpawnType.NATURAL,
			MobSpawnType.CHUNK_GENERATION,
			MobSpawnType.PATROL);
	/**
	 * Keyed by server instance identity. An entry exists only between a denied harmful effect and
	 * the end of that server tick, or until the server stops.
	 */
	private static final Map<MinecraftServer, Map<EffectRollbackKey, EffectRollback>> EFFECT_ROLLBACKS = new IdentityHashMap<>();

	private DoriaSanctuaryEvents() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
		if (!(event.getEntity() instanceof Enemy) || !BLOCKED_HOSTILE_SPAWNS.contains(event.getSpawnType())) {
			return;
		}
		ServerLevel level = event.getLevel().m_6018_();
		if (DoriaSanctuaryRules.sanctuaryAt(level, event.getEntity().m_20182_()).isPresent()) {
			event.setSpawnCancelled(true);
		}
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (!(event.getEntity() instanceof Enemy)
				|| !(event.getEntity().m_9236_() instanceof ServerLevel level)
				|| Math.floorMod(event.getEntity().m_19879_() + event.getEntity().f_19797_, DoriaRules.HOSTILE_EFFECT_REFRESH_TICKS) != 0
				|| DoriaSanctuaryRules.sanctuaryAt(level, event.getEntity().m_20182_()).isEmpty()) {
			return;
		}
		// The trailing flags make the effects ambient with no particles and no icon, and amplifier
		// 1 is level II.
		MobEffectInstance weakness = new MobEffectInstance(
				MobEffects.f_19613_,
				DoriaRules.HOSTILE_EFFECT_DURATION_TICKS,
				DoriaRules.HOSTILE_EFFECT_AMPLIFIER,
				true,
				false,
				false);
		MobEffectInstance slowness = new MobEffectInstance(
				MobEffects.f_19597_,
				DoriaRules.HOSTILE_EFFECT_DURATION_TICKS,
				DoriaRules.HOSTILE_EFFECT_AMPLIFIER,
				true,
				false,
				false);
		event.getEntity().m_7292_(weakness);
		event.getEntity().m_7292_(slowness);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (!(event.getEntity().m_9236_() instanceof ServerLevel)) {
			return;
		}
		if (!DoriaSanctuaryRules.checkAttack(event.getSource(), event.getEntity()).allowed()) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onProjectileImpact(ProjectileImpactEvent event) {
		if (!(event.getProjectile().m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!isPotentiallyHarmfulProjectile(event.getProjectile())) {
			return;
		}
		Entity responsible = DoriaSanctuaryRules.responsibleEntity(event.getProjectile());
		DoriaSanctuaryRules.Decision decision;
		// A direct entity hit is judged on the pair of entities, and any other hit on the position
		// where the projectile landed.
		if (event.getRayTraceResult() instanceof EntityHitResult entityHit) {
			decision = DoriaSanctuaryRules.checkEntities(responsible, event.getProjectile(), entityHit.m_82443_());
		} else {
			decision = DoriaSanctuaryRules.checkPosition(responsible, event.getProjectile(), level, event.getRayTraceResult().m_82450_());
		}
		if (!decision.allowed()) {
			// Besides cancelling the impact, the projectile entity is passed to m_146870_ as well.
			event.setCanceled(true);
			event.getProjectile().m_146870_();
		}
	}

	/**
	 * Ender pearls, experience bottles and eggs are always let through, and a potion counts only
	 * if at least one of its effects is harmful, so a potion with no effects is let through. Every
	 * other projectile is treated as harmful.
	 */
	private static boolean isPotentiallyHarmfulProjectile(Entity projectile) {
		if (projectile instanceof ThrownEnderpearl
				|| projectile instanceof ThrownExperienceBottle
				|| projectile instanceof ThrownEgg) {
			return false;
		}
		if (projectile instanceof ThrownPotion potion) {
			return PotionUtils.m_43547_(potion.m_7846_()).stream()
					.anyMatch(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL);
		}
		return true;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onEffectAdded(MobEffectEvent.Added event) {
		if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
			return;
		}
		MobEffectInstance added = event.getEffectInstance();
		Entity source = event.getEffectSource();
		// Effects with no source entity, and effects that are not harmful, are never rolled back.
		if (source == null || added.m_19544_().m_19483_() != MobEffectCategory.HARMFUL) {
			return;
		}
		Entity responsible = DoriaSanctuaryRules.responsibleEntity(source);
		MobEffect effect = added.m_19544_();
		EffectRollbackKey key = new EffectRollbackKey(event.getEntity().m_20148_(), effect);
		// An allowed application of the same effect to the same target cancels any rollback queued
		// earlier in the tick, so the later, permitted effect is kept.
		if (DoriaSanctuaryRules.checkEntities(responsible, source, event.getEntity()).allowed()) {
			Map<EffectRollbackKey, EffectRollback> pending = EFFECT_ROLLBACKS.get(level.m_7654_());
			if (pending != null) {
				pending.remove(key);
				if (pending.isEmpty()) {
					EFFECT_ROLLBACKS.remove(level.m_7654_());
				}
			}
			return;
		}
		// The old instance is copied so the restored state is not tied to the instance held by the
		// event.
		MobEffectInstance old = event.getOldEffectInstance() == null
				? null
				: new MobEffectInstance(event.getOldEffectInstance());
		Map<EffectRollbackKey, EffectRollback> pending = EFFECT_ROLLBACKS.computeIfAbsent(
				level.m_7654_(), ignored -> new LinkedHashMap<>());
		// If a rollback is already queued for this target and effect, it is kept, so two denied
		// applications in one tick restore the state from before the first of them.
		pending.compute(key, (ignored, existing) -> existing == null
				? new EffectRollback(event.getEntity(), effect, old)
				: existing);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		// Removing the whole queue before walking it means each batch is processed once, and the
		// map holds nothing for this server until the next denied effect.
		Map<EffectRollbackKey, EffectRollback> pending = EFFECT_ROLLBACKS.remove(event.getServer());
		if (pending == null) {
			return;
		}
		for (EffectRollback rollback : pending.values()) {
			// Targets that report true from m_213877_ are skipped rather than touched.
			if (rollback.target().m_213877_()) {
				continue;
			}
			rollback.target().m_21195_(rollback.effect());
			if (rollback.previous() != null) {
				// A fresh copy is applied so the stored instance is not shared with the target.
				rollback.target().m_7292_(new MobEffectInstance(rollback.previous()));
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosionStart(ExplosionEvent.Start event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		Entity direct = event.getExplosion().m_253049_();
		Entity responsible = event.getExplosion().m_252906_();
		// The explosion's indirect source is preferred and the direct entity is the fallback, and
		// either is then resolved to its responsible entity.
		responsible = DoriaSanctuaryRules.responsibleEntity(responsible == null ? direct : responsible);
		if (!DoriaSanctuaryRules.checkExplosion(responsible, direct, level, event.getExplosion().getPosition()).allowed()) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		boolean centerInside = DoriaSanctuaryRules.sanctuaryAt(level, event.getExplosion().getPosition()).isPresent();
		if (centerInside) {
			// An explosion centred inside a sanctuary keeps running but with empty block and
			// entity lists, so it breaks and hurts nothing.
			event.getAffectedBlocks().clear();
			event.getAffectedEntities().clear();
			return;
		}
		Entity direct = event.getExplosion().m_253049_();
		Entity responsible = event.getExplosion().m_252906_();
		responsible = DoriaSanctuaryRules.responsibleEntity(responsible == null ? direct : responsible);
		// The sanctuaries touched are collected from the unfiltered lists, before the filtering
		// further down removes their blocks and members.
		Set<UUID> affectedSanctuaries = new LinkedHashSet<>();
		for (BlockPos pos : event.getAffectedBlocks()) {
			DoriaSanctuaryRules.sanctuaryAt(level, pos).ifPresent(record -> affectedSanctuaries.add(record.recordId()));
		}
		for (Entity entity : event.getAffectedEntities()) {
			DoriaSanctuaryRules.membership(entity).sanctuaryId().ifPresent(affectedSanctuaries::add);
		}
		// Only a direct entity whose persistent data has the grand judgment cast key reports the
		// touched sanctuaries to DoriaGrandJudgmentLedger, under the value stored at that key.
		if (direct != null && direct.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")) {
			DoriaGrandJudgmentLedger.recordAffected(
					direct.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast"),
					level.m_7654_(),
					affectedSanctuaries);
		}
		// Copied into an effectively final local so the filter lambda below can use it.
		Entity finalResponsible = responsible;
		event.getAffectedBlocks().removeIf(pos -> DoriaSanctuaryRules.sanctuaryAt(level, pos).isPresent());
		// Entities inside any sanctuary are always spared, and those outside are spared when the
		// rules deny the responsible and direct entities acting on them.
		event.getAffectedEntities().removeIf(entity ->
				DoriaSanctuaryRules.membership(entity).isInside()
						|| !DoriaSanctuaryRules.checkEntities(finalResponsible, direct, entity).allowed());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Drops any rollbacks still queued so the static map no longer holds this server.
		EFFECT_ROLLBACKS.remove(event.getServer());
	}

	/**
	 * Identifies a rollback by target UUID and effect, so one target can have several different
	 * effects queued at once.
	 */
	private record EffectRollbackKey(UUID targetId, MobEffect effect) {
	}

	/**
	 * previous is null when the target had no instance of the effect before, in which case the
	 * rollback only removes it.
	 */
	private record EffectRollback(LivingEntity target, MobEffect effect, MobEffectInstance previous) {
	}
}
