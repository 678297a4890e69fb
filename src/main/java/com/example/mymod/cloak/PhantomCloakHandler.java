/*
 * Gives a carried cloak item server-side behaviour through Forge event handlers whose state lives
 * in NBT on the player, the decoy and the struck target. Releasing a long enough sneak, or being
 * attacked, calls fullActivate once that trigger's cooldown has passed; it writes the stance end
 * tick, bumps the stance serial, notifies nearby clients and spawns a decoy that draws hostile
 * mobs. While the stance lasts, the tick, attack, hurt and visibility handlers apply its effects.
 * With attunement 6, onCloakAttack, its delayed task and onCloakKill spend one armor break or
 * cooldown reset per stance serial.
 */
package com.example.mymod.cloak;

import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncDecoyPacket;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PhantomCloakHandler {
    /**
     * Incremented on each activation; identifies one stance so the attunement 6 strike is spent at
     * most once per stance.
     */
    private static final String STANCE_SERIAL = "fantasyweapons:cloak_stance_serial";
    private static final String C6_CONSUMED_SERIAL = "fantasyweapons:cloak_c6_consumed_serial";
    /**
     * Stored on the struck target, not the attacker: game tick when its armor break ends.
     */
    private static final String ARMOR_BREAK_EXPIRES = "fantasyweapons:cloak_armor_break_expires";
    /**
     * UUID of a target hit for at least its current health, awaiting the death check.
     */
    private static final String C6_PENDING_TARGET = "fantasyweapons:cloak_c6_pending_target";
    private static final String C6_PENDING_SERIAL = "fantasyweapons:cloak_c6_pending_serial";
    /**
     * Fixed modifier id, so the armor break can be found, removed and replaced instead of
     * stacking.
     */
    private static final UUID ARMOR_BREAK_ID = UUID.fromString("94d22a3f-8f8c-4720-9df8-28ec83ed9419");

    /**
     * Game tick the stance ends; an absent key reads as zero, so players start out of stance.
     */
    private static final String STANCE_END_TICK = "mymod:cloak_stance_end";
    private static final String SNEAK_START_TICK = "mymod:cloak_sneak_start";
    private static final String COOLDOWN_A = "mymod:cloak_cd_a";
    private static final String COOLDOWN_B = "mymod:cloak_cd_b";

    // ==========================================
    // TICK LOGIC: SNEAK TOGGLE & STANCE EFFECTS
    // ==========================================
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase on the server, which is what makes the ServerPlayer cast
        // valid.
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().m_5776_()) {
            ServerPlayer player = (ServerPlayer) event.player;
            CompoundTag data = player.getPersistentData();
            if (!hasCloak(player)) {
                data.m_128473_(SNEAK_START_TICK);
                return;
            }
            long currentTime = player.m_9236_().m_46467_();

            // 1. Sneak Toggle Tracker
            if (player.m_6144_()) {
                // Only the first sneaking tick is stamped, so holding sneak keeps the original
                // start.
                if (!data.m_128441_(SNEAK_START_TICK)) data.m_128356_(SNEAK_START_TICK, currentTime);
            } else {
                if (data.m_128441_(SNEAK_START_TICK)) {
                    // Activation happens on release: sneaking from tick 100 to 131 without
                    // attunement 2 gives 31 ≥ 30 and fires if COOLDOWN_A is at most 131.
                    long startTime = data.m_128454_(SNEAK_START_TICK);

                    // Attunement 2 shortens the required sneak from 1.5s to 0.5s.
                    int sneakRequirement = hasAttunement(player, 2) ? 10 : 30;

                    if (currentTime - startTime >= sneakRequirement && currentTime >= data.m_128454_(COOLDOWN_A)) {
                        fullActivate(player, 160); // 8 seconds (160 ticks)

                        // Base 10s cooldown; attunement 2 reduces it to 8s (160 ticks)
                        data.m_128356_(COOLDOWN_A, currentTime + (hasAttunement(player, 2) ? 160 : 200));
                    }
                    // Cleared whether or not it fired, so a short or on-cooldown sneak is
                    // discarded and the next one is timed from scratch.
                    data.m_128473_(SNEAK_START_TICK);
                }
            }

            // 2. In-Stance Maintenance Effects (Speed / Invisibility / Resistance)
            if (isInStance(player)) {
                // Core: Speed III
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, 2, false, false, true));

                // Core: Invisibility
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false, true));

                // Attunement 5 adds Resistance II
                if (hasAttunement(player, 5)) {
                    // Like the core effects it lasts 10 ticks and is reapplied every tick, so it
                    // lapses within half a second of the stance ending.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 1, false, false, true));
                }
            }
        }
    }

    // ==========================================
    // DODGE CHANCE & RETREAT TRIGGER ON ATTACK
    // ==========================================
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof Player player && !player.m_9236_().m_5776_()) {
            if (!hasCloak(player)) return;

            float chance = 0.0F;
            if (hasAttunement(player, 1)) {
                // No dodge without attunement 1; with it, 25% in stance, else 17.5% with
                // attunement 3 or 15% without.
                chance = isInStance(player) ? 0.25F : hasAttunement(player, 3) ? 0.175F : 0.15F;
            }
            // A roll of 0.2 dodges in stance (0.2 < 0.25) but not outside it, even with attunement
            // 3 (0.175).
            if (chance > 0.0F && player.m_217043_().m_188501_() < chance) {
                event.setCanceled(true);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 2.0F);
                ((ServerLevel)player.m_9236_()).m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.2D, 0.5D, 0.2D, 0.05D);
                return;
            }

            // Retreat trigger when attacked (3 Sec / 60 Ticks)
            long currentTime = player.m_9236_().m_46467_();
            CompoundTag data = player.getPersistentData();
            // Every undodged attack off cooldown triggers it, whether or not a stance is already
            // running, and fullActivate then sets the end tick to 60 ticks from now.
            if (currentTime >= data.m_128454_(COOLDOWN_B)) {
                fullActivate((ServerPlayer) player, 60); // 3 seconds (60 ticks)

                // Base 20s cooldown; attunement 4 reduces it to 15s (300 ticks)
                data.m_128356_(COOLDOWN_B, currentTime + (hasAttunement(player, 4) ? 300 : 400));
            }
        }
    }

    // ==========================================
    // ATTUNEMENT 1: HALVED DAMAGE TAKEN IN STANCE
    // ==========================================
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Damage that DamageTraits marks as unmitigable is never halved; this check runs before
        // the entity is even looked at.
        if (DamageTraits.unmitigable(event.getSource())) return;
        if (event.getEntity() instanceof Player player && !player.m_9236_().m_5776_()) {
            if (hasCloak(player) && isInStance(player) && hasAttunement(player, 1)) {
                event.setAmount(event.getAmount() * 0.5f);
            }
        }
    }

    // ==========================================
    // CORE: VISIBILITY SCALED TO 1%
    // ==========================================
    @SubscribeEvent
    public static void onVisibilityCheck(LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (hasCloak(player) && isInStance(player)) {
                event.modifyVisibility(0.01D);
            }
        }
    }

    // ==========================================
    // UTILS: FULL ACTIVATE & DECOY SPAWNER
    // ==========================================
    private static void fullActivate(ServerPlayer player, int duration) {
        long currentTime = player.m_9236_().m_46467_();
        // Overwrites any running stance end instead of extending it.
        player.getPersistentData().m_128356_(STANCE_END_TICK, currentTime + duration);
        int serial = player.getPersistentData().m_128451_(STANCE_SERIAL) + 1;
        // Serial 5 becomes 6; an overflow from Integer.MAX_VALUE is stored as 1, so every
        // activated stance has a positive serial, which onCloakAttack requires.
        player.getPersistentData().m_128405_(STANCE_SERIAL, serial <= 0 ? 1 : serial);

        // Play activation sound
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Trigger the afterimage visual
        ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(player.m_19879_(), duration), player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0D);

        spawnDecoy(player);
    }

    /**
     * Builds a decoy at the player's position, flags it in persistent data for the drops, hurt and
     * blinding logic, redirects nearby hostile mobs onto it and schedules its removal 160 ticks
     * later.
     */
    private static void spawnDecoy(ServerPlayer player) {
        ServerLevel level = player.m_284548_();

        // Entity creation may return null; then nothing is spawned and no mob is redirected.
        Silverfish decoy = EntityType.f_20523_.m_20615_(level);
        if (decoy != null) {
            decoy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

            // 1. Raise max health BEFORE setHealth() or it gets clamped to the default max
            AttributeInstance maxHealthAttr = decoy.m_21051_(Attributes.f_22276_);
            if (maxHealthAttr != null) {
                maxHealthAttr.m_22100_(20.0D); // Give it 20 max HP
            }

            // 2. Heal it to full
            decoy.m_21153_(20.0F);

            decoy.m_20225_(true);
            decoy.m_6842_(true);
            decoy.m_21557_(true);
            // onDecoyDrops and onDecoyHurt recognise the decoy only by this flag, and the owner
            // UUID lets the hurt handler find the player again.
            decoy.getPersistentData().m_128379_("mymod:is_decoy", true);
            decoy.getPersistentData().m_128362_("mymod:decoy_owner", player.m_20148_());
            // Both effects last 200 ticks, longer than the 160-tick life scheduled below.
            decoy.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 200, 0, false, false));
            decoy.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0, false, false));
            level.m_7967_(decoy);

            // 3. Make every hostile mob within 12 blocks target the decoy, drawing them off the player
            AABB scanArea = decoy.m_20191_().m_82400_(12.0D);
            // The decoy is excluded explicitly because it is itself a mob inside the box; only
            // living mobs implementing Enemy are retargeted.
            level.m_6443_(Mob.class, scanArea, mob -> mob != decoy && mob instanceof Enemy && mob.m_6084_())
                    .forEach(mob -> mob.m_6710_(decoy));

            // 4. Tell nearby clients about the decoy
            ModMessages.sendToAllAround(new SyncDecoyPacket(decoy.m_19879_(), player.m_19879_(), 160, false), level.m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 128.0D);

            // 5. Delayed Task to remove it after 8 seconds
            DelayedTaskScheduler.scheduleTask(160, () -> {
                // A decoy already removed, for example by onDecoyHurt, fails this check, so no
                // second removal packet is sent.
                if (decoy.m_6084_()) {
                    ModMessages.sendToAllAround(new SyncDecoyPacket(decoy.m_19879_(), 0, 0, true), level.m_46472_(), decoy.m_20185_(), decoy.m_20186_(), decoy.m_20189_(), 128.0D); // Remove client rendering
                    decoy.m_146870_();
                }
            });
        }
    }

    // ==========================================
    // DECOY SAFETY LOGIC
    // ==========================================
    @SubscribeEvent
    public static void onDecoyDrops(LivingDropsEvent event) {
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            // Cancel the event so the decoy drops nothing
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority means the amount seen is the damage after other hurt listeners changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDecoyHurt(LivingHurtEvent event) {
        if (event.getEntity().getPersistentData().m_128471_("mymod:is_decoy")) {
            LivingEntity decoy = event.getEntity();
            float damage = event.getAmount();

            // Only a hit that would leave zero or less health triggers the burst: 20 health and 20
            // damage qualifies, while 19 damage does not and is applied normally.
            if (decoy.m_21223_() - damage <= 0.0F) {
                AABB area = decoy.m_20191_().m_82400_(4.0D);
                // Players are left out of the 4-block radius, so the burst never touches them.
                List<LivingEntity> targets = decoy.m_9236_().m_6443_(LivingEntity.class, area, e -> e != decoy && e.m_6084_() && !(e instanceof Player));

                // Resolved only on a server level with a stored owner UUID; an offline owner gives
                // null.
                ServerPlayer owner =
                        decoy.m_9236_() instanceof ServerLevel serverLevel && decoy.getPersistentData().m_128403_("mymod:decoy_owner")
                                ? serverLevel.m_7654_().m_6846_().m_11259_(decoy.getPersistentData().m_128342_("mymod:decoy_owner"))
                                : null;

                for(LivingEntity e : targets) {
                    // Only blind targets the online owner's sanctuary rules allow
                    if (owner != null && DoriaSanctuaryRules.checkEntities(owner, decoy, e).allowed()) {
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                    }
                }

                decoy.m_9236_().m_5594_(null, decoy.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.0F, 1.5F);
                if (!decoy.m_9236_().f_46443_) {
                    ModMessages.sendToAllAround(new SyncDecoyPacket(decoy.m_19879_(), 0, 0, true), decoy.m_9236_().m_46472_(), decoy.m_20185_(), decoy.m_20186_(), decoy.m_20189_(), 128.0D);
                }
                decoy.m_146870_();
                // Removing the decoy and cancelling the event keeps the lethal damage from being
                // applied, so no death or drops follow.
                event.setCanceled(true);
            }
        }
    }

    private static boolean hasCloak(Player player) {
        // Only these two inventory lists are searched; a cloak elsewhere in the inventory does not
        // count.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof PhantomCloak) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof PhantomCloak) return true;
        }
        return false;
    }

    public static boolean isInStance(Player player) {
        // End tick 1160 at game time 1159 is in stance; at 1160 it is not.
        return player.getPersistentData().m_128454_(STANCE_END_TICK) > player.m_9236_().m_46467_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakAttack(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F) return;

        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (!hasCloak(attacker) || !isInStance(attacker) || !hasAttunement(attacker, 6)) return;

        CompoundTag attackerData = attacker.getPersistentData();
        int stanceSerial = attackerData.m_128451_(STANCE_SERIAL);
        // Serial 0 or below means no activation was recorded; a match means this stance's strike
        // is already used.
        if (stanceSerial <= 0 || attackerData.m_128451_(C6_CONSUMED_SERIAL) == stanceSerial) return;
        attackerData.m_128405_(C6_CONSUMED_SERIAL, stanceSerial);

        LivingEntity target = event.getEntity();
        // 6 damage against 10 health breaks armor now; 10 or more is treated as possibly lethal
        // and deferred a tick.
        if (event.getAmount() < target.m_21223_()) {
            applyArmorBreak(target);
            return;
        }

        // Possibly lethal hit: remember the target so onCloakKill can reset the cooldowns;
        // if it is still alive a tick later, break its armor instead.
        attackerData.m_128362_(C6_PENDING_TARGET, target.m_20148_());
        attackerData.m_128405_(C6_PENDING_SERIAL, stanceSerial);
        // The task rechecks serial and UUID so that a newer pending kill, or keys already cleared
        // by onCloakKill, make it do nothing.
        DelayedTaskScheduler.scheduleTask(1, () -> {
            CompoundTag currentData = attacker.getPersistentData();
            if (currentData.m_128451_(C6_PENDING_SERIAL) != stanceSerial
                    || !currentData.m_128403_(C6_PENDING_TARGET)
                    || !currentData.m_128342_(C6_PENDING_TARGET).equals(target.m_20148_())) return;

            // A target that survived gets the armor break; the pending keys are cleared either
            // way.
            if (target.m_6084_()) applyArmorBreak(target);
            clearPendingKill(currentData);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCloakKill(LivingDeathEvent event) {
        // Acts only when the dying entity is the attacker's pending target, meaning a kill by a
        // strike that onCloakAttack deferred.
        if (event.getEntity().m_9236_().m_5776_() || !(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        CompoundTag attackerData = attacker.getPersistentData();
        if (!attackerData.m_128403_(C6_PENDING_TARGET)
                || !attackerData.m_128342_(C6_PENDING_TARGET).equals(event.getEntity().m_20148_())) return;

        long currentTime = attacker.m_9236_().m_46467_();
        // Setting both cooldowns to the current tick is enough because the activation checks
        // compare with ≥, making either trigger available at once.
        attackerData.m_128356_(COOLDOWN_A, currentTime);
        attackerData.m_128356_(COOLDOWN_B, currentTime);
        clearPendingKill(attackerData);

        attacker.m_284548_().m_8767_(
                ParticleTypes.f_123760_,
                attacker.m_20185_(),
                attacker.m_20186_() + 1.0,
                attacker.m_20189_(),
                24,
                0.35D,
                0.65D,
                0.35D,
                0.08D);
    }

    @SubscribeEvent
    public static void onArmorBreakTick(LivingEvent.LivingTickEvent event) {
        // Runs for every living entity each tick; entities without the expiry key return straight
        // away.
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        CompoundTag data = target.getPersistentData();
        if (!data.m_128441_(ARMOR_BREAK_EXPIRES)) return;

        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        // At or past expiry the modifier and key are removed; before it the modifier is re-added
        // whenever it is absent.
        if (target.m_9236_().m_46467_() >= data.m_128454_(ARMOR_BREAK_EXPIRES)) {
            if (armor != null) armor.m_22120_(ARMOR_BREAK_ID);
            data.m_128473_(ARMOR_BREAK_EXPIRES);
        } else if (armor != null && armor.m_22111_(ARMOR_BREAK_ID) == null) {
            addArmorBreakModifier(armor);
        }
    }

    private static void applyArmorBreak(LivingEntity target) {
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        // Removing first means a repeat hit replaces the modifier and restarts the 120-tick timer
        // instead of stacking.
        armor.m_22120_(ARMOR_BREAK_ID);
        addArmorBreakModifier(armor);
        // A hit at tick 500 lasts until onArmorBreakTick sees tick 620.
        target.getPersistentData().m_128356_(ARMOR_BREAK_EXPIRES, target.m_9236_().m_46467_() + 120L);
    }

    private static void addArmorBreakModifier(AttributeInstance armor) {
        // Flat -6 added to armor: a target with 10 armor drops to 4.
        armor.m_22118_(new AttributeModifier(
                ARMOR_BREAK_ID,
                "Phantom Cloak Unknowable Armor Break",
                -6.0D,
                AttributeModifier.Operation.ADDITION));
    }

    private static void clearPendingKill(CompoundTag data) {
        data.m_128473_(C6_PENDING_TARGET);
        data.m_128473_(C6_PENDING_SERIAL);
    }

    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, "fantasyweapons:phantom_cloak", attunement);
    }
}
