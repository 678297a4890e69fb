/*
 * Gives server-side bonuses to players by how many stacks in their armor slots are
 * KingdomIronGuardArmorItem. With two or more pieces, holding the line adds a stance modifier and
 * cuts incoming damage by 15%, and a full set of four also cuts damage from one tagged source type
 * by 70%. Every 10 server ticks, refresh re-checks each stance and grants resonance modifiers to
 * each full-set player who has a friendly entity within 16 blocks, plus those allies.
 * RESONANCE_TARGETS records who holds resonance so it can be removed once no longer earned and
 * when the server stops.
 */
package com.example.mymod.kingarmor.iron_guard;

import com.example.mymod.combat.DamageTraits;
import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingdomIronGuardHandler {
    /**
     * Fixed UUIDs let each modifier be found, checked and removed on later passes.
     */
    private static final UUID STANCE_KNOCKBACK_UUID = UUID.fromString("8504ef0b-e7d8-4ba3-bbfa-0eb099295910");
    private static final UUID RESONANCE_ARMOR_UUID = UUID.fromString("0e0c19f6-019d-4b2e-8212-a213d3c65d71");
    private static final UUID RESONANCE_SPEED_UUID = UUID.fromString("21ed0ace-bcac-4e60-a7c2-0f3249a52488");

    private static final AttributeModifier STANCE_KNOCKBACK = new AttributeModifier(STANCE_KNOCKBACK_UUID,
            "Kingdom iron guard stance", 1.0D, AttributeModifier.Operation.ADDITION);
    /**
     * RESONANCE_ARMOR adds a flat 1.0 and RESONANCE_SPEED multiplies the final value by 1.05.
     */
    private static final AttributeModifier RESONANCE_ARMOR = new AttributeModifier(RESONANCE_ARMOR_UUID,
            "Kingdom iron guard resonance armor", 1.0D, AttributeModifier.Operation.ADDITION);
    private static final AttributeModifier RESONANCE_SPEED = new AttributeModifier(RESONANCE_SPEED_UUID,
            "Kingdom iron guard resonance speed", 0.05D, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * Keyed by UUID, so an entity near several full-set players is tracked once; the stored entity
     * is what modifiers are stripped from after it leaves the active set.
     */
    private static final Map<UUID, LivingEntity> RESONANCE_TARGETS = new HashMap<>();

    private KingdomIronGuardHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase of ticks whose count is a multiple of 10, so bonuses can lag
        // by up to 10 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 10 != 0) {
            return;
        }
        refresh(event.getServer());
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        int pieces = countPieces(player);
        // The two cuts multiply: a full set holding the line against a tagged 10-damage hit takes
        // 10 * 0.85 * 0.30 = 2.55.
        if (pieces >= 2 && isHoldingLine(player)) {
            event.setAmount(event.getAmount() * 0.85F);
        }
        if (pieces == 4 && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
            event.setAmount(event.getAmount() * 0.30F);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so without this strip and clear its entries would carry into the next
        // server started in the same process.
        for (LivingEntity entity : RESONANCE_TARGETS.values()) {
            removeResonance(entity);
        }
        RESONANCE_TARGETS.clear();
    }

    private static void refresh(MinecraftServer server) {
        Map<UUID, LivingEntity> active = new HashMap<>();

        // The stance is updated for every online player before the full-set check, so it also
        // switches off for players who lost pieces.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            updateStance(player);
            if (countPieces(player) != 4) {
                continue;
            }

            // The player's box grown by 16 blocks on each side; isFriendly excludes the player, so
            // a full-set player alone gains nothing.
            AABB area = player.m_20191_().m_82400_(16.0D);
            Set<LivingEntity> allies = new HashSet<>(player.m_9236_().m_6443_(LivingEntity.class, area,
                    entity -> isFriendly(player, entity)));
            if (allies.isEmpty()) {
                continue;
            }

            active.put(player.m_20148_(), player);
            for (LivingEntity ally : allies) {
                active.put(ally.m_20148_(), ally);
            }
        }

        // Iterates a copy so entries can be removed from RESONANCE_TARGETS inside the loop.
        for (Map.Entry<UUID, LivingEntity> entry : new HashMap<>(RESONANCE_TARGETS).entrySet()) {
            if (!active.containsKey(entry.getKey())) {
                removeResonance(entry.getValue());
                RESONANCE_TARGETS.remove(entry.getKey());
            }
        }

        // Re-applying every active entity each pass is harmless because applyResonance skips
        // modifiers already present.
        for (Map.Entry<UUID, LivingEntity> entry : active.entrySet()) {
            applyResonance(entry.getValue());
            RESONANCE_TARGETS.put(entry.getKey(), entry.getValue());
        }
    }

    private static void updateStance(ServerPlayer player) {
        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback == null) {
            return;
        }
        boolean active = countPieces(player) >= 2 && isHoldingLine(player);
        // Added only when missing, since the same modifier UUID cannot be added to an instance
        // twice.
        if (active && knockback.m_22111_(STANCE_KNOCKBACK_UUID) == null) {
            knockback.m_22118_(STANCE_KNOCKBACK);
        } else if (!active) {
            knockback.m_22120_(STANCE_KNOCKBACK_UUID);
        }
    }

    private static boolean isHoldingLine(ServerPlayer player) {
        // && binds tighter than ||, so the shield test applies only to the item-use branch.
        return player.m_6047_()
                || player.m_6117_() && player.m_21211_().m_41720_() instanceof ShieldItem;
    }

    private static int countPieces(ServerPlayer player) {
        int count = 0;
        for (ItemStack stack : player.m_6168_()) {
            if (stack.m_41720_() instanceof KingdomIronGuardArmorItem) {
                count++;
            }
        }
        return count;
    }

    private static boolean isFriendly(ServerPlayer owner, LivingEntity entity) {
        // Order matters: dead entities, the owner and any Enemy fail first, then legion membership
        // wins, and a tamable passes only if owned by this player, never reaching the general
        // alliance check.
        if (!entity.m_6084_() || entity == owner || entity instanceof Enemy) {
            return false;
        }
        if (LegionRelations.isOwnedLegionMember(owner, entity)) {
            return true;
        }
        if (entity instanceof TamableAnimal tamed) {
            return tamed.m_21830_(owner);
        }
        // A golem is judged only by its own check, never by the player's alliance check.
        if (entity instanceof IronGolem golem) {
            return golem.m_28876_();
        }
        return owner.m_7307_(entity);
    }

    private static void applyResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null && armor.m_22111_(RESONANCE_ARMOR_UUID) == null) {
            armor.m_22118_(RESONANCE_ARMOR);
        }
        if (speed != null && speed.m_22111_(RESONANCE_SPEED_UUID) == null) {
            speed.m_22118_(RESONANCE_SPEED);
        }
    }

    private static void removeResonance(LivingEntity entity) {
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (armor != null) {
            armor.m_22120_(RESONANCE_ARMOR_UUID);
        }
        if (speed != null) {
            speed.m_22120_(RESONANCE_SPEED_UUID);
        }
    }
}
