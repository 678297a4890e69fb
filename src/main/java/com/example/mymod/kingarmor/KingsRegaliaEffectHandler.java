/*
 * Applies the King's Regalia bonuses from a periodic player-tick update and from hurt and fall
 * events. Every twentieth tick, onPlayerTick gets a conquered count from KingConquestTracker when
 * the crown slot matches. It passes that count to the chestplate, leggings and boots updaters,
 * which turn it into layers, write additive attribute modifiers under fixed UUIDs and store
 * percentages in the player's persistent data. The hurt and fall handlers read those stored values
 * later, so a change in conquests reaches them only after the next update. Taking a piece off
 * zeroes its modifier and, for the chestplate and boots, deletes its stored key.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.kingarmor.boss.ExpeditionLegionEntity;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime player handling for the King's Regalia.
 *
 * Attribute bonuses and damage reductions update every 20 ticks.
 * XP gain and auto-recovery care only about the full four-piece set.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class KingsRegaliaEffectHandler {

    /**
     * onPlayerTick does its work only when the player's f_19797_ counter is a multiple of this
     * value, so the updaters, the stored percentages and the recovery counter all advance once per
     * 20 ticks.
     */
    private static final int UPDATE_INTERVAL = 20;
    /**
     * This key holds the recovery counter, which counts update runs and not raw ticks.
     */
    private static final String HEAL_TIMER_KEY = "mymod:kings_heal_timer";

    /** Fixed UUIDs so each modifier can be found and replaced. */
    private static final UUID CHEST_ARMOR_UUID =
            UUID.fromString("a1b2c3d4-e5f6-4789-abcd-111111111111");
    private static final UUID CHEST_TOUGHNESS_UUID =
            UUID.fromString("b1c2d3e4-f5a6-4789-abcd-222222222222");
    private static final UUID LEGGINGS_ATTACK_UUID =
            UUID.fromString("c1d2e3f4-a5b6-4789-abcd-333333333333");
    private static final UUID BOOTS_KNOCKBACK_UUID =
            UUID.fromString("d1e2f3a4-b5c6-4789-abcd-444444444444");

    private KingsRegaliaEffectHandler() {
    }

    /**
     * Slot indices map 3 to the crown, 2 to the chestplate, 1 to the leggings and 0 to the boots.
     * Each updater and event handler below repeats these same indices, so changing one means
     * changing all of them.
     */
    private static boolean isWearingFullKingsSet(Player player) {
        return player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        Player player = event.getEntity();
        ExperienceOrb orb = event.getOrb();

        // This acts only when all four slots match, and passes the orb's m_20801_ value to the
        // player. The event is not cancelled, so the pickup's own handling still runs as well.
        if (isWearingFullKingsSet(player)) {
            player.m_6756_(orb.m_20801_());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work happens only in the END phase, when the level's m_5776_ check is false, and on
        // counter values 20, 40, 60 and so on.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().m_5776_()
                || event.player.f_19797_ % UPDATE_INTERVAL != 0) {
            return;
        }

        Player player = event.player;
        Level level = player.m_9236_();
        BlockPos position = player.m_20183_();
        // This 30-block box is passed to the tracker separately and stays the same whichever aura
        // radius is chosen below.
        AABB attributeArea = new AABB(position).m_82400_(30.0D);
        int conquered = 0;
        if (player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())) {
            // The entity search widens from 30 to 40 blocks only when the full set is worn; the
            // crown alone uses 30.
            double auraRadius = isWearingFullKingsSet(player) ? 40.0D : 30.0D;
            conquered = KingConquestTracker.refresh(player,
                    level.m_45976_(LivingEntity.class,
                            new AABB(position).m_82400_(auraRadius)), attributeArea);
        } else {
            // Without the crown, the tracker drops this player's record and conquered stays 0. The
            // updaters below then compute zero layers, which removes their modifiers.
            KingConquestTracker.clearOwner(player.m_20148_());
        }

        updateChestplate(player, conquered);
        updateLeggings(player, conquered);
        updateBoots(player, conquered);
        updateFullSetRecovery(player);
    }

    /**
     * The chestplate gives 0.5 armor and 1.0 toughness per layer, with bounds 0 and 30 passed to
     * Mth. For example, 12 conquered gives +6 and +12, and the stored 12 makes onPlayerHurt cut
     * damage by 22%.
     */
    private static void updateChestplate(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
            updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID,
                    "KingChestArmor", 0.0D);
            updateModifier(player.m_21051_(Attributes.f_22285_),
                    CHEST_TOUGHNESS_UUID, "KingChestToughness", 0.0D);
            // onPlayerHurt checks the chestplate slot before it reads this key, so a leftover
            // value is never used once the piece is off.
            player.getPersistentData().m_128473_("KingChestDR");
            return;
        }
        int layers = Mth.m_14045_(conquered, 0, 30);
        updateModifier(player.m_21051_(Attributes.f_22284_), CHEST_ARMOR_UUID,
                "KingChestArmor", layers * 0.5D);
        updateModifier(player.m_21051_(Attributes.f_22285_),
                CHEST_TOUGHNESS_UUID, "KingChestToughness", layers * 1.0D);
        // The value is written only when it changes, so a steady count does not rewrite persistent
        // data on every run.
        if (player.getPersistentData().m_128451_("KingChestDR") != layers) {
            player.getPersistentData().m_128405_("KingChestDR", layers);
        }
    }

    private static void updateLeggings(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22281_),
                    LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", 0.0D);
            return;
        }
        // Leggings use a bound of 20, and KingLeggingsAttack gets 0.5 per layer, so 8 layers give
        // +4.
        int layers = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22281_),
                LEGGINGS_ATTACK_UUID, "KingLeggingsAttack", layers * 0.5D);
        // Taking the leggings off removes only the attack modifier; the unequipped branch above
        // leaves this effect alone.
        if (!player.m_21023_(MobEffects.f_19606_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                    600, 0, true, false));
        }
    }

    private static void updateBoots(Player player, int conquered) {
        if (!player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
            updateModifier(player.m_21051_(Attributes.f_22278_),
                    BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", 0.0D);
            player.getPersistentData().m_128473_("KingBootsFallDR");
            return;
        }
        // Boots use a bound of 20. Each layer adds 0.1 to KingBootsKnockback and 5 to the stored
        // fall value, so 6 layers give 0.6 and 30.
        int layers = Mth.m_14045_(conquered, 0, 20);
        updateModifier(player.m_21051_(Attributes.f_22278_),
                BOOTS_KNOCKBACK_UUID, "KingBootsKnockback", layers * 0.1D);
        int fallReduction = layers * 5;
        if (player.getPersistentData().m_128451_("KingBootsFallDR") != fallReduction) {
            player.getPersistentData().m_128405_("KingBootsFallDR", fallReduction);
        }
    }

    /**
     * Keeps at most one modifier per UUID. An equal amount (per Double.compare) returns early.
     * Otherwise the old modifier is removed and a new one is added, and an amount of exactly 0
     * only removes it, which is how every updater clears its bonus.
     */
    private static void updateModifier(AttributeInstance attribute, UUID id,
                                       String name, double amount) {
        // A player whose lookup returns no instance for this attribute is skipped.
        if (attribute == null) {
            return;
        }

        AttributeModifier current = attribute.m_22111_(id);
        if (current != null
                && Double.compare(current.m_22218_(), amount) == 0) {
            return;
        }

        if (current != null) {
            // Removal must come before the add, because the attribute keys modifiers by UUID and a
            // second add under the same id would clash.
            attribute.m_22120_(id);
        }
        if (amount != 0.0D) {
            attribute.m_22118_(new AttributeModifier(
                    id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * The counter rises once per run that passes the comparison below, and at 60 it makes the
     * m_5634_(1.0F) call and restarts at 0. With runs every 20 ticks, that is one call per 1200
     * ticks. When the comparison returns early, the counter is kept as is; only a broken set
     * deletes it.
     */
    private static void updateFullSetRecovery(Player player) {
        if (!isWearingFullKingsSet(player)) {
            player.getPersistentData().m_128473_(HEAL_TIMER_KEY);
            return;
        }
        if (player.m_21223_() >= player.m_21233_()) {
            return;
        }

        int timer = player.getPersistentData().m_128451_(HEAL_TIMER_KEY) + 1;
        if (timer >= 60) {
            player.m_5634_(1.0F);
            timer = 0;
        }
        player.getPersistentData().m_128405_(HEAL_TIMER_KEY, timer);
    }

    // =========================================================================
    // DEFENSE EVENT: chestplate damage reduction
    // =========================================================================
    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        // Unmitigable damage and celestial judgment bypass the chestplate;
        // otherwise it takes 10% plus one percent per stored layer.
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }

        if (event.getEntity() instanceof Player player) {
            boolean celestialJudgment = event.getSource()
                    .m_276093_(ModDamageSources.CELESTIAL_JUDGMENT);
            if (!celestialJudgment && player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())) {
                // For example, 12 stored layers give 22%, so 10 damage becomes 7.8; with 30 stored
                // the cut is 40%. Both hurt handlers in this class multiply the same event amount,
                // so if both apply to one player the factors compound.
                int totalReduction = 10 + player.getPersistentData().m_128451_("KingChestDR");
                event.setAmount(event.getAmount() * (1.0f - (totalReduction / 100.0f)));
            }
        }
    }

    // =========================================================================
    // FALL EVENT: boots reduce fall damage
    // =========================================================================
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get())) {
                // The stored value becomes a fraction added to a base of 0.5, is bounded to 0..1,
                // and the event gets one minus it. With 0 stored, fall damage is halved; with 30
                // stored, the multiplier is 0.8 and the damage factor 0.2.
                float bonusReduction = player.getPersistentData().m_128451_("KingBootsFallDR") / 100.0f;
                float multiplier = 0.5f + bonusReduction;
                multiplier = Mth.m_14036_(multiplier, 0.0f, 1.0f);
                event.setDamageMultiplier(1.0f - multiplier);
            }
        }
    }

    // =========================================================================
    // CONQUERED ENTITIES: reduced damage taken
    // =========================================================================
    /**
     * Guards conquered by their own owner take 25% less damage; other
     * non-monster entities with a friendly conqueror take 35% less.
     * Expedition legion entities are never affected.
     */
    @SubscribeEvent
    public static void onConqueredEntityHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target instanceof ExpeditionLegionEntity) {
            return;
        }

        // A guard gets the 25% cut only when the tracker confirms its own owner conquered it.
        // Either way, a guard returns here and never reaches the 35% branch.
        if (LegionRelations.isGuard(target)) {
            LegionRelations.ownerId(target)
                    .filter(owner -> KingConquestTracker
                            .isConqueredBy(owner, target))
                    .ifPresent(owner -> event.setAmount(
                            event.getAmount() * 0.75F));
            return;
        }

        // Monsters are left out of the 35% cut even when they have a friendly conqueror.
        if (target instanceof Monster
                || !KingConquestTracker.hasFriendlyConqueror(target)) {
            return;
        }
        event.setAmount(event.getAmount() * 0.65F);
    }
}
