/*
 * Runs a timed war stomp ability made of a charge phase and then a stomp phase, and turns the
 * damage a player takes during it into a debt that is paid back slowly afterwards. Cast state
 * lives in the player's persistent data under the string keys below, plus an in-memory map of
 * per-player stomp tallies. beginWarStomp writes the state and onPlayerTick advances it each
 * server tick, firing shockwaves until finishWarStomp moves the stored damage into a settlement
 * that onTickDOT pays off every 10 ticks. Kills confirmed during the cast add Rage, which lowers
 * that payment. Each state change resends the ledger to the owner and the stomp phase to players
 * within 64 blocks. The other handlers manage armor break on targets, damage-over-time reduction,
 * an effect block and a food buff.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.combat.DeathConfirmation;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.event.StepHeightHandler;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OchokochiShockwaveVisualPacket;
import com.example.mymod.networking.OchokochiStompStatePacket;
import com.example.mymod.networking.SyncDotToClientPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler here is static, so any state that must last between events is kept in entity
 * persistent data or in the static tally map.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class OchokochiHandler {

    // Persistent data keys
    private static final String KEY_START = "mymod.ochokochi_start";
    /**
     * Damage gathered while the stomp is active, stored as a rounded int; finishWarStomp copies it
     * into the pending key and then removes it.
     */
    private static final String KEY_DOT = "mymod.ochokochi_dot";
    /**
     * Debt still left to pay during settlement; each payment lowers it.
     */
    private static final String KEY_DOT_PENDING = "mymod.ochokochi_dot_pending";
    /**
     * Settlement countdown in ticks; onTickDOT does nothing unless this key is present.
     */
    private static final String KEY_DOT_TICKS = "mymod.ochokochi_dot_ticks";
    /**
     * Rage reduction fixed when settlement starts, so Rage gained later (for example in a new
     * cast) does not change the rate applied to the existing debt.
     */
    private static final String KEY_DOT_RAGE_REDUCTION = "mymod.ochokochi_dot_rage_reduction";
    /**
     * Count of kills confirmed during the cast; it outlives the cast so settlement and the HUD can
     * still read it.
     */
    private static final String KEY_RAGE = "mymod.ochokochi_rage";
    private static final String KEY_HUD_STYLE = "mymod.ochokochi_hud_style";
    private static final String KEY_SHOCKWAVE_STYLE = "mymod.ochokochi_shockwave_style";
    /**
     * Set by a confirmed kill during the cast; finishWarStomp reads it to decide whether Rage
     * dispersal shortens the cooldown.
     */
    private static final String KEY_KILLED = "mymod.ochokochi_killed";
    /**
     * Bonus ticks added to the charge and stomp phases by kills under attunement 6; readers clamp
     * them to the phase maximums.
     */
    private static final String KEY_CHARGE_EXTENSION = "mymod.ochokochi_charge_extension";
    private static final String KEY_STOMP_EXTENSION = "mymod.ochokochi_stomp_extension";
    /**
     * Full cooldown length set at cast time, kept so Rage dispersal can turn the remaining
     * cooldown fraction back into ticks.
     */
    private static final String KEY_COOLDOWN_TICKS = "mymod.ochokochi_cooldown_ticks";
    /**
     * Records that the charge armor penalty is applied, so it is added once and removed once.
     */
    private static final String KEY_ARMOR_REDUCED = "mymod.ochokochi_armor_reduced";
    /**
     * Flag and expiry game time for the absorption granted under attunement 4, used to tell it
     * apart from absorption from other sources.
     */
    private static final String KEY_TIDAL_ABSORPTION = "mymod.ochokochi_tidal_absorption";
    private static final String KEY_TIDAL_ABSORPTION_EXPIRES = "mymod.ochokochi_tidal_absorption_expires";
    /**
     * Stored on the targets, not on the caster: armor break stacks and the game time at which they
     * lapse.
     */
    private static final String KEY_TARGET_ARMOR_STACKS = "mymod.ochokochi_armor_break_stacks";
    private static final String KEY_TARGET_ARMOR_EXPIRES = "mymod.ochokochi_armor_break_expires";
    /**
     * Visual-only values sent in the stomp state packet.
     */
    private static final String KEY_BEAST_GOD_ASPECT = "mymod.ochokochi_beast_god_aspect";
    private static final String KEY_VISUAL_SEED = "mymod.ochokochi_visual_seed";
    /**
     * Fixed modifier UUIDs let each modifier be found and removed by ID; every add is guarded by a
     * removal or a presence check, because an attribute holds one modifier per UUID.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_ID = UUID.fromString("a8a2d7a8-1b4a-4b2e-a141-3b7c8e9b9c1d");
    private static final UUID KNOCKBACK_RESISTANCE_MODIFIER_ID = UUID.fromString("bed89b79-b120-4f18-97b7-7adf0a84ac75");
    private static final UUID TARGET_ARMOR_BREAK_MODIFIER_ID = UUID.fromString("e4b8c97a-38ed-4579-a13e-14365bc2fc27");

    // --- Tuning ---
    private static final int CHARGE_PHASE_TICKS = 120;
    /**
     * With the 120-tick base charge, a base cast lasts 200 ticks; kills can stretch the phases to
     * 240 and 160, for a longest cast of 400 ticks.
     */
    private static final int STOMP_PHASE_TICKS = 80;
    private static final int MAX_CHARGE_PHASE_TICKS = 240;
    private static final int MAX_STOMP_PHASE_TICKS = 160;
    /**
     * Attunements 3 and 5 each take 10 ticks off this, so the cooldown is 400, 390 or 380 ticks.
     */
    private static final int BASE_COOLDOWN_TICKS = 400;
    /**
     * Armor break lasts this long after the latest shockwave hit on a target, and each hit
     * restarts the timer.
     */
    private static final int TARGET_ARMOR_BREAK_DURATION_TICKS = 200;
    /**
     * Settlement takes one hit per 10 ticks over this span, so a full settlement is 12 payments.
     */
    private static final int DOT_DURATION_TICKS = 120;
    /**
     * A damage source whose type is in the fantasyweapons:damage_over_time tag counts as damage
     * over time for onEndureDamageOverTime.
     */
    private static final TagKey<DamageType> DAMAGE_OVER_TIME = TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "damage_over_time")
    );
    private static final float ENDURE_DOT_REDUCTION = 0.20F;
    /**
     * Armor penetration modifier that is put on a target only for the length of one shockwave hit.
     */
    private static final UUID STOMP_PENETRATION_MODIFIER_ID = UUID.fromString("5f1c2e7a-8d4b-4c61-9a3e-0b7d2f6c4e19");
    /**
     * Tallies exist only in memory and are never saved; they are dropped at cast start, at finish,
     * on encounter clear and on logout, so bonuses start over each cast.
     */
    private static final Map<UUID, OchokochiStompTally> STOMP_TALLIES = new HashMap<>();

    /**
     * Starts a war stomp cast.
     * @param stack the Ochokochi stack used for the cast
     */
    public static void beginWarStomp(Player player, ItemStack stack) {
        // The cooldown goes on the item of the stack that was used.
        Item item = stack.m_41720_();
        if (player instanceof ServerPlayer serverPlayer) {
            TrainingGroundManager.recordCast(serverPlayer, "ochokochi.war_stomp");
        }
        CompoundTag tag = player.getPersistentData();
        // Computed once and saved under KEY_COOLDOWN_TICKS so a later Rage dispersal knows the
        // full length.
        int cooldownTicks = cooldownTicks(player);

        player.m_36335_().m_41524_(item, cooldownTicks);
        // The start game time; every other handler treats the presence of this key as "stomp
        // active".
        tag.m_128356_(KEY_START, player.m_9236_().m_46467_());
        STOMP_TALLIES.remove(player.m_20148_());
        // Ledger and Rage start at zero for each cast. A settlement already running from an
        // earlier cast keeps its frozen reduction, so zeroing Rage here does not change it.
        tag.m_128405_(KEY_DOT, 0);
        tag.m_128405_(KEY_RAGE, 0);
        tag.m_128405_(KEY_HUD_STYLE, OchokochiAppearanceResolver.hudVariant(stack));
        tag.m_128405_(KEY_SHOCKWAVE_STYLE, OchokochiAppearanceResolver.shockwaveVariant(stack));
        tag.m_128405_(KEY_CHARGE_EXTENSION, 0);
        tag.m_128405_(KEY_STOMP_EXTENSION, 0);
        tag.m_128405_(KEY_COOLDOWN_TICKS, cooldownTicks);
        // Cleared so that only kills made during this cast can trigger Rage dispersal.
        tag.m_128473_(KEY_KILLED);
        tag.m_128379_(KEY_BEAST_GOD_ASPECT, OchokochiAppearanceResolver.hasBeastGodAspect(stack));
        // Random seed sent to clients so they can vary the stomp visuals.
        tag.m_128356_(KEY_VISUAL_SEED, player.m_217043_().m_188505_());
        // Under attunement 4 the player gets absorption for the full cast, 200 ticks at base
        // length.
        if (ochokochi.hasAttunement(player, 4)) {
            applyTidalAbsorption(player, totalDurationTicks(tag), true);
        }
        // Clients learn that phase 1 has started and get the reset ledger right away.
        if (player instanceof ServerPlayer serverPlayer) {
            broadcastStompState(serverPlayer);
            syncLedger(serverPlayer);
        }
    }

    /**
     * True from beginWarStomp until finishWarStomp or clearEncounterRuntime removes the start key.
     */
    public static boolean isWarStompActive(Player player) {
        return player.getPersistentData().m_128441_(KEY_START);
    }

    /**
     * Ends the cast early through the normal finish path, so damage stored so far still goes into
     * settlement; onTickDOT then holds that settlement while Daluo is active.
     */
    public static void cancelWarStompForDaluo(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(KEY_START)) {
            return;
        }
        finishWarStomp(player);
    }

    /**
     * Ends the war stomp and starts settling the stored damage over time.
     */
    private static void finishWarStomp(Player player) {
        CompoundTag tag = player.getPersistentData();
        STOMP_TALLIES.remove(player.m_20148_());
        // Read before cleanupChargeEffects, which removes this flag.
        boolean killed = tag.m_128471_(KEY_KILLED);

        // Must run before cleanup, because cleanup removes KEY_DOT, which this call copies into
        // the pending debt.
        startDotSettlement(player);

        cleanupChargeEffects(player);

        // A kill under attunement 2 shortens the cooldown and grants absorption; otherwise the
        // stored cooldown length is no longer needed and is dropped.
        if (killed && ochokochi.hasAttunement(player, 2)) {
            applyRageDispersal(player);
        } else {
            tag.m_128473_(KEY_COOLDOWN_TICKS);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            broadcastStompEnded(serverPlayer);
            syncLedger(serverPlayer);
        }
    }

    /**
     * Clears the war stomp, damage ledger and Rage state and tells the client the ledger is empty.
     */
    public static void clearEncounterRuntime(ServerPlayer player) {
        // Unlike finishWarStomp, this throws the stored and pending damage away instead of
        // settling it.
        CompoundTag tag = player.getPersistentData();
        STOMP_TALLIES.remove(player.m_20148_());
        // Charge effects and the client stomp visuals exist only while a cast is active, so
        // cleanup and the end broadcast happen only then.
        if (tag.m_128441_(KEY_START)) {
            cleanupChargeEffects(player);
            broadcastStompEnded(player);
        }
        // Removing the settlement keys stops a running settlement, since onTickDOT returns when
        // KEY_DOT_TICKS is missing.
        tag.m_128473_(KEY_DOT);
        tag.m_128473_(KEY_DOT_PENDING);
        tag.m_128473_(KEY_DOT_TICKS);
        tag.m_128473_(KEY_DOT_RAGE_REDUCTION);
        tag.m_128473_(KEY_RAGE);
        tag.m_128473_(KEY_HUD_STYLE);
        tag.m_128473_(KEY_SHOCKWAVE_STYLE);
        tag.m_128473_(KEY_KILLED);
        tag.m_128473_(KEY_CHARGE_EXTENSION);
        tag.m_128473_(KEY_STOMP_EXTENSION);
        tag.m_128473_(KEY_COOLDOWN_TICKS);
        ModMessages.sendToPlayer(SyncDotToClientPacket.cleared(), player);
    }

    /**
     * Example: with attunements 3 and 5 this returns 400 - 10 - 10 = 380 ticks.
     */
    private static int cooldownTicks(Player player) {
        int cooldownTicks = BASE_COOLDOWN_TICKS;
        if (ochokochi.hasAttunement(player, 3)) {
            cooldownTicks -= 10;
        }
        if (ochokochi.hasAttunement(player, 5)) {
            cooldownTicks -= 10;
        }
        return cooldownTicks;
    }

    // --- War stomp progress ---
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, at the END phase, on the server level only.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128441_(KEY_START)) {
            long startTime = tag.m_128454_(KEY_START);
            long currentTime = player.m_9236_().m_46467_();
            long timeSinceStart = currentTime - startTime;

            // When the total length is reached the cast ends on that tick and no charge or stomp
            // effects are applied. Kill extensions can move this limit while the cast runs.
            if (timeSinceStart >= totalDurationTicks(tag)) {
                finishWarStomp(player);
            } else {
                // The equality is true on a single tick, the first tick of phase 2, so clients get
                // exactly one phase-change update here.
                if (timeSinceStart == chargeDurationTicks(tag)
                        && player instanceof ServerPlayer serverPlayer) {
                    broadcastStompState(serverPlayer);
                }
                applyChargeEffects(player, timeSinceStart);
            }
        }
    }

    // --- Damage settlement ---
    
    private static void startDotSettlement(Player player) {
        // When there is no debt, Rage and the HUD style are cleared right away, because no
        // settlement HUD will follow.
        CompoundTag tag = player.getPersistentData();
        int totalDot = tag.m_128451_(KEY_DOT);
        if (totalDot > 0) {
            tag.m_128405_(KEY_DOT_PENDING, totalDot);
            tag.m_128405_(KEY_DOT_TICKS, DOT_DURATION_TICKS);
            // Freezes the reduction from the Rage earned in this cast, e.g. 20 Rage without
            // attunement 4 stores 0.15.
            tag.m_128350_(KEY_DOT_RAGE_REDUCTION, rageReduction(player, tag.m_128451_(KEY_RAGE)));
        } else {
            tag.m_128473_(KEY_RAGE);
            tag.m_128473_(KEY_HUD_STYLE);
        }
        if (player.m_9236_().m_5776_()) {
            player.m_9236_().m_5594_(player, player.m_20183_(),
                    SoundEvents.f_215762_, SoundSource.PLAYERS, 0.7F, 1.0F);
        }
    }

    /**
     * Removes only cast-time state; Rage, HUD style, cooldown length and settlement keys stay,
     * because settlement and Rage dispersal still read them.
     */
    private static void cleanupChargeEffects(Player player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(KEY_START);
        tag.m_128473_(KEY_DOT);
        tag.m_128473_(KEY_SHOCKWAVE_STYLE);
        tag.m_128473_(KEY_KILLED);
        tag.m_128473_(KEY_CHARGE_EXTENSION);
        tag.m_128473_(KEY_STOMP_EXTENSION);
        tag.m_128473_(KEY_BEAST_GOD_ASPECT);
        tag.m_128473_(KEY_VISUAL_SEED);

        // The flag makes sure the armor penalty is removed only if it was applied.
        if (tag.m_128471_(KEY_ARMOR_REDUCED)) {
            applyArmorReduction(player, false);
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }
        // Undoes the other cast effects: the tidal absorption this ability granted, the forced
        // step height and the knockback resistance.
        removeTidalAbsorption(player);
        StepHeightHandler.clearForcedStepHeight(player);
        applyKnockbackResistance(player, false);
    }

    /**
     * Flat -6 armor while casting; the presence check keeps the per-tick calls from
     * applyChargeEffects from adding it twice.
     */
    private static void applyArmorReduction(Player player, boolean add) {
        AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
        if (armorAttr == null) {
            return;
        }

        boolean hasModifier = armorAttr.m_22111_(ARMOR_REDUCTION_MODIFIER_ID) != null;
        if (add) {
            if (!hasModifier) {
                AttributeModifier armorReduction = new AttributeModifier(
                        ARMOR_REDUCTION_MODIFIER_ID,
                        "Ochokochi Charge Armor Reduction",
                        -6.0,
                        AttributeModifier.Operation.ADDITION
                );
                armorAttr.m_22118_(armorReduction);
            }
        } else if (hasModifier) {
            armorAttr.m_22120_(ARMOR_REDUCTION_MODIFIER_ID);
        }
    }

    private static void applyKnockbackResistance(Player player, boolean add) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) {
            return;
        }
        // Removing first and then adding means repeated calls with add true leave exactly one +1.0
        // modifier, and add false only removes it.
        attribute.m_22120_(KNOCKBACK_RESISTANCE_MODIFIER_ID);
        if (add) {
            attribute.m_22118_(new AttributeModifier(
                    KNOCKBACK_RESISTANCE_MODIFIER_ID,
                    "Ochokochi War Stomp Knockback Resistance",
                    1.0D,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    /**
     * Turns the remaining cooldown fraction into ticks using the stored total, subtracts 60 and
     * puts the result back. Example: 400 total with 0.75 left gives 300 ticks, then 240. With 60
     * ticks or fewer left the cooldown ends.
     */
    private static void applyRageDispersal(Player player) {
        Item ochokochiItem = MyMod.Ochokochi.get();
        ItemCooldowns cooldowns = player.m_36335_();
        if (cooldowns.m_41519_(ochokochiItem)) {
            float remainingPct = cooldowns.m_41521_(ochokochiItem, 0.0F);
            int total = player.getPersistentData().m_128451_(KEY_COOLDOWN_TICKS);
            // Falls back to the base length if the stored total is missing or not positive.
            if (total <= 0) {
                total = BASE_COOLDOWN_TICKS;
            }
            int remainingTicks = (int) (remainingPct * total);
            int newTicks = Math.max(0, remainingTicks - 60);
            cooldowns.m_41527_(ochokochiItem);
            if (newTicks > 0) {
                cooldowns.m_41524_(ochokochiItem, newTicks);
            }
        }

        // Also grants absorption at amplifier 1 for 200 ticks, unless a stronger absorption is
        // already active.
        refreshAbsorptionEffect(player, 1, 200);
        player.getPersistentData().m_128473_(KEY_COOLDOWN_TICKS);
    }

    /**
     * Does nothing and returns false when the existing absorption has a higher amplifier.
     * Otherwise it removes any equal or weaker one and adds a fresh instance, so the new duration
     * replaces the old one even if it is shorter.
     */
    private static boolean refreshAbsorptionEffect(Player player, int amplifier, int durationTicks) {
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        if (existing != null && existing.m_19564_() > amplifier) {
            return false;
        }
        if (existing != null) {
            player.m_21195_(MobEffects.f_19617_);
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, durationTicks, amplifier, false, false, true));
        return true;
    }

    /**
     * Does nothing if a stronger absorption (amplifier above 1) is active; the duration is never
     * less than 1 tick.
     */
    private static void applyTidalAbsorption(Player player, int durationTicks, boolean refreshHearts) {
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        if (existing != null && existing.m_19564_() > 1) {
            return;
        }
        int duration = Math.max(1, durationTicks);
        // With refreshHearts true the effect is removed and re-added; with false it is only added,
        // which extendWarStomp uses to lengthen the absorption already granted.
        if (refreshHearts) {
            if (!refreshAbsorptionEffect(player, 1, duration)) {
                return;
            }
        } else {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19617_,
                    duration,
                    1,
                    false,
                    false,
                    true
            ));
        }
        // The flag and expiry record what this ability granted, so removeTidalAbsorption removes
        // only that.
        player.getPersistentData().m_128379_(KEY_TIDAL_ABSORPTION, true);
        player.getPersistentData().m_128356_(KEY_TIDAL_ABSORPTION_EXPIRES, player.m_9236_().m_46467_() + duration);
    }

    private static void removeTidalAbsorption(Player player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128471_(KEY_TIDAL_ABSORPTION)) {
            return;
        }
        MobEffectInstance existing = player.m_21124_(MobEffects.f_19617_);
        // Example: expiry at 1000 and time now 900 give 100 expected ticks, so an amplifier-1
        // absorption with up to 105 ticks left is removed, while one with 300 ticks left stays.
        long expectedRemaining = Math.max(0L, tag.m_128454_(KEY_TIDAL_ABSORPTION_EXPIRES) - player.m_9236_().m_46467_());
        // Only remove the absorption this ability granted, not a stronger or longer one from elsewhere
        if (existing != null
                && existing.m_19564_() == 1
                && existing.m_19557_() <= expectedRemaining + 5L) {
            player.m_21195_(MobEffects.f_19617_);
        }
        // The tracking keys are cleared whether or not the effect was removed.
        tag.m_128473_(KEY_TIDAL_ABSORPTION);
        tag.m_128473_(KEY_TIDAL_ABSORPTION_EXPIRES);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only players with an active stomp are affected; other damage goes through as normal.
        if (!(event.getEntity() instanceof Player player)) return;
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) return;

        // Damage taken during the stomp is stored and paid later
        float incoming = event.getAmount();
        // Canceling the event stops all health loss; the amount is only written into the ledger.
        event.setCanceled(true);

        int stored = tag.m_128451_(KEY_DOT);
        // Rounded to the nearest int, e.g. 3.4 adds 3 and 3.5 adds 4, so a hit below 0.5 adds
        // nothing.
        tag.m_128405_(KEY_DOT, stored + Math.round(incoming));
        if (player instanceof ServerPlayer serverPlayer) {
            syncLedger(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onTickDOT(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;

        CompoundTag tag = player.getPersistentData();
        // Runs only while a settlement exists.
        if (!tag.m_128441_(KEY_DOT_TICKS)) return;
        // While Daluo is active the countdown does not advance, so settlement picks up where it
        // stopped once Daluo ends.
        if (YingJieAscensionManager.isDaluoActive(player)) return;

        int pending = tag.m_128451_(KEY_DOT_PENDING);
        int ticks = tag.m_128451_(KEY_DOT_TICKS);
        // When settlement finishes, its keys go. Rage and HUD style go too, unless a new cast has
        // already started and is using them.
        if (pending <= 0 || ticks <= 0) {
            tag.m_128473_(KEY_DOT_PENDING);
            tag.m_128473_(KEY_DOT_TICKS);
            tag.m_128473_(KEY_DOT_RAGE_REDUCTION);
            if (!tag.m_128441_(KEY_START)) {
                tag.m_128473_(KEY_RAGE);
                tag.m_128473_(KEY_HUD_STYLE);
            }
            if (player instanceof ServerPlayer serverPlayer) {
                syncLedger(serverPlayer);
            }
            return;
        }

        // One hit every 10 ticks, splitting the remaining debt evenly over the hits left
        if (ticks % 10 == 0) {
            // Example: 100 debt at 120 ticks is 12 hits left, so this hit is 8.33 and pending
            // becomes (int) 91.67 = 91; at 10 ticks the last hit pays all that remains.
            int remainingHits = ticks / 10;
            if (remainingHits <= 0) remainingHits = 1;

            float damageThisTick = (float) pending / remainingHits;
            // Cutting to an int can end a small debt early. Example: 5 over 12 hits leaves 4, 3,
            // 2, 1, then 0, and on the next tick the cleanup branch runs.
            tag.m_128405_(KEY_DOT_PENDING, (int) (pending - damageThisTick));
            
            // Uses the reduction frozen at settlement start and falls back to live Rage only if
            // that key is missing.
            float rageReduction = tag.m_128441_(KEY_DOT_RAGE_REDUCTION)
                    ? tag.m_128457_(KEY_DOT_RAGE_REDUCTION)
                    : rageReduction(player, tag.m_128451_(KEY_RAGE));
            // The debt is always reduced by at least 10%, and by 30% under attunement 1.
            float chengJieReduction = ochokochi.hasAttunement(player, 1) ? 0.30F : 0.10F;
            
            // The reductions multiply: with 20 Rage (0.15) and 0.10, a hit of 8.33 becomes 8.33 ×
            // 0.85 × 0.9 ≈ 6.37, and no hit is ever below 0.1.
            float totalReductionMultiplier = (1.0F - rageReduction) * (1.0F - chengJieReduction);
            damageThisTick *= totalReductionMultiplier;
            damageThisTick = Math.max(0.1F, damageThisTick);

            // The damage type is resolved from the level's registry using the OCHOKOCHI_TOLL key.
            player.m_6469_(new DamageSource(player.m_9236_()
                    .m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(ModDamageSources.OCHOKOCHI_TOLL)), damageThisTick);
            tag.m_128405_(KEY_DOT_TICKS, ticks - 1);

            if (player instanceof ServerPlayer serverPlayer) {
                syncLedger(serverPlayer);
            }
        } else {
            // The ticks between hits only count down.
            tag.m_128405_(KEY_DOT_TICKS, ticks - 1);
        }
    }

    /**
     * Without attunement 4 each Rage gives 0.75%, capped at 80% from 107 Rage; with it each gives
     * 2%, capped at 90% from 45 Rage. Negative Rage counts as 0.
     */
    private static float rageReduction(Player player, int rage) {
        boolean enhancedRage = ochokochi.hasAttunement(player, 4);
        float reductionPerStack = enhancedRage ? 0.020F : 0.0075F;
        float reductionCap = enhancedRage ? 0.90F : 0.80F;
        return Math.min(reductionCap, reductionPerStack * Math.max(0, rage));
    }

    /**
     * Must stay equal to the caps in rageReduction, because syncLedger divides by it to get a 0–1
     * ratio.
     */
    private static float rageCap(Player player) {
        return ochokochi.hasAttunement(player, 4) ? 0.90F : 0.80F;
    }

    private static int hudStyle(Player player) {
        // A missing key reads as 0, the first style.
        return Mth.m_14045_(player.getPersistentData().m_128451_(KEY_HUD_STYLE), 0, 3);
    }

    private static int shockwaveStyle(Player player) {
        CompoundTag tag = player.getPersistentData();
        // Gives -1 once cleanup has removed the key, and otherwise a value clamped to -1..5.
        return tag.m_128441_(KEY_SHOCKWAVE_STYLE)
                ? Mth.m_14045_(tag.m_128451_(KEY_SHOCKWAVE_STYLE), -1, 5)
                : -1;
    }

    private static void syncLedger(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Fraction of the debt left after the 10% or 30% base reduction, matching onTickDOT.
        float keep = 1.0F - (ochokochi.hasAttunement(player, 1) ? 0.30F : 0.10F);
        boolean active = tag.m_128441_(KEY_START);
        boolean settling = tag.m_128441_(KEY_DOT_TICKS) && tag.m_128451_(KEY_DOT_PENDING) > 0;
        int rage = tag.m_128451_(KEY_RAGE);
        float activeReduction = rageReduction(player, rage);
        float pendingReduction = tag.m_128441_(KEY_DOT_RAGE_REDUCTION)
                ? tag.m_128457_(KEY_DOT_RAGE_REDUCTION)
                : activeReduction;
        float activeDot = active ? tag.m_128451_(KEY_DOT) : 0.0F;
        float pendingDot = settling ? tag.m_128451_(KEY_DOT_PENDING) : 0.0F;
        // Example: 50 stored while active, 10 Rage, neither attunement: keep 0.9 gives 45 debt,
        // and toll is 45 × (1 - 0.075) ≈ 41.6. The toll does not include the 0.1 minimum per hit.
        float debt = (activeDot + pendingDot) * keep;
        float toll = activeDot * keep * (1.0F - activeReduction)
                + pendingDot * keep * (1.0F - pendingReduction);
        // The HUD gauge shows live Rage during the cast and the frozen value during settlement;
        // e.g. 0.075 / 0.80 gives a ratio of about 0.09.
        float reduction = active ? activeReduction : pendingReduction;
        float rageRatio = Mth.m_14036_(reduction / rageCap(player), 0.0F, 1.0F);
        int settleTicks = settling ? Math.max(0, tag.m_128451_(KEY_DOT_TICKS)) : 0;
        ModMessages.sendToPlayer(
                new SyncDotToClientPacket(debt, toll, rage, rageRatio, hudStyle(player), settleTicks),
                player
        );
    }

    /**
     * Sends nothing unless a cast is active; the phase is 1 before the charge ends and 2 after.
     */
    private static void broadcastStompState(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) {
            return;
        }
        long elapsed = Math.max(0L, player.m_9236_().m_46467_() - tag.m_128454_(KEY_START));
        int charge = chargeDurationTicks(tag);
        // The durations include any kill extensions, so it is sent again whenever an extension
        // changes them.
        int stomp = totalDurationTicks(tag) - charge;
        int phase = elapsed < charge ? 1 : 2;
        // Goes to clients within 64 blocks in the same dimension, the caster included.
        ModMessages.sendToAllAround(
                new OchokochiStompStatePacket(
                        player.m_19879_(),
                        phase,
                        (int) Math.min(Integer.MAX_VALUE, elapsed),
                        charge,
                        stomp,
                        tag.m_128471_(KEY_BEAST_GOD_ASPECT),
                        tag.m_128454_(KEY_VISUAL_SEED)
                ),
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                64.0D
        );
    }

    private static void broadcastStompEnded(ServerPlayer player) {
        // Used both when a cast finishes and when the encounter is cleared, with the same 64-block
        // radius.
        ModMessages.sendToAllAround(
                OchokochiStompStatePacket.ended(player.m_19879_()),
                player.m_9236_().m_46472_(),
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                64.0D
        );
    }

    // --- Kills, shockwave and other hooks ---

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Credit goes only to a server player who caused the death and whose stomp is active at
        // that moment.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            CompoundTag tag = player.getPersistentData();
            if (tag.m_128441_(KEY_START)) {
                // The start time identifies this cast, so the delayed callback can tell whether
                // the same cast is still running.
                long castStart = tag.m_128454_(KEY_START);
                DeathConfirmation.after(event, () -> {
                    // Nothing is credited if the killer died or was removed, the stomp ended, or a
                    // new cast started in between.
                    if (!player.m_6084_() || player.m_213877_()
                            || !tag.m_128441_(KEY_START)
                            || tag.m_128454_(KEY_START) != castStart) {
                        return;
                    }
                    // Marks the kill for Rage dispersal, adds one Rage, heals 1 health and updates
                    // the ledger HUD.
                    tag.m_128379_(KEY_KILLED, true);
                    tag.m_128405_(KEY_RAGE, tag.m_128451_(KEY_RAGE) + 1);
                    player.m_5634_(1.0F);
                    syncLedger(player);
                });
            }
        }
    }

    private static void doShockwave(Player player, boolean isEnhanced) {
        Level level = player.m_9236_();
        AABB area = player.m_20191_().m_82400_(3.5D);
        // Targets are living entities within 3.5 blocks of the caster's box, other than the
        // caster, dead entities and the caster's owned legion members.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, e -> e != player && e.m_6084_() && !LegionRelations.isOwnedLegionMember(player, e));

        // Example: an original health of 20 gives a bonus of 4, so a charge pulse deals 8 and an
        // enhanced stomp pulse deals 1 + 2 = 3, although the stomp pulses fire twice as often.
        float bonus = BaoshiRuntime.originalHealth(player) * 0.20F;
        float damage = isEnhanced ? (1.0F + bonus / 2.0F) : (4.0F + bonus);
        // Only under attunement 1 does a tally scale the damage and add armor penetration.
        OchokochiStompTally tally = ochokochi.hasAttunement(player, 1)
                ? STOMP_TALLIES.computeIfAbsent(player.m_20148_(), ignored -> new OchokochiStompTally())
                : null;
        double penetration = 0.0D;
        List<UUID> damagedThisPulse = new ArrayList<>();
        if (tally != null) {
            damage *= tally.damageMultiplier();
            penetration = tally.armorPenetration();
        }
        ServerPlayer trainingOwner = player instanceof ServerPlayer serverPlayer ? serverPlayer : null;

        for (LivingEntity target : targets) {
            // Targets the sanctuary rules refuse get no damage, no armor break and no knockback.
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            boolean wasAlive = target.m_6084_();
            final boolean damaged;
            // For server players the hit is made inside a training damage scope that
            // try-with-resources closes after the hit.
            if (trainingOwner != null) {
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(trainingOwner, "ochokochi.shockwave")) {
                    damaged = hurtByShockwave(player, target, damage, penetration);
                }
            } else {
                damaged = hurtByShockwave(player, target, damage, penetration);
            }
            if (damaged) {
                damagedThisPulse.add(target.m_20148_());
            }
            // Armor break is applied only when the hit landed, and only under attunement 2.
            if (damaged && ochokochi.hasAttunement(player, 2)) {
                applyArmorBreak(target);
            }
            // A target killed by this pulse extends the phase the pulse belongs to under
            // attunement 6; the enhanced flag doubles as the stomp-phase flag.
            if (wasAlive && !target.m_6084_() && ochokochi.hasAttunement(player, 6)) {
                extendWarStomp(player, isEnhanced);
            }

            // Pushes the target horizontally 0.6 away from the caster with a 0.2 upward part, even
            // if the damage did not land; a target at the caster's exact position normalizes to a
            // zero vector and gets only the upward part.
            Vec3 knock = target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(0.6D);
            target.m_5997_(knock.f_82479_, 0.2D, knock.f_82481_);
        }
        // The tally is given the UUIDs hit in this pulse and the game time.
        if (tally != null) {
            tally.recordPulse(damagedThisPulse, level.m_46467_());
        }

        BlockPos center = player.m_20183_();
        // Blocks in the block tag within a 7 × 4 × 7 box around the caster (from -3, -1, -3 to +3,
        // +2, +3) are destroyed without drops, only on the server and only where the sanctuary
        // rules allow.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-3, -1, -3), center.m_7918_(3, 2, 3))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_204336_(BlockTags.f_13035_) && level instanceof ServerLevel serverLevel) {
                if (DoriaSanctuaryRules.checkHarmfulBlock(player, player, serverLevel, pos).allowed()) {
                    level.m_46961_(pos, false);
                }
            }
        }

        Vec3 effectPos = player.m_20182_();
        // The visual uses the same 3.5 radius as the hit box, plus the shockwave style, the
        // caster's yaw and a fresh random seed.
        ModMessages.sendToAllAround(
                OchokochiShockwaveVisualPacket.create(
                        player.m_19879_(),
                        effectPos,
                        3.5F,
                        shockwaveStyle(player),
                        isEnhanced,
                        player.m_146908_(),
                        player.m_217043_().m_188505_()
                ),
                level.m_46472_(),
                effectPos.f_82479_,
                effectPos.f_82480_,
                effectPos.f_82481_,
                64.0D
        );
    }

    private static boolean hurtByShockwave(Player player, LivingEntity target, float damage, double penetration) {
        // Penetration only changes armor when it is above zero and the target has an armor
        // attribute.
        AttributeInstance armor = penetration > 0.0D
                ? target.m_21051_(Attributes.f_22284_)
                : null;
        // Temporary armor penetration, removed again right after the hit
        if (armor != null) {
            // Removes any leftover copy first, so adding it again cannot clash with one already
            // there.
            armor.m_22120_(STOMP_PENETRATION_MODIFIER_ID);
            // Multiplies total armor by 1 - penetration: 0.25 leaves 75% of the armor, and 1 or
            // more leaves none.
            armor.m_22118_(new AttributeModifier(
                    STOMP_PENETRATION_MODIFIER_ID,
                    "Ochokochi War Stomp Armor Penetration",
                    -Math.min(1.0D, penetration),
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        try {
            // The result tells the caller whether the hit landed; the damage source credits the
            // player as the attacker.
            return target.m_6469_(player.m_269291_().m_269075_(player), damage);
        } finally {
            // Done in finally, so the penetration never outlasts the hit even if damage throws.
            if (armor != null) {
                armor.m_22120_(STOMP_PENETRATION_MODIFIER_ID);
            }
        }
    }

    private static void applyArmorBreak(LivingEntity target) {
        CompoundTag tag = target.getPersistentData();
        // Stacks go up by one per landed hit, up to 5, and each hit restarts the 200-tick expiry.
        // Example: a third hit gives -3 armor.
        int stacks = Math.min(5, tag.m_128451_(KEY_TARGET_ARMOR_STACKS) + 1);
        tag.m_128405_(KEY_TARGET_ARMOR_STACKS, stacks);
        tag.m_128356_(KEY_TARGET_ARMOR_EXPIRES, target.m_9236_().m_46467_() + TARGET_ARMOR_BREAK_DURATION_TICKS);
        updateArmorBreakModifier(target, stacks);
    }

    private static void updateArmorBreakModifier(LivingEntity target, int stacks) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) {
            return;
        }
        // Always removes the old modifier first, so its value follows the current stack count; 0
        // stacks only removes it.
        armor.m_22120_(TARGET_ARMOR_BREAK_MODIFIER_ID);
        if (stacks > 0) {
            armor.m_22118_(new AttributeModifier(
                    TARGET_ARMOR_BREAK_MODIFIER_ID,
                    "Ochokochi Shockwave Armor Break",
                    -stacks,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs each tick for every living entity on the server, but does work only for those
        // carrying armor break data.
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag tag = target.getPersistentData();
        if (!tag.m_128441_(KEY_TARGET_ARMOR_EXPIRES)) {
            return;
        }
        // At expiry the modifier and both keys are removed.
        if (target.m_9236_().m_46467_() >= tag.m_128454_(KEY_TARGET_ARMOR_EXPIRES)) {
            updateArmorBreakModifier(target, 0);
            tag.m_128473_(KEY_TARGET_ARMOR_STACKS);
            tag.m_128473_(KEY_TARGET_ARMOR_EXPIRES);
            return;
        }
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        // If stacks are still stored but the attribute lacks the modifier, it is put back from the
        // clamped stack count.
        if (armor != null && armor.m_22111_(TARGET_ARMOR_BREAK_MODIFIER_ID) == null) {
            updateArmorBreakModifier(target, Mth.m_14045_(tag.m_128451_(KEY_TARGET_ARMOR_STACKS), 0, 5));
        }
    }

    private static void extendWarStomp(Player player, boolean stompPhase) {
        CompoundTag tag = player.getPersistentData();
        String key = stompPhase ? KEY_STOMP_EXTENSION : KEY_CHARGE_EXTENSION;
        int baseTicks = stompPhase ? STOMP_PHASE_TICKS : CHARGE_PHASE_TICKS;
        int maxTicks = stompPhase ? MAX_STOMP_PHASE_TICKS : MAX_CHARGE_PHASE_TICKS;
        // Each kill adds 20 ticks to the phase it happened in, up to 120 more for the charge phase
        // and 80 more for the stomp phase.
        int extension = tag.m_128451_(key);
        // Example: a stomp extension of 70 becomes 80; any kill after that returns here and
        // changes nothing.
        if (baseTicks + extension >= maxTicks) {
            return;
        }
        tag.m_128405_(key, Math.min(maxTicks - baseTicks, extension + 20));
        if (player instanceof ServerPlayer serverPlayer) {
            broadcastStompState(serverPlayer);
        }
        // Under attunement 4 the absorption granted by this cast is stretched to the new remaining
        // time without resetting its hearts.
        if (ochokochi.hasAttunement(player, 4) && tag.m_128471_(KEY_TIDAL_ABSORPTION)) {
            long elapsed = player.m_9236_().m_46467_() - tag.m_128454_(KEY_START);
            applyTidalAbsorption(player, (int) Math.max(1L, totalDurationTicks(tag) - elapsed), false);
        }
    }

    /**
     * Gives 120 to 240 ticks; the clamp ignores out-of-range stored values.
     */
    private static int chargeDurationTicks(CompoundTag tag) {
        return CHARGE_PHASE_TICKS
                + Mth.m_14045_(tag.m_128451_(KEY_CHARGE_EXTENSION), 0, MAX_CHARGE_PHASE_TICKS - CHARGE_PHASE_TICKS);
    }

    /**
     * Gives 200 to 400 ticks: charge length plus 80 plus a stomp extension clamped to 0..80.
     */
    private static int totalDurationTicks(CompoundTag tag) {
        int stompExtension = Mth.m_14045_(
                tag.m_128451_(KEY_STOMP_EXTENSION),
                0,
                MAX_STOMP_PHASE_TICKS - STOMP_PHASE_TICKS
        );
        return chargeDurationTicks(tag) + STOMP_PHASE_TICKS + stompExtension;
    }

    /**
     * Checks attunements again during an active cast, so changes take effect right away and not at
     * the next cast.
     */
    public static void refreshAttunement(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(KEY_START)) {
            return;
        }
        boolean ignoresArmorPenalty = ochokochi.hasAttunement(player, 6);
        applyArmorReduction(player, !ignoresArmorPenalty);
        // Under attunement 6 the flag is written and then removed, so it ends up absent, which
        // applyChargeEffects reads the same as false.
        tag.m_128379_(KEY_ARMOR_REDUCED, !ignoresArmorPenalty);
        if (ignoresArmorPenalty) {
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }
        // With attunement 4 absorption is granted for the rest of the cast, refreshing the hearts;
        // without it, the absorption this ability granted is removed.
        if (ochokochi.hasAttunement(player, 4)) {
            long elapsed = player.m_9236_().m_46467_() - tag.m_128454_(KEY_START);
            applyTidalAbsorption(player, (int) Math.max(1L, totalDurationTicks(tag) - elapsed), true);
        } else {
            removeTidalAbsorption(player);
        }
    }

    private static boolean hasItemInInventory(Player player, Item item) {
        // A null player gives false; otherwise two of the inventory's stack lists are searched for
        // a stack of the item.
        if (player == null) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(item)) return true;
        }
        return false;
    }

    /**
     * Reduces damage over time by 20% while the player carries the Ochokochi and has attunement 1,
     * except during a war stomp.
     */
    @SubscribeEvent
    public static void onEndureDamageOverTime(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;

        // Skipped during a stomp, because onLivingDamage stores that damage in the ledger anyway.
        if (player.getPersistentData().m_128441_(KEY_START)) return;

        if (!isDamageOverTime(player, event.getSource())) {
            return;
        }

        if (!ochokochi.hasAttunement(player, 1)) {
            return;
        }

        if (hasItemInInventory(player, MyMod.Ochokochi.get())) {
            float originalAmount = event.getAmount();
            event.setAmount(originalAmount * 0.8F);
        }
    }

    /**
     * Counts a source as damage over time if its type is in the tag, or if it has the listed
     * vanilla type, no causing entity, and the player has the listed effect.
     */
    private static boolean isDamageOverTime(Player player, DamageSource source) {
        if (source.m_269533_(DAMAGE_OVER_TIME)) {
            return true;
        }
        return source.m_276093_(DamageTypes.f_268515_)
                && source.m_7639_() == null
                && player.m_21023_(MobEffects.f_19614_);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the in-memory tally is dropped; the persistent keys stay with the player.
        STOMP_TALLIES.remove(event.getEntity().m_20148_());
    }

    /**
     * Blocks this effect for players carrying the Ochokochi.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (event.getEffectInstance().m_19544_() == MobEffects.f_19612_) {
            
            if (hasItemInInventory(player, MyMod.Ochokochi.get())) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    /**
     * Eating raw meat while carrying the Ochokochi clears that effect and grants a buff.
     */
    @SubscribeEvent
    public static void onPlayerFinishEating(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;

        if (!hasItemInInventory(player, MyMod.Ochokochi.get())) {
            return;
        }
        
        ItemStack foodStack = event.getItem();
        
        // Food in the fantasyweapons:raw_meats item tag triggers this.
        ResourceLocation rawMeatsTagLocation = new ResourceLocation("fantasyweapons", "raw_meats");
        TagKey<Item> rawMeatsTag = ItemTags.create(rawMeatsTagLocation);

		if (foodStack.m_204117_(rawMeatsTag)) {
			if (player.m_21023_(MobEffects.f_19612_)) {
				player.m_21195_(MobEffects.f_19612_);
			}

			// 100 seconds is 2000 ticks, at amplifier 0.
			int duration = 100 * 20;
			player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, 0));
		}
    }

    // --- Internal helpers ---
    private static void applyChargeEffects(Player player, long timeSinceStart) {
        CompoundTag tag = player.getPersistentData();

        // Attunement 6 removes the armor penalty
        if (!ochokochi.hasAttunement(player, 6) && tag.m_128471_(KEY_ARMOR_REDUCED) == false) {
            applyArmorReduction(player, true);
            tag.m_128379_(KEY_ARMOR_REDUCED, true);
        } else if (ochokochi.hasAttunement(player, 6) && tag.m_128471_(KEY_ARMOR_REDUCED) == true) {
            applyArmorReduction(player, false);
            tag.m_128473_(KEY_ARMOR_REDUCED);
        }

        // Step height 2 and knockback resistance are applied again every tick;
        // cleanupChargeEffects clears both.
        StepHeightHandler.forceStepHeight(player, 2.0F);
        AttributeInstance knockbackResistance = player.m_21051_(Attributes.f_22278_);
        if (knockbackResistance != null && knockbackResistance.m_22111_(KNOCKBACK_RESISTANCE_MODIFIER_ID) == null) {
            applyKnockbackResistance(player, true);
        }

        int chargeDuration = chargeDurationTicks(tag);
        // --- Charge phase ---
        if (timeSinceStart < chargeDuration) {
            // Push the player forward along the look direction
            Vec3 forward = player.m_20154_().m_82490_(0.6D);
            // Replaces the horizontal velocity with the look direction scaled by 0.6 and keeps the
            // current vertical velocity.
            player.m_20334_(forward.f_82479_, player.m_20184_().f_82480_, forward.f_82481_);
            player.f_19864_ = true;

            // Shockwave every 10 ticks
            if (timeSinceStart > 0 && timeSinceStart % 10 == 0) {
                doShockwave(player, false);
            }
        }

        // --- Stomp phase ---
        else {
            // A short effect refreshed every stomp tick, so it ends within 20 ticks after the
            // stomp phase does.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1, false, false));
            
            // Sound once a second
            if ((timeSinceStart - chargeDuration) % 20 == 0) {
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            
            // Enhanced shockwave every 5 ticks
            if ((timeSinceStart - chargeDuration) % 5 == 0) {
                doShockwave(player, true);
            }
        }
    }
}
