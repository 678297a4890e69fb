/*
 * Runs a server-side charm ability tied to one charm instance. Activation stores the charm's
 * instance ID in PlayerData, and later checks such as isActive, canResurge and the combat handlers
 * look that stack up again through findBoundCharm, so losing the item ends the effect. Forge
 * events drive the rest: login, respawn and every tenth tick revalidate the binding and attribute
 * modifiers, and each tick also expires timed states and, on an interval, heals or builds shield.
 * Incoming damage passes through four handlers in priority order: shield absorption at HIGHEST and
 * monster suppression at NORMAL on the hurt event, then Starveil and sixth-attunement survival at
 * HIGH and resurgence at NORMAL on the damage event. Player-level state lives in PlayerData, the
 * cooldown lives on the charm stack, and a boolean under LEGACY_ACTIVE_KEY in persistent data is
 * kept in step with the binding.
 */
package com.example.mymod.charm;

import com.example.mymod.ModDamageSources;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.GuardianCharmResurgenceVisualPacket;
import com.example.mymod.networking.GuardianCharmSuppressionVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmHandler {

    /**
     * Persistent-data flag kept equal to the PlayerData active state. migrateLegacyStatus turns a
     * leftover flag back into a binding, and deactivate removes it.
     */
    private static final String LEGACY_ACTIVE_KEY = "GuardianStatus";
    /**
     * Fixed identifiers let updateModifier find and replace its own modifiers on later calls
     * instead of adding new ones each time.
     */
    private static final UUID MOVEMENT_SPEED_ID = UUID.fromString("1ab0e38d-36b4-4e79-a3ac-638ca2682038");
    private static final UUID ATTACK_SPEED_ID = UUID.fromString("79032db5-28ed-4921-bd75-f7cc0b04554b");
    private static final UUID ARMOR_ID = UUID.fromString("f576d6eb-a9b7-4940-ace4-d3e7a2a04347");
    /**
     * Game tick at which Starveil was last armed, keyed by player UUID. onTimedDefenseDamage uses
     * it to skip hits that land in the arming tick. Entries are removed only by clearRuntimeData.
     */
    private static final Map<UUID, Long> STARVEIL_CREATED_AT = new ConcurrentHashMap<>();
    private GuardianCharmHandler() {}

    // ===== Activation, attunements and cooldown are owned below. =====

    public static boolean activate(ServerPlayer player, ItemStack charm) {
        // Stacks of other items are rejected before any data is touched. The legacy cooldown is
        // migrated and an instance ID ensured before the ID is stored, so the binding names the ID
        // that the stack carries.
        if (!(charm.m_41720_() instanceof GuardianCharm)) {
            return false;
        }

        GuardianCharmIdentity.migrateLegacyCooldown(charm);
        UUID charmId = GuardianCharmIdentity.ensureInstanceId(charm);
        GuardianCharmCursorState.observe(player, charm);
        PlayerDataAccess.update(
                player,
                data -> data.activateGuardianCharm(charmId),
                true);
        // The legacy flag is set alongside the new binding so both records agree. Modifiers are
        // applied right away rather than at the next validation tick.
        player.getPersistentData().m_128379_(LEGACY_ACTIVE_KEY, true);
        updateModifiers(player, true);
        return true;
    }

    /**
     * Active requires both the stored flag and a found bound stack; with no PlayerData the result
     * is false. Because findBoundCharm also consults GuardianCharmCursorState, a charm held on the
     * cursor still counts.
     */
    public static boolean isActive(Player player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        return data != null
                && data.isGuardianCharmActive()
                && !findBoundCharm(player, data.getGuardianCharmBoundItemId()).m_41619_();
    }

    /**
     * Compares only the given stack's instance ID with the binding, without searching the
     * inventory.
     */
    public static boolean isActiveBoundCharm(Player player, ItemStack stack) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        return data != null
                && data.isGuardianCharmActive()
                && isBoundCharm(stack, data.getGuardianCharmBoundItemId());
    }

    public static ItemStack getActiveBoundCharm(Player player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || !data.isGuardianCharmActive()) {
            return ItemStack.f_41583_;
        }
        return findBoundCharm(player, data.getGuardianCharmBoundItemId());
    }

    /**
     * Defaults to 0 when no PlayerData is attached.
     */
    public static int getSuppressionCount(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getGuardianCharmSuppressionCount)
                .orElse(0);
    }

    /**
     * Attunement 2 selects which threshold GuardianCharmRules returns.
     */
    public static int getSuppressionThreshold(Player player) {
        return GuardianCharmRules.suppressionThreshold(
                GuardianCharm.hasAttunement(player, 2));
    }

    public static float getStarwardShield(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getGuardianCharmShield)
                .orElse(0.0F);
    }

    public static long getStarveilUntil(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getGuardianCharmStarveilUntil)
                .orElse(0L);
    }

    public static long getSixthAttunementUntil(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::getGuardianCharmSixthUntil)
                .orElse(0L);
    }

    /**
     * Unlike guardianEffectSetting, this also requires an active binding. The stored setting
     * counts as enabled when no data exists.
     */
    public static boolean isGuardianEffectEnabled(Player player) {
        return isActive(player)
                && PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::isGuardianCharmCoreEnabled)
                .orElse(true);
    }

    /**
     * Raw stored preference, read even while no charm is active; defaults to true without data.
     */
    public static boolean guardianEffectSetting(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::isGuardianCharmCoreEnabled)
                .orElse(true);
    }

    public static boolean isSuppressionEnabled(Player player) {
        return isActive(player)
                && PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::isGuardianCharmSuppressionEnabled)
                .orElse(true);
    }

    public static boolean suppressionSetting(Player player) {
        return PlayerDataAccess.get(player)
                .resolve()
                .map(PlayerData::isGuardianCharmSuppressionEnabled)
                .orElse(true);
    }

    /**
     * After the toggle, refreshAttunement trims the shield, counter and timers that the new
     * setting no longer allows and reapplies modifiers.
     */
    public static void setGuardianEffectSetting(ServerPlayer player, boolean enabled) {
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmCoreEnabled(enabled),
                true);
        refreshAttunement(player);
    }

    public static void setSuppressionSetting(ServerPlayer player, boolean enabled) {
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmSuppressionEnabled(enabled),
                true);
        refreshAttunement(player);
    }

    /**
     * Starveil needs suppression enabled, attunement 4 and an end tick later than now. All three
     * are rechecked here, so a stored end tick alone does not grant it.
     */
    public static boolean isStarveilActive(Player player) {
        return isSuppressionEnabled(player)
                && GuardianCharm.hasAttunement(player, 4)
                && getStarveilUntil(player) > gameTime(player);
    }

    /**
     * Same pattern as Starveil: active binding, attunement 6 and an unexpired end tick.
     */
    public static boolean isSixthAttunementActive(Player player) {
        return isActive(player)
                && GuardianCharm.hasAttunement(player, 6)
                && getSixthAttunementUntil(player) > gameTime(player);
    }

    /**
     * Resurgence is ready when the bound charm is present and the cooldown stored on that stack
     * has run out according to GuardianCharmRules.remainingCooldown.
     */
    public static boolean canResurge(Player player) {
        if (!isActive(player)) {
            return false;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return false;
        }
        ItemStack charm = findBoundCharm(player, data.getGuardianCharmBoundItemId());
        return !charm.m_41619_()
                && GuardianCharmRules.remainingCooldown(
                gameTime(player),
                GuardianCharmIdentity.getCooldownUntil(charm)) <= 0L;
    }

    /**
     * Only lowers stored values to what current settings and attunements permit; it never raises
     * them. Shield cap: the sixth maximum while attunement 6 is timed active, else the starward
     * maximum when the core effect and attunement 1 are on, else 0. The counter cap is the
     * threshold minus one, floored at 0. For example, a threshold of 5 keeps at most 4 stored
     * hits, so the next hit still triggers the special strike.
     */
    public static void refreshAttunement(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }

        long now = universalGameTime(player);
        boolean sixthActive = isActive(player)
                && GuardianCharm.hasAttunement(player, 6)
                && data.getGuardianCharmSixthUntil() > now;
        float maximum = sixthActive
                ? GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX
                : isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1)
                ? GuardianCharmRules.STARWARD_SHIELD_MAX
                : 0.0F;
        int maximumCount = Math.max(
                0,
                getSuppressionThreshold(player) - 1);

        PlayerDataAccess.update(
                player,
                state -> {
                    state.setGuardianCharmShield(
                            Math.min(state.getGuardianCharmShield(), maximum));
                    state.setGuardianCharmSuppressionCount(
                            Math.min(
                                    state.getGuardianCharmSuppressionCount(),
                                    maximumCount));
                    // Timers are zeroed rather than shortened when their requirement is lost.
                    if (!isSuppressionEnabled(player)
                            || !GuardianCharm.hasAttunement(player, 4)) {
                        state.setGuardianCharmStarveilUntil(0L);
                    }
                    if (!GuardianCharm.hasAttunement(player, 6)) {
                        state.setGuardianCharmSixthUntil(0L);
                    }
                },
                true);
        // Modifiers are recomputed last, after the data changes, because updateModifiers reads the
        // stored core setting.
        updateModifiers(player, isActive(player));
    }
    /**
     * Stored end ticks and charm cooldowns are all measured on this one server clock rather than
     * the player's own level, so timers compare against the same time wherever the player is.
     */
    public static long universalGameTime(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }
    /**
     * Client-side callers have no server reference and fall back to their own level's time.
     */
    private static long gameTime(Player player) {
        return player instanceof ServerPlayer server
                ? universalGameTime(server)
                : player.m_9236_().m_46467_();
    }


    /**
     * With no remaining cooldown the charm is activated directly, and nothing happens if a charm
     * is already active. Only a charm that is still cooling down opens the catalysis screen, which
     * receives its instance ID and the remaining ticks.
     */
    public static void openCatalysisScreen(ServerPlayer player, ItemStack charm) {
        if (!(charm.m_41720_() instanceof GuardianCharm)) {
            return;
        }
        GuardianCharmIdentity.migrateLegacyCooldown(charm);
        UUID charmId = GuardianCharmIdentity.ensureInstanceId(charm);
        long remaining = GuardianCharmRules.remainingCooldown(
                universalGameTime(player),
                GuardianCharmIdentity.getCooldownUntil(charm));

        if (remaining <= 0L) {
            if (!isActive(player)) {
                activate(player, charm);
                player.m_5661_(
                        Component.m_237115_("message.fantasyweapons.guardian_charm.activated"),
                        true);
            }
            return;
        }

        ModMessages.sendToPlayer(
                new GuardianCharmCatalysisOpenPacket(charmId, remaining),
                player);
    }

    /**
     * Takes an instance ID from the network and revalidates everything on the server. If a
     * different charm is already bound, the request is refused. If this same charm is bound, the
     * cooldown is still paid off but activation is skipped.
     */
    public static void confirmCatalysis(ServerPlayer player, UUID charmId) {
        if (charmId == null) {
            return;
        }

        boolean alreadyActive = isActive(player);
        if (alreadyActive) {
            PlayerData state = PlayerDataAccess.get(player).resolve().orElse(null);
            if (state == null || !charmId.equals(state.getGuardianCharmBoundItemId())) {
                player.m_5661_(
                        Component.m_237115_(
                                "message.fantasyweapons.guardian_charm.already_active"),
                        true);
                return;
            }
        }

        // The ID is looked up only in this player's inventory lists, cursor and cursor state, so
        // an ID for a stack the player does not hold gets the missing message.
        ItemStack charm = findBoundCharm(player, charmId);
        if (charm.m_41619_()) {
            player.m_5661_(
                    Component.m_237115_(
                            "message.fantasyweapons.guardian_charm.missing"),
                    true);
            return;
        }

        GuardianCharmIdentity.migrateLegacyCooldown(charm);
        long now = universalGameTime(player);
        // GuardianCharmRules derives the cost from the remaining cooldown; a cost of 0 deducts
        // nothing.
        int required = GuardianCharmRules.requiredExperience(
                now,
                GuardianCharmIdentity.getCooldownUntil(charm));
        // The cost is compared with the points the player currently holds.
        if (required > currentExperiencePoints(player)) {
            player.m_5661_(
                    Component.m_237110_(
                            "message.fantasyweapons.guardian_charm.insufficient_xp",
                            required),
                    true);
            return;
        }

        if (required > 0) {
            player.m_6756_(-required);
        }
        // Cursor state is cleared and observed again around the cooldown reset, so the recorded
        // copy matches the stack with its cooldown removed.
        GuardianCharmCursorState.clear(player.m_20148_());
        GuardianCharmIdentity.setCooldownUntil(charm, 0L);
        GuardianCharmCursorState.observe(player, charm);
        player.m_150109_().m_6596_();

        // When the charm was already active, activation is skipped but the message still reports
        // the cost or activation.
        if (!alreadyActive && !activate(player, charm)) {
            return;
        }
        player.m_5661_(
                required > 0
                        ? Component.m_237110_(
                        "message.fantasyweapons.guardian_charm.catalysed",
                        required)
                        : Component.m_237115_(
                        "message.fantasyweapons.guardian_charm.activated"),
                true);
    }

    // ===== Events =====

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Order matters: stacks first receive IDs and migrated cooldowns, so migrateLegacyStatus
        // and validateBinding can match by ID, and the final update reflects whatever binding
        // survived.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        prepareInventory(player);
        migrateLegacyStatus(player);
        validateBinding(player);
        updateModifiers(player, isActive(player));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        prepareInventory(player);
        migrateLegacyStatus(player);
        validateBinding(player);
        updateModifiers(player, isActive(player));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The binding is checked on every tenth value of f_19797_. isActive already checks the
        // stack on each call, so this periodic pass mainly clears the binding and modifiers once
        // the charm is gone.
        if (player.f_19797_ % 10 == 0) {
            validateBinding(player);
        }
        // Runs every tick so expired timers and oversized shields are dropped promptly.
        normalizeTimedStates(player);

        // Recovery fires when universal game time is a multiple of the interval, so every player
        // with the effect recovers on the same ticks. A wounded player heals 1. A player at full
        // health gains shield instead, and only with attunement 1.
        if (isGuardianEffectEnabled(player)
                && universalGameTime(player) % GuardianCharmRules.PASSIVE_RECOVERY_INTERVAL_TICKS == 0L) {
            boolean wounded = player.m_21223_() < player.m_21233_();
            if (wounded) {
                player.m_5634_(1.0F);
            } else if (GuardianCharm.hasAttunement(player, 1)) {
                addStarwardShield(player);
            }

            // Food rises first, so the saturation cap uses the new value. For example, food 18 and
            // saturation 17.5 become food 19 and saturation min(19, 18.5) = 18.5.
            if (player.m_36324_().m_38702_() < 20) {
                player.m_36324_().m_38705_(
                        player.m_36324_().m_38702_() + 1);
            }
            // Saturation is raised by one but never above the food level.
            float saturation = Math.min(
                    player.m_36324_().m_38702_(),
                    player.m_36324_().m_38722_() + 1.0F);
            player.m_36324_().m_38717_(saturation);
        }
    }

    /**
     * Only the f_19597_ effect is refused, the same effect onLivingHurt places on attacking
     * monsters, and only while the core effect is enabled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof Player player
                && isGuardianEffectEnabled(player)
                && event.getEffectInstance().m_19544_() == MobEffects.f_19597_) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * HIGHEST priority makes the shield absorb before other hurt listeners, including suppression,
     * change the amount. Either the core shield (core effect plus attunement 1) or the timed sixth
     * attunement allows absorption.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStarwardShieldHurt(LivingHurtEvent event) {
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isActive(player)) {
            return;
        }

        boolean guardianShield = isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1);
        boolean sixthShield = isSixthAttunementActive(player);
        if (!guardianShield && !sixthShield) {
            return;
        }

        float currentShield = getStarwardShield(player);
        // GuardianCharmRules splits the hit into absorbed damage, damage left over and shield left
        // over. When nothing was absorbed, the event, data and sound are left unchanged.
        GuardianCharmRules.ShieldAbsorption absorption =
                GuardianCharmRules.absorbStarwardShield(
                        currentShield,
                        event.getAmount());
        if (absorption.absorbedDamage() <= 0.0F) {
            return;
        }

        event.setAmount(absorption.remainingDamage());
        // The absorbed part is recorded with RawDamageAbsorption next to the reduced amount.
        RawDamageAbsorption.record(event, absorption.absorbedDamage());
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmShield(absorption.remainingShield()),
                true);
        // A lower pitch marks the hit that emptied the shield.
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_144245_,
                SoundSource.PLAYERS,
                0.42F,
                absorption.remainingShield() <= 0.0F ? 0.72F : 1.18F);
    }

    /**
     * Only hits whose m_7639_() is a Monster count, and DoriaSanctuaryRules can veto the response.
     * Each counted hit puts two effects on the attacker for 200 ticks.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isSuppressionEnabled(player)) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof Monster monster)) {
            return;
        }
        if (!DoriaSanctuaryRules.checkEntities(player, player, monster).allowed()) {
            return;
        }

        monster.m_7292_(new MobEffectInstance(
                MobEffects.f_19613_,
                200,
                0));
        monster.m_7292_(new MobEffectInstance(
                MobEffects.f_19597_,
                200,
                1));

        // The counter advances here, and the special strike fires when it reaches the threshold.
        // For example, with threshold 5, hits one to four store 1 to 4, and the fifth strikes and
        // stores 0. Attunement 5 swaps in its own primary damage, radius, area damage and
        // duration.
        int count = getSuppressionCount(player) + 1;
        boolean fifth = GuardianCharm.hasAttunement(player, 5);
        int threshold = getSuppressionThreshold(player);
        boolean special = count >= threshold;
        if (special) {
            monster.m_6469_(
                    player.m_9236_().m_269111_().m_269425_(),
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_PRIMARY_DAMAGE : GuardianCharmRules.SPECIAL_SUPPRESSION_PRIMARY_DAMAGE);
            applyAreaEffect(
                    player,
                    monster,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_RADIUS : GuardianCharmRules.SPECIAL_SUPPRESSION_RADIUS,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_AREA_DAMAGE : GuardianCharmRules.SPECIAL_SUPPRESSION_AREA_DAMAGE,
                    fifth ? GuardianCharmRules.FIFTH_ATTUNEMENT_AREA_EFFECT_TICKS : GuardianCharmRules.SPECIAL_SUPPRESSION_AREA_EFFECT_TICKS);
            player.m_36324_().m_38707_(4, 1.0F);
            // Halving applies after the shield handler has run, so a 10 hit with 4 absorbed
            // becomes 6 and then 3. Damage of type CELESTIAL_JUDGMENT is not halved.
            if (!event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                event.setAmount(event.getAmount() / 2.0F);
            }
            if (GuardianCharm.hasAttunement(player, 4)) {
                armStarveil(player);
            }
            count = 0;
        }

        // The count is saved and a visual is sent on every counted hit, using the special variant
        // when the strike fired.
        setSuppressionCount(player, count);
        sendSuppressionVisual(player, monster, special);
    }

    /**
     * HIGH priority places this before onLivingDamage at NORMAL. When the sixth attunement cancels
     * a lethal hit, the resurgence handler sees the cancellation and leaves the charm's cooldown
     * untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTimedDefenseDamage(LivingDamageEvent event) {
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isActive(player)) {
            return;
        }

        long now = universalGameTime(player);
        // Starveil scales one hit that has a non-null m_7639_() and is not true damage, then is
        // spent by zeroing its end tick. The created-at check skips hits in the arming tick. With
        // nothing recorded, the default Long.MIN_VALUE passes the check.
        if (isStarveilActive(player)
                && event.getSource().m_7639_() != null
                && !TrueDamageService.isTrueDamage(event.getSource())
                && STARVEIL_CREATED_AT.getOrDefault(
                player.m_20148_(),
                Long.MIN_VALUE) < now) {
            event.setAmount(event.getAmount() * GuardianCharmRules.STARVEIL_DAMAGE_MULTIPLIER);
            PlayerDataAccess.update(
                    player,
                    data -> data.setGuardianCharmStarveilUntil(0L),
                    true);
            player.m_9236_().m_5594_(
                    null,
                    player.m_20183_(),
                    SoundEvents.f_144050_,
                    SoundSource.PLAYERS,
                    0.55F,
                    1.38F);
        }

        // While BaoshiLifeBridge is active for the player, sixth-attunement survival is skipped;
        // the Starveil step above has already run.
        if (BaoshiLifeBridge.active(player)) {
            return;
        }

        if (!isSixthAttunementActive(player)
                || ExecutionDamageTraits.bypassesPersistentImmortality(event)) {
            return;
        }
        // currentLife sums m_21223_() and m_6103_(), and a hit counts as lethal when it is at
        // least that sum. For example, 6 + 2 with an 8 hit triggers, while 7.9 does not. The hit
        // is cancelled and m_21153_(1.0F) is applied without spending the charm's cooldown.
        float currentLife = player.m_21223_() + player.m_6103_();
        if (event.getAmount() < currentLife || player.m_21224_()) {
            return;
        }

        event.setCanceled(true);
        player.m_21153_(1.0F);
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS,
                0.65F,
                1.65F);
    }

    /**
     * Uses the same lethal test as above but spends the charm's cooldown. With attunement 6 the
     * charm stays bound and the timed sixth state starts with a full sixth shield; otherwise the
     * binding ends. In both cases the resurrection effects and the escape follow.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLivingDamage(LivingDamageEvent event) {
        // This check runs for any entity, before the cancellation check.
        if (BaoshiLifeBridge.active(event.getEntity())) {
            return;
        }
        if (event.isCanceled()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)
                || !canResurge(player)) {
            return;
        }

        float currentLife = player.m_21223_() + player.m_6103_();
        if (event.getAmount() < currentLife || player.m_21224_()) {
            return;
        }

        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }
        // If the bound charm is not found at this point, the binding is dropped and the hit goes
        // through.
        ItemStack charm = findBoundCharm(player, data.getGuardianCharmBoundItemId());
        if (charm.m_41619_()) {
            deactivate(player);
            return;
        }

        event.setCanceled(true);
        long now = universalGameTime(player);
        // The cooldown is written onto the stack, so it follows that charm item, and canResurge
        // reads it back from there.
        GuardianCharmIdentity.setCooldownUntil(
                charm,
                now + GuardianCharmRules.RESURGENCE_COOLDOWN_TICKS);
        player.m_150109_().m_6596_();

        if (GuardianCharm.hasAttunement(player, 6)) {
            PlayerDataAccess.update(
                    player,
                    state -> {
                        state.setGuardianCharmShield(GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX);
                        state.setGuardianCharmSixthUntil(now + GuardianCharmRules.SIXTH_ATTUNEMENT_DURATION_TICKS);
                    },
                    true);
        } else {
            deactivate(player);
        }

        applyResurrectionEffects(player);
        performResurgenceEscape(player);
    }

    /**
     * Removes only the Starveil arming tick; PlayerData is untouched.
     */
    public static void clearRuntimeData(UUID playerId) {
        STARVEIL_CREATED_AT.remove(playerId);
    }

    /**
     * The level from f_36078_ is converted with a three-part quadratic. For levels up to 16: L² +
     * 6L, so level 10 gives 160. For 17 to 31: 2.5L² − 40.5L + 360, so level 20 gives 550. Above
     * 31: 4.5L² − 162.5L + 2220, so level 40 gives 2920. At level 16 the first two parts agree at
     * 352.
     */
    public static double currentExperiencePoints(Player player) {
        double level = player.f_36078_;
        double points = level <= 16
                ? level * level + 6.0 * level
                : level <= 31
                ? 2.5 * level * level - 40.5 * level + 360.0
                : 4.5 * level * level - 162.5 * level + 2220.0;
        // f_36080_ times m_36323_() is floored before being added, so only whole points of
        // progress count.
        return points + Math.floor(player.f_36080_ * player.m_36323_());
    }

    // ===== Migration and consistency =====

    private static void migrateLegacyStatus(ServerPlayer player) {
        // Returns when there is no data, a binding already exists, or the legacy flag is unset.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null
                || data.isGuardianCharmActive()
                || !player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
            return;
        }

        // A legacy record carries no instance identifier, so the first Charm found is bound.
        ItemStack charm = findFirstGuardianCharm(player);
        // A flag with no charm in either inventory list is dropped instead of being migrated.
        if (charm.m_41619_()) {
            player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
            return;
        }

        UUID charmId = GuardianCharmIdentity.ensureInstanceId(charm);
        PlayerDataAccess.update(
                player,
                state -> state.activateGuardianCharm(charmId),
                true);
    }

    /**
     * Visits the f_35974_ and f_35976_ lists; the cursor stack is not visited here.
     */
    private static void prepareInventory(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            prepareCharm(stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            prepareCharm(stack);
        }
    }

    private static void prepareCharm(ItemStack stack) {
        if (!(stack.m_41720_() instanceof GuardianCharm)) {
            return;
        }
        // Tags the stack with Unique = guardian_charm, then ensures an ID before migrating the
        // cooldown, in the same order activate uses.
        stack.m_41784_().m_128359_("Unique", "guardian_charm");
        GuardianCharmIdentity.ensureInstanceId(stack);
        GuardianCharmIdentity.migrateLegacyCooldown(stack);
    }

    /**
     * Without a binding, a leftover legacy flag is migrated; otherwise modifiers are removed. With
     * a binding, a missing charm ends it, while a present one sets the legacy flag and modifiers
     * again on each call, keeping both in step.
     */
    private static void validateBinding(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null) {
            return;
        }

        if (!data.isGuardianCharmActive()) {
            if (player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
                migrateLegacyStatus(player);
            } else {
                updateModifiers(player, false);
            }
            return;
        }

        if (findBoundCharm(player, data.getGuardianCharmBoundItemId()).m_41619_()) {
            deactivate(player);
        } else {
            player.getPersistentData().m_128379_(LEGACY_ACTIVE_KEY, true);
            updateModifiers(player, true);
        }
    }

    private static void normalizeTimedStates(ServerPlayer player) {
        // Every change is worked out from a read first, and a write happens only when at least one
        // is needed, so an idle tick does no update. A timer of 0 means unset and is never cleared
        // again.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || !data.isGuardianCharmActive()) {
            return;
        }

        long now = universalGameTime(player);
        boolean clearStarveil = data.getGuardianCharmStarveilUntil() > 0L
                && (data.getGuardianCharmStarveilUntil() <= now
                || !isSuppressionEnabled(player)
                || !GuardianCharm.hasAttunement(player, 4));
        // Example: a sixth end tick of 1000 at tick 1000 is cleared, and the shield cap falls from
        // the sixth maximum to the starward one, or to 0 without the core effect and attunement 1,
        // clamping any excess shield.
        boolean clearSixth = data.getGuardianCharmSixthUntil() > 0L
                && (data.getGuardianCharmSixthUntil() <= now
                || !GuardianCharm.hasAttunement(player, 6));
        boolean sixthActive = !clearSixth
                && data.getGuardianCharmSixthUntil() > now;
        float maximum = sixthActive
                ? GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX
                : isGuardianEffectEnabled(player)
                && GuardianCharm.hasAttunement(player, 1)
                ? GuardianCharmRules.STARWARD_SHIELD_MAX
                : 0.0F;
        boolean clampShield = data.getGuardianCharmShield() > maximum;
        if (!clearStarveil && !clearSixth && !clampShield) {
            return;
        }

        PlayerDataAccess.update(
                player,
                state -> {
                    if (clearStarveil) {
                        state.setGuardianCharmStarveilUntil(0L);
                    }
                    if (clearSixth) {
                        state.setGuardianCharmSixthUntil(0L);
                    }
                    if (clampShield) {
                        state.setGuardianCharmShield(maximum);
                    }
                },
                true);
    }

    // ===== Combat helpers =====

    private static void addStarwardShield(ServerPlayer player) {
        // GuardianCharmRules computes the next value toward the cap; nothing is written or played
        // when the shield did not grow.
        float currentShield = getStarwardShield(player);
        float maximum = isSixthAttunementActive(player) ? GuardianCharmRules.SIXTH_ATTUNEMENT_SHIELD_MAX : GuardianCharmRules.STARWARD_SHIELD_MAX;
        float nextShield = GuardianCharmRules.addStarwardShield(
                currentShield,
                maximum);
        if (nextShield <= currentShield) {
            return;
        }

        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmShield(nextShield),
                true);
        // Pitch rises with fill. For example, half the maximum gives 1.45 + 0.5 × 0.18 = 1.54.
        player.m_9236_().m_5594_(
                null,
                player.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS,
                0.22F,
                1.45F + nextShield / maximum * 0.18F);
    }

    private static void armStarveil(ServerPlayer player) {
        // The creation tick is remembered so damage in that same tick does not consume Starveil.
        long creationTick = universalGameTime(player);
        // The duration is added to the same tick that is stored, so both records describe one
        // arming.
        STARVEIL_CREATED_AT.put(player.m_20148_(), creationTick);
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmStarveilUntil(creationTick + GuardianCharmRules.STARVEIL_DURATION_TICKS),
                true);
    }

    private static void deactivate(ServerPlayer player) {
        // Undoes each part of the binding: cursor state, PlayerData through clearGuardianCharm,
        // the legacy flag and the attribute modifiers.
        GuardianCharmCursorState.clear(player.m_20148_());
        PlayerDataAccess.update(
                player,
                PlayerData::clearGuardianCharm,
                true);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        updateModifiers(player, false);
    }

    private static void setSuppressionCount(ServerPlayer player, int count) {
        PlayerDataAccess.update(
                player,
                data -> data.setGuardianCharmSuppressionCount(count),
                true);
    }

    private static void sendSuppressionVisual(
            ServerPlayer player,
            Monster monster,
            boolean special) {
        // Beam endpoints sit at 58% of each entity's height, and the extra value is the monster's
        // base height plus 0.035. The packet goes to receivers within 72 blocks of the player.
        double startY = player.m_20186_() + player.m_20206_() * 0.58;
        double endY = monster.m_20186_() + monster.m_20206_() * 0.58;
        GuardianCharmSuppressionVisualPacket packet =
                new GuardianCharmSuppressionVisualPacket(
                        special
                                ? GuardianCharmSuppressionVisualPacket.Visual.SPECIAL
                                : GuardianCharmSuppressionVisualPacket.Visual.NORMAL,
                        player.m_20185_(),
                        startY,
                        player.m_20189_(),
                        monster.m_20185_(),
                        endY,
                        monster.m_20189_(),
                        monster.m_20186_() + 0.035,
                        player.m_217043_().m_188505_());
        ModMessages.sendToAllAround(
                packet,
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                startY,
                player.m_20189_(),
                72.0);
    }

    private static void applyAreaEffect(
            Player owner,
            LivingEntity center,
            int radius,
            float damage,
            int duration) {
        // Candidates come from center's bounding box grown by radius. The center itself,
        // non-monsters, entities failing m_6084_() and targets vetoed by DoriaSanctuaryRules are
        // skipped.
        List<LivingEntity> others = center.m_9236_().m_45976_(
                LivingEntity.class,
                center.m_20191_().m_82400_(radius));

        for (LivingEntity target : others) {
            if (target == center
                    || !(target instanceof Monster)
                    || !target.m_6084_()
                    || !DoriaSanctuaryRules.checkEntities(
                    owner,
                    center,
                    target).allowed()) {
                continue;
            }

            // The two effects are applied only when the damage call returns true.
            if (target.m_6469_(
                    owner.m_9236_().m_269111_().m_269425_(),
                    damage)) {
                target.m_7292_(new MobEffectInstance(
                        MobEffects.f_19613_,
                        duration,
                        0));
                target.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        duration,
                        1));
            }
        }
    }

    /**
     * Returns the first charm in f_35974_, then f_35976_, or ItemStack.f_41583_ when none is
     * found.
     */
    private static ItemStack findFirstGuardianCharm(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof GuardianCharm) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack findBoundCharm(Player player, UUID boundId) {
        // Searches both inventory lists and the stack carried in the open menu. On the server, a
        // found stack is recorded with GuardianCharmCursorState, and a miss falls back to its
        // transient copy for boundId. On the client, a miss falls back to clientCarried, but only
        // if that stack carries the bound ID.
        ItemStack cursor = player.f_36096_ == null
                ? ItemStack.f_41583_
                : player.f_36096_.m_142621_();
        ItemStack match = GuardianCharmCustody.findBound(
                boundId,
                GuardianCharm.class,
                player.m_150109_().f_35974_,
                player.m_150109_().f_35976_,
                cursor);
        if (player instanceof ServerPlayer server) {
            if (!match.m_41619_()) {
                GuardianCharmCursorState.observe(server, match);
            } else {
                match = GuardianCharmCursorState.transientStack(
                        server,
                        boundId);
            }
        } else if (match.m_41619_()
                && isBoundCharm(GuardianCharmCursorState.clientCarried, boundId)) {
            match = GuardianCharmCursorState.clientCarried;
        }
        return match;
    }

    @SubscribeEvent
    public static void onCharmToss(ItemTossEvent event) {
        // Dropping the bound charm ends the binding at once instead of waiting for the next
        // validation.
        if (event.getPlayer() instanceof ServerPlayer player
                && isActiveBoundCharm(player, event.getEntity().m_32055_())) {
            deactivate(player);
        }
    }

    @SubscribeEvent
    public static void onCharmLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only cursor state is cleared on logout; STARVEIL_CREATED_AT is left to clearRuntimeData.
        GuardianCharmCursorState.clear(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onCharmServerStop(ServerStoppedEvent event) {
        GuardianCharmCursorState.clearAll();
    }

    private static boolean isBoundCharm(ItemStack stack, UUID boundId) {
        // A null bound ID never matches; otherwise the stack must be a GuardianCharm whose stored
        // instance ID equals it.
        return boundId != null
                && stack.m_41720_() instanceof GuardianCharm
                && GuardianCharmIdentity.readInstanceId(stack)
                .filter(boundId::equals)
                .isPresent();
    }

    private static void applyResurrectionEffects(Player player) {
        // Durations are 100, 800, 100 and 400 ticks with amplifiers 3, 4, 4 and 0.
        player.m_7292_(resurgenceEffect(
                MobEffects.f_19606_,
                100,
                3));
        player.m_7292_(resurgenceEffect(
                MobEffects.f_19617_,
                800,
                4));
        player.m_7292_(resurgenceEffect(
                MobEffects.f_19605_,
                100,
                4));
        player.m_7292_(resurgenceEffect(
                MobEffects.f_19607_,
                400,
                0));
    }

    static MobEffectInstance resurgenceEffect(
            MobEffect effect,
            int duration,
            int amplifier) {
        // Effects are built with ambient false, particles hidden and the icon shown.
        return new MobEffectInstance(
                effect,
                duration,
                amplifier,
                false,
                false,
                true);
    }

    private static void performResurgenceEscape(ServerPlayer player) {
        // The departure visual is sent at the original spot before the move. If
        // GuardianCharmSafePositionFinder finds no spot, the player stays put and the arrival
        // visual plays at the origin.
        Vec3 origin = player.m_20182_();
        float yaw = player.m_146908_();
        long seed = player.m_217043_().m_188505_();
        sendResurgenceVisual(
                player,
                GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE,
                origin,
                yaw,
                seed);

        Optional<Vec3> escape = GuardianCharmSafePositionFinder.find(player);
        Vec3 destination = escape.orElse(origin);
        if (escape.isPresent()) {
            player.m_6021_(
                    destination.f_82479_,
                    destination.f_82480_,
                    destination.f_82481_);
        }
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // The arrival seed is the departure seed XORed with a fixed constant, so both visuals come
        // from one random draw but still differ.
        sendResurgenceVisual(
                player,
                GuardianCharmResurgenceVisualPacket.Visual.ARRIVAL,
                destination,
                yaw,
                seed ^ 0x71a3c59dL);
        player.m_5661_(
                Component.m_237115_(
                        "message.fantasyweapons.guardian_charm.fulfilled"),
                true);
    }

    private static void sendResurgenceVisual(
            ServerPlayer player,
            GuardianCharmResurgenceVisualPacket.Visual visual,
            Vec3 origin,
            float yaw,
            long seed) {
        // Includes the player's m_19879_() and is sent to receivers within 96 blocks of the given
        // origin rather than the player's current spot.
        GuardianCharmResurgenceVisualPacket packet =
                new GuardianCharmResurgenceVisualPacket(
                        visual,
                        player.m_19879_(),
                        origin.f_82479_,
                        origin.f_82480_,
                        origin.f_82481_,
                        yaw,
                        seed);
        ModMessages.sendToAllAround(
                packet,
                player.m_9236_().m_46472_(),
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                96.0);
    }

    private static void updateModifiers(Player player, boolean active) {
        // Modifiers exist only while the charm is active and the core effect is enabled;
        // attunement 3 selects the larger bonus set. The legacy amounts 0.1, 0.1 and 2.0 let
        // updateModifier recognise and remove older modifiers that lack the fixed IDs.
        boolean coreEnabled = active && isGuardianEffectEnabled(player);
        boolean attuned = GuardianCharm.hasAttunement(player, 3);
        updateModifier(
                player.m_21051_(Attributes.f_22279_),
                MOVEMENT_SPEED_ID,
                "Guardian movement speed",
                attuned ? GuardianCharmRules.THIRD_ATTUNEMENT_MOVEMENT_SPEED_BONUS : GuardianCharmRules.MOVEMENT_SPEED_BONUS,
                0.1,
                coreEnabled,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(
                player.m_21051_(Attributes.f_22283_),
                ATTACK_SPEED_ID,
                "Guardian attack speed",
                attuned ? GuardianCharmRules.THIRD_ATTUNEMENT_ATTACK_SPEED_BONUS : GuardianCharmRules.ATTACK_SPEED_BONUS,
                0.1,
                coreEnabled,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(
                player.m_21051_(Attributes.f_22284_),
                ARMOR_ID,
                "Guardian armor",
                attuned ? GuardianCharmRules.THIRD_ATTUNEMENT_ARMOR_BONUS : GuardianCharmRules.ARMOR_BONUS,
                2.0,
                coreEnabled,
                AttributeModifier.Operation.ADDITION);
    }

    private static void updateModifier(
            AttributeInstance attribute,
            UUID identifier,
            String name,
            double amount,
            double legacyAmount,
            boolean active,
            AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }

        // Iterates over a copy because matching modifiers are removed during the loop. A modifier
        // is removed when its ID differs from identifier and either its name equals name, or it is
        // a legacy match: a name equal to the attribute's m_22099_().m_22087_(), an amount equal
        // to legacyAmount and the same operation.
        for (AttributeModifier modifier : new ArrayList<>(attribute.m_22122_())) {
            boolean legacy = modifier.m_22214_().equals(
                    attribute.m_22099_()
                            .m_22087_()) &&
                    Double.compare(modifier.m_22218_(), legacyAmount) == 0 &&
                    modifier.m_22217_() == operation;
            if (!modifier.m_22209_().equals(identifier) &&
                    (modifier.m_22214_().equals(name) || legacy)) {
                attribute.m_22130_(modifier);
            }
        }

        AttributeModifier current = attribute.m_22111_(identifier);
        // When inactive, only the modifier with this identifier is removed; the cleanup above has
        // already run.
        if (!active) {
            if (current != null) {
                attribute.m_22120_(identifier);
            }
            return;
        }
        // An identical modifier is left in place, so repeated calls at login, respawn and
        // validation change nothing. Any difference in name, amount or operation replaces it.
        if (current != null
                && current.m_22214_().equals(name)
                && Double.compare(current.m_22218_(), amount) == 0
                && current.m_22217_() == operation) {
            return;
        }
        if (current != null) {
            attribute.m_22120_(identifier);
        }
        attribute.m_22118_(new AttributeModifier(identifier, name, amount, operation));
    }
}
