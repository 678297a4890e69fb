package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The one place that creates the encounter's units. Each comes back configured but not yet added
 * to the level; null when the entity type could not make one.
 */
final class NewKingUnitFactory {
    /** Ordinary old-kingdom soldiers; champions take their health from championBaseHealth. */
    private static final double SOLDIER_HEALTH = 30.0D;
    /**
     * Expedition health is final; no per-player multiplier is applied to allies.
     */
    private static final double EXPEDITION_HEALTH = 60.0D;
    private static final double EXPEDITION_CAPTAIN_HEALTH = 100.0D;

    private NewKingUnitFactory() {
    }

    /** The King in full regalia; scale multiplies his base maximum health. */
    static NewKingBossEntity createBoss(ServerLevel level, UUID encounterId, double scale) {
        NewKingBossEntity boss = ModEntityTypes.NEW_KING_BOSS.get().m_20615_(level);
        // Callers must handle null; nothing has been configured at this point.
        if (boss == null) return null;
        boss.setEncounterId(encounterId);
        boss.configureEquipment();
        AttributeInstance maxHealth = boss.m_21051_(Attributes.f_22276_);
        // Scales the attribute's base value: a base of 200 at scale 1.5 gives 300. Without the
        // attribute, health is left as it is.
        if (maxHealth != null) setMaxHealth(boss, maxHealth.m_22115_() * scale);
        return boss;
    }

    /**
     * A champion carries its legion's relic and its base health; a soldier carries a sword, the
     * iron guard's helm and plate, and 30 health. Both are multiplied by healthMultiplier.
     */
    static OldKingdomLegionEntity createLegionMember(ServerLevel level, UUID encounterId, OldKingdomLegionKind kind,
                                                     boolean champion, double healthMultiplier) {
        OldKingdomLegionEntity entity = ModEntityTypes.OLD_KINGDOM_LEGION.get().m_20615_(level);
        if (entity == null) return null;
        entity.setEncounterId(encounterId);
        entity.setLegionKind(kind);
        entity.setChampion(champion);
        if (champion) {
            // These switches are exhaustive over the enum, so a new kind will not compile here or
            // in championBaseHealth until it is handled.
            Item weapon = switch (kind) {
                case JINJUN -> MyMod.BLAZING_SUN.get();
                case YUESHEN -> MyMod.MOON_RITE.get();
                // The HUGUAN champion carries the same item as a plain soldier; its banner helm is
                // what sets it apart.
                case HUGUAN -> Items.f_42383_;
            };
            entity.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
            entity.m_8061_(EquipmentSlot.HEAD, createBanner(kind));
        } else {
            entity.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGDOM_IRON_GUARD_HELMET.get()));
        }
        // Every legion unit wears this chestplate, champion or not.
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGDOM_IRON_GUARD_CHESTPLATE.get()));
        entity.suppressEquipmentDrops();
        // Example: a JINJUN champion at multiplier 1.5 has 600 health, and a soldier at multiplier
        // 2 has 60.
        setMaxHealth(entity, (champion ? championBaseHealth(kind) : SOLDIER_HEALTH) * healthMultiplier);
        return entity;
    }

    /** An allied skeleton of the Crownless Expedition; the archer draws a bow, the rest swords. */
    static ExpeditionLegionEntity createExpeditionMember(ServerLevel level, UUID encounterId, boolean captain,
                                                         boolean archer) {
        ExpeditionLegionEntity unit = ModEntityTypes.EXPEDITION_LEGION.get().m_20615_(level);
        if (unit == null) return null;
        unit.setEncounterId(encounterId);
        unit.setCaptain(captain);
        unit.setArcher(archer);
        // Archers take the bow item; captains and plain units take the sword item.
        unit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(archer ? Items.f_42411_ : Items.f_42383_));
        unit.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        if (captain) unit.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        unit.suppressEquipmentDrops();
        setMaxHealth(unit, captain ? EXPEDITION_CAPTAIN_HEALTH : EXPEDITION_HEALTH);
        return unit;
    }

    /** Maximum health of one champion before the per-player scaling. */
    static double championBaseHealth(OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> 400.0D;
            case YUESHEN -> 360.0D;
            case HUGUAN -> 320.0D;
        };
    }

    /** The legion's banner, as the officers wear it and the arenas display it. */
    static ItemStack createBanner(OldKingdomLegionKind kind) {
        // This relies on LegionType having constants named exactly like this enum's; a rename on
        // either side makes valueOf throw IllegalArgumentException.
        return LegionBannerFactory.create(LegionType.valueOf(kind.name()));
    }

    private static void setMaxHealth(LivingEntity entity, double health) {
        AttributeInstance maxHealth = entity.m_21051_(Attributes.f_22276_);
        // The maximum changes before current health is set, so the unit starts at its full new
        // health instead of being capped at the old maximum.
        if (maxHealth != null) maxHealth.m_22100_(health);
        entity.m_21153_((float) health);
    }
}
