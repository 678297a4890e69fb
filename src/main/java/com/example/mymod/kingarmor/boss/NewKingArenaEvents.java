/*
 * Enforces the rules of the New King arena dimension and its encounters by listening to Forge
 * server events and passing them to NewKingEncounterManager, EmberThroneEpilogueManager,
 * EmberThroneRoomManager and TrainingGroundManager. Combat handlers act in attack, hurt, damage,
 * death order. Attack can veto a hit outright; hurt rescales the amount for bosses, legion members
 * and boss attackers; damage records threat and undoes armor wear; death either cancels the death
 * or reports the kill to the encounter. The armor snapshot map is the only state kept here: it is
 * filled during hurt and emptied during damage, or discarded on the next hurt, a dimension change,
 * logout or server stop. The remaining handlers lock down the arena dimension against block
 * changes other than participant-placed blocks, and against fluids, pistons, explosion block
 * damage, buckets and two listed items, mob loot and experience, and unauthorized travel in or
 * out.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewKingArenaEvents {
    /**
     * Per-player copies of the four armor slots, keyed by player UUID and written by onLivingHurt
     * only for ServerPlayers in an encounter or sparring. There is at most one entry per player,
     * because onLivingHurt removes any previous entry before it may put a new one.
     */
    private static final Map<UUID, EnumMap<EquipmentSlot, ItemStack>> ARMOR_DURABILITY_SNAPSHOTS =
            new HashMap<>();

    private NewKingArenaEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drives the managers, so each runs once per server tick, in this fixed
        // order: encounters, epilogue, throne room, training ground.
        if (event.phase == TickEvent.Phase.END) {
            NewKingEncounterManager.tick(event.getServer());
            EmberThroneEpilogueManager.tick(event.getServer());
            EmberThroneRoomManager.tick(event.getServer());
            TrainingGroundManager.tick(event.getServer());
        }
    }

    /**
     * HIGHEST priority lets these vetoes run before other attack listeners, and a cancelled attack
     * never reaches the hurt, damage or death handlers below.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        var attacker = event.getSource().m_7639_();
        boolean sparringOpponents = EmberThroneEpilogueManager.areSparringOpponents(attacker, target);
        // Sparring opponents are exempt. Otherwise any hit between court allies, or any hit to or
        // from an NPC that ownsNpc reports, is cancelled. A ServerPlayer hitting such an NPC first
        // turns the hit into a friendly tap.
        if (!sparringOpponents
                && (EmberThroneEpilogueManager.areCourtAllies(attacker, target)
                || EmberThroneEpilogueManager.ownsNpc(target)
                || EmberThroneEpilogueManager.ownsNpc(attacker))) {
            if (attacker instanceof ServerPlayer player && EmberThroneEpilogueManager.ownsNpc(target)) {
                EmberThroneEpilogueManager.onFriendlyTap(player, target);
            }
            event.setCanceled(true);
            return;
        }
        Optional<NewKingEncounter> targetEncounter = NewKingEncounterManager.encounter(target);
        // While the target's encounter is in a phase that protectsCombatants, every attack on the
        // target is cancelled, whoever the attacker is.
        if (targetEncounter.isPresent() && targetEncounter.get().phase().protectsCombatants()) {
            event.setCanceled(true);
            return;
        }
        // Friendly fire is blocked only between faction entities that sameEncounter matches;
        // faction entities from different encounters can still hit each other.
        if (attacker instanceof BossFactionEntity
                && target instanceof BossFactionEntity
                && NewKingCombatRules.sameEncounter(attacker, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority means the scaling below works on the amount before lower-priority listeners
     * see it. The attacker-boss multiplier at the end is applied on top of whatever reduction the
     * target branches made.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // A snapshot left by an earlier hurt that never reached onLivingDamage is discarded here.
        ARMOR_DURABILITY_SNAPSHOTS.remove(target.m_20148_());
        // Repeats only the court-ally part of onLivingAttack's veto; owned NPCs are not checked
        // here.
        if (!EmberThroneEpilogueManager.areSparringOpponents(event.getSource().m_7639_(), target)
                && EmberThroneEpilogueManager.areCourtAllies(event.getSource().m_7639_(), target)) {
            event.setCanceled(true);
            return;
        }
        // Armor is snapshotted here and restored after damage so fights do not cost durability.
        if (target instanceof ServerPlayer player
                && (NewKingEncounterManager.encounter(player).isPresent()
                || EmberThroneEpilogueManager.isSparringCombatant(player))) {
            // Only the four armor slots are captured, so onLivingDamage writes nothing else back.
            EnumMap<EquipmentSlot, ItemStack> snapshot = new EnumMap<>(EquipmentSlot.class);
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET
            }) {
                snapshot.put(slot, player.m_6844_(slot).m_41777_());
            }
            // This put never overwrites an entry, since any entry for this UUID was removed at the
            // top of the method.
            ARMOR_DURABILITY_SNAPSHOTS.put(player.m_20148_(), snapshot);
        }
        // Null when the source has no living entity. In that case contribution, the reinforcement
        // roll and the huguan escape stay off, but the reductions still apply.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        if (target instanceof NewKingBossEntity boss) {
            // Hits on a boss outside any encounter skip this whole block and keep their amount.
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                if (attacker != null) {
                    // Contribution is recorded before the deferred-damage check, so it still
                    // counts on the pass that returns early below.
                    encounter.recordContributionFrom(attacker);
                }
                // While the war stomp is applying deferred damage, all scaling, the reinforcement
                // roll and the deferral below are skipped, and the amount passes through
                // unchanged.
                if (NewKingWarStompAbility.isApplyingDeferredDamage(boss)) {
                    return;
                }
                // True damage skips the chest, champion and meteor reductions, but it still goes
                // through victoryIncoming, which is told whether the hit is true damage.
                boolean trueDamage = TrueDamageService.isTrueDamage(event.getSource());
                if (!trueDamage) {
                    // Chest reduction starts at 10% and grows 1% per conquest layer, capped at 40%
                    // from 30 layers up. Example: 5 layers give 0.15, so a 20 damage hit becomes
                    // 17. With two living champions it becomes 17 × 0.8² = 10.88, and with meteor
                    // protection 10.88 × 0.3 ≈ 3.26.
                    float chestReduction = Math.min(0.40F, 0.10F + boss.getConquestLayers() * 0.01F);
                    int livingChampions = encounter.livingChampionCount();
                    float amount = event.getAmount() * (1.0F - chestReduction);
                    amount *= (float) Math.pow(0.80D, livingChampions);
                    // Meteor protection cuts the remaining amount to 30%, except against
                    // OCHOKOCHI_TOLL damage.
                    if (NewKingAbilityRuntime.hasMeteorProtection(boss)
                            && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
                        amount *= 0.30F;
                    }
                    event.setAmount(Math.max(0.0F, amount));
                }
                event.setAmount(RoyalDamage.victoryIncoming(
                        event.getAmount(),
                        LoneKingAbilityDirector.isVictoryActive(boss),
                        trueDamage
                ));
                // The reinforcement roll happens on each hurt from a living attacker while the
                // phase is combat active, and succeeds when the boss's roll comes out below 0.10.
                if (attacker != null && encounter.phase().isCombatActive() && boss.m_217043_().m_188501_() < 0.10F) {
                    encounter.scheduleReinforcement();
                }
                // Deferral is tried last, after every scaling step, so it is handed the final
                // amount; the return ends only this lambda.
                if (NewKingWarStompAbility.deferDamage(boss, event)) {
                    return;
                }
            });
        } else if (target instanceof OldKingdomLegionEntity legion) {
            // Legion members outside any encounter keep their full amount.
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                if (attacker != null) {
                    encounter.recordContributionFrom(attacker);
                }
                NewKingBossEntity encounterBoss = encounter.boss();
                // Outside practice, legion members near the boss take reduced damage.
                if (!encounter.isPractice()
                        && encounterBoss != null
                        && encounterBoss.m_20280_(legion) <= 1_600.0D) {
                    // Example: a 20 damage hit near the boss becomes 15. With meteor protection it
                    // then drops to 4.5, while super armor alone would give 10.5.
                    event.setAmount(event.getAmount() * 0.75F);
                }
                // True damage and OCHOKOCHI_TOLL both skip the ability defences, but the proximity
                // cut above has already been applied to them.
                boolean bypassAbilityDefense = TrueDamageService.isTrueDamage(event.getSource())
                        || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL);
                if (!bypassAbilityDefense) {
                    // Meteor protection takes precedence over super armor, and the two never
                    // stack. Super armor is ignored while IronCavalryHandler reports the legion
                    // active.
                    if (NewKingAbilityRuntime.hasMeteorProtection(legion)) {
                        event.setAmount(event.getAmount() * 0.30F);
                    } else if (NewKingAbilityRuntime.hasSuperArmor(legion)
                            && !IronCavalryHandler.isActive(legion)) {
                        event.setAmount(event.getAmount() * 0.70F);
                    }
                }
                // The escape is tried only after all scaling, when some damage remains and the
                // attacker is one of this encounter's participants or their summons.
                if (attacker != null
                        && event.getAmount() > 0.0F
                        && NewKingCombatRules.isParticipantOrSummon(attacker, encounter.participantIds())) {
                    NewKingChampionAbilityRuntime.tryHuguanEscape(legion, attacker);
                }
            });
        }
        // A boss attacker deals more damage to any target: 20% more per living champion, plus 20%
        // while Jinjun soldiers remain. Without an encounter, both counts come from the boss's own
        // champion and army bitmasks. Example: three champions plus Jinjun give 1 + 0.6 + 0.2 =
        // 1.8, so a 10 damage hit becomes 18.
        if (attacker instanceof NewKingBossEntity attackerBoss) {
            NewKingEncounter encounter = NewKingEncounterManager.encounter(attackerBoss).orElse(null);
            int championCount = encounter == null
                    ? Integer.bitCount(attackerBoss.getChampionMask())
                    : encounter.livingChampionCount();
            float multiplier = 1.0F + championCount * 0.20F;
            boolean hasJinjun = encounter == null
                    ? (attackerBoss.getArmyMask() & OldKingdomLegionKind.JINJUN.bit()) != 0
                    : encounter.livingSoldierCount(OldKingdomLegionKind.JINJUN) > 0;
            if (hasJinjun) {
                multiplier += 0.20F;
            }
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * LOWEST priority makes this the last damage listener, so the knockout check and the threat
     * record see the amount after other listeners have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // A sparring knockout zeroes the damage. The threat record below then skips the hit
        // because it needs a positive amount, but the armor restore still runs.
        if (EmberThroneEpilogueManager.markSparringKnockout(entity, event.getAmount())) {
            event.setAmount(0.0F);
        }
        if (entity instanceof NewKingBossEntity boss
                && event.getAmount() > 0.0F
                && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                // Threat is recorded only in the LONE_KING phase, with the attacker's credited
                // participant id, or with null when the attacker is not credited.
                if (encounter.phase() == NewKingEncounterPhase.LONE_KING) {
                    LoneKingAbilityDirector.recordThreat(
                            boss,
                            attacker,
                            event.getAmount(),
                            encounter.creditedParticipantId(attacker).orElse(null)
                    );
                }
            });
        }
        if (entity instanceof ServerPlayer player) {
            // Removing rather than reading means each snapshot restores at most once; a hurt that
            // is cancelled later leaves its snapshot until the next hurt, dimension change or
            // logout.
            EnumMap<EquipmentSlot, ItemStack> snapshot =
                    ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
            // No snapshot means the player was neither in an encounter nor sparring at hurt time,
            // or the entry was already discarded.
            if (snapshot == null) {
                return;
            }
            // Whole stacks are written back per slot, so any other change to those armor slots
            // between hurt and damage is reverted as well.
            snapshot.forEach(player::m_8061_);
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Knockback is reduced only for bosses and legion champions; ordinary legion soldiers and
     * non-faction entities keep full knockback. Super armor leaves 10% of the strength, otherwise
     * 35% remains. Example: a strength of 0.4 becomes 0.04 or 0.14.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof BossFactionEntity)) {
            return;
        }
        if (event.getEntity() instanceof OldKingdomLegionEntity legion && !legion.isChampion()) {
            return;
        }
        if (NewKingAbilityRuntime.hasSuperArmor(event.getEntity())) {
            event.setStrength(event.getStrength() * 0.10F);
        } else {
            event.setStrength(event.getStrength() * 0.35F);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Non-faction entities and a null effect instance pass untouched. For faction entities
        // only the one effect compared below is denied, and every other effect falls through to
        // default handling.
        if (!(event.getEntity() instanceof BossFactionEntity) || event.getEffectInstance() == null) {
            return;
        }
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19620_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * LOWEST priority lets other death listeners run first; cancelling here keeps the entity
     * alive.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Sparring deaths are cancelled before anything else, so they are never recorded as arena
        // deaths or kills.
        if (EmberThroneEpilogueManager.markSparringDeath(entity)) {
            event.setCanceled(true);
            return;
        }
        // Recorded before the arena-death handling below, so it counts even when that handling
        // cancels the death.
        if (entity instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && event.getSource().m_7639_() instanceof NewKingBossEntity) {
            EmberThroneEpilogueManager.recordOchokochiDeath(player);
        }
        // The epilogue manager gets the first chance, and the encounter manager is asked only if
        // it declines. Either one accepting cancels the death.
        if (entity instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && (EmberThroneEpilogueManager.handleArenaDeath(player)
                || NewKingEncounterManager.handleArenaDeath(player))) {
            event.setCanceled(true);
            return;
        }
        // Reached only for deaths that were not cancelled, and applies to any victim a boss kills,
        // not just players.
        if (event.getSource().m_7639_() instanceof NewKingBossEntity killerBoss) {
            NewKingWarStompAbility.onKill(killerBoss);
        }
        if (entity instanceof NewKingBossEntity boss) {
            NewKingEncounterManager.encounter(boss).ifPresent(encounter -> {
                // Credit is null when the killer is not a living entity or not a credited
                // participant; onBossKilled is called either way.
                UUID credited = event.getSource().m_7639_() instanceof LivingEntity living
                        ? encounter.creditedParticipantId(living).orElse(null)
                        : null;
                encounter.onBossKilled(boss, credited);
            });
        } else if (entity instanceof OldKingdomLegionEntity legion) {
            NewKingEncounterManager.encounter(legion).ifPresent(encounter -> {
                UUID credited = event.getSource().m_7639_() instanceof LivingEntity living
                        ? encounter.creditedParticipantId(living).orElse(null)
                        : null;
                // A celestial rift clear needs a credited kill by a ServerPlayer whose m_21205_ or
                // m_21206_ stack is the CUSTOM_SWORD.
                if (credited != null) {
                    net.minecraft.world.entity.Entity causing = event.getSource().m_7639_();
                    if (causing instanceof ServerPlayer attacker
                            && (attacker.m_21205_().m_150930_(MyMod.CUSTOM_SWORD.get())
                            || attacker.m_21206_().m_150930_(MyMod.CUSTOM_SWORD.get()))) {
                        EmberThroneEpilogueManager.recordCelestialRiftClear(attacker);
                    }
                }
                if (legion.isChampion()) {
                    encounter.onChampionDeath(legion, credited);
                } else {
                    encounter.onSoldierDeath(legion);
                }
                // Checked separately from credit: the kill counts for the player faction only when
                // isPlayerFactionKill matches the encounter's team id.
                if (isPlayerFactionKill(encounter, event.getSource())) {
                    encounter.recordPlayerFactionKill();
                }
            });
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        // Faction entities lose all drops in any dimension, and in the arena every non-player does
        // too. Players keep their drops everywhere.
        if (event.getEntity() instanceof BossFactionEntity
                || (event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player))) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // Only non-players in the arena lose experience; faction entities outside the arena still
        // drop it.
        if (event.getEntity().m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                && !(event.getEntity() instanceof Player)) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        UUID encounterId;
        // Only faction and expedition entities are checked; every other entity joins without a
        // check.
        if (event.getEntity() instanceof BossFactionEntity faction) {
            encounterId = faction.getEncounterId();
        } else if (event.getEntity() instanceof ExpeditionLegionEntity expedition) {
            encounterId = expedition.getEncounterId();
        } else {
            return;
        }
        // A preview entity gets through only when it carries the fw_dev_preview flag and the
        // FW_NEW_KING_PREVIEW environment variable is set to any value.
        if (event.getEntity().getPersistentData().m_128471_("fw_dev_preview")
                && System.getenv("FW_NEW_KING_PREVIEW") != null) {
            return;
        }
        // An entity whose encounter id names neither a running encounter nor an epilogue session
        // is refused entry to the level.
        if (NewKingEncounterManager.encounter(encounterId).isEmpty()
                && !EmberThroneEpilogueManager.isSessionId(encounterId)) {
            event.setCanceled(true);
        }
    }

    /**
     * Decides whether a legion kill counts for the player faction. Kills by an expedition legion
     * entity, either directly or through a projectile whose m_19749_ is one, never count.
     * Otherwise the causing or the direct entity must carry a team id equal to the encounter id.
     */
    private static boolean isPlayerFactionKill(
            NewKingEncounter encounter,
            net.minecraft.world.damagesource.DamageSource source
    ) {
        net.minecraft.world.entity.Entity causing = source.m_7639_();
        net.minecraft.world.entity.Entity direct = source.m_7640_();
        if (causing instanceof ExpeditionLegionEntity) {
            return false;
        }
        if (direct instanceof net.minecraft.world.entity.projectile.Projectile projectile
                && projectile.m_19749_() instanceof ExpeditionLegionEntity) {
            return false;
        }
        return EmberThroneTeamRules.teamId(causing).filter(encounter.id()::equals).isPresent()
                || EmberThroneTeamRules.teamId(direct).filter(encounter.id()::equals).isPresent();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The throne room handles the login first. Then at most one of the two managers recovers
        // the player, with the epilogue manager asked first.
        if (event.getEntity() instanceof ServerPlayer player) {
            EmberThroneRoomManager.onLogin(player);
            if (!EmberThroneEpilogueManager.recoverPlayer(player)) {
                NewKingEncounterManager.recoverPlayer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Uses the same recovery order as login, without the throne room step.
        if (event.getEntity() instanceof ServerPlayer player
                && !EmberThroneEpilogueManager.recoverPlayer(player)) {
            NewKingEncounterManager.recoverPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Drops any pending armor snapshot so it cannot be written back into the player after the
        // change.
        ARMOR_DURABILITY_SNAPSHOTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Discards the pending snapshot, then lets the epilogue and throne room managers
            // release the player; the encounter manager is not told here.
            ARMOR_DURABILITY_SNAPSHOTS.remove(player.m_20148_());
            EmberThroneEpilogueManager.onLogout(player);
            EmberThroneRoomManager.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        // Only players are restricted; other entities may cross freely.
        if (!(entity instanceof Player)) {
            return;
        }
        // A transfer authorized by either manager passes. Otherwise any trip into or out of the
        // arena dimension is cancelled, while trips between other dimensions are untouched.
        if (NewKingEncounterManager.isAuthorizedTransfer(entity.m_20148_())
                || EmberThroneEpilogueManager.isAuthorizedTransfer(entity.m_20148_())) {
            return;
        }
        if (entity.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                || event.getDimension().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounterAt(level, event.getPos()).orElse(null);
        if (encounter == null || !encounter.removePlayerPlacedBlock(event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        // Placements by any entity other than a ServerPlayer are always cancelled in the arena.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            event.setCanceled(true);
            return;
        }
        // Players outside an encounter cannot place blocks. Inside one, each placed position is
        // registered so onBlockBreak will later let it be broken, and a multi-place registers
        // every replaced snapshot position.
        NewKingEncounterManager.encounter(player).ifPresentOrElse(encounter -> {
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                multi.getReplacedBlockSnapshots().forEach(
                        snapshot -> encounter.registerPlayerPlacedBlock(snapshot.getPos())
                );
            } else {
                encounter.registerPlayerPlacedBlock(event.getPos());
            }
        }, () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        // Any fluid placing a block in the arena is cancelled, whatever its source.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPistonMove(PistonEvent.Pre event) {
        // All piston moves in the arena are cancelled before they start.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(NewKingArena.DIMENSION)) {
            // Only the block list is emptied, so the explosion keeps its other effects but
            // destroys no arena block.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void onUseBlockItem(PlayerInteractEvent.RightClickBlock event) {
        // Runs after onUseCourtBlock, which has HIGH priority, so a court block use that cancels
        // the event never reaches this handler.
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        // A main-hand click on a training console is consumed with SUCCESS before the item ban is
        // checked, so holding a banned item does not block console use.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && TrainingGroundManager.interactConsole(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        Item item = event.getItemStack().m_41720_();
        // Every BucketItem and the two listed items fail when used on a block; onUseRestrictedItem
        // bans the same set when used on no block.
        if (item instanceof BucketItem || item == Items.f_42613_ || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractWithCourt(PlayerInteractEvent.EntityInteract event) {
        // HIGHEST priority lets the court interaction claim the click first. Only main-hand clicks
        // are offered, so the off-hand pass does nothing here.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && EmberThroneEpilogueManager.interact(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseCourtBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && EmberThroneEpilogueManager.useCourtBlock(player, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onUseRestrictedItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_46472_().equals(NewKingArena.DIMENSION)) {
            return;
        }
        Item item = event.getItemStack().m_41720_();
        // This is the same item set as in onUseBlockItem; keep the two lists in step when changing
        // either.
        if (item instanceof BucketItem || item == Items.f_42613_ || item == Items.f_42729_) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Snapshots are dropped first; then training grounds are stopped before encounters.
        ARMOR_DURABILITY_SNAPSHOTS.clear();
        TrainingGroundManager.stopAll(event.getServer());
        NewKingEncounterManager.stopAll(event.getServer());
    }
}
