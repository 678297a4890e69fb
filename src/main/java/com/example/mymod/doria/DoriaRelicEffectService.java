/*
 * Decides whether a blessed item grants its bonuses to a player, and keeps three additive
 * attribute modifiers with fixed UUIDs in step with that decision. isActiveFor needs the stack's
 * blessing to name the player as owner, and the world's consecration data must judge that blessing
 * canonical. refreshAttributes applies this test to the item from m_21205_ and to the four armour
 * slots. It then hands one flag per modifier to reconcileModifier, which adds or removes the
 * modifier. Modifiers are looked up by fixed UUID, so repeated refreshes never stack a bonus, and
 * clearAttributes removes all three.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Reconciles stable-UUID attribute modifiers only after a blessed item is verified. */
public final class DoriaRelicEffectService {
    /**
     * These flat amounts use the ADDITION operation. Changing one only affects players whose
     * modifier is removed and added again, because reconcileModifier leaves an existing modifier
     * with the same UUID as it is.
     */
    public static final double ATTACK_DAMAGE_BONUS = 2.0D;
    public static final double ARMOR_BONUS = 2.0D;
    public static final double TOUGHNESS_BONUS = 2.0D;

    /**
     * reconcileModifier finds the modifier it added earlier through these fixed ids. The three
     * must stay distinct, or one bonus would be read as another.
     */
    private static final UUID ATTACK_DAMAGE_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16101");
    private static final UUID ARMOR_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16102");
    private static final UUID TOUGHNESS_ID = UUID.fromString("88e5b069-cf99-48f8-bb82-77dc99a16103");

    private DoriaRelicEffectService() { }

    /**
     * Returns false for a null stack, a stack that passes m_41619_, a set level flag f_46443_ or
     * an unreachable server. Otherwise the blessing must exist, name this player as owner and be
     * canonical in saved data, so a copy owned by someone else grants nothing.
     */
    public static boolean isActiveFor(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()
                || player.m_9236_().f_46443_) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        DoriaBlessingIdentity identity = DoriaItemIdentity.readBlessing(stack).orElse(null);
        return identity != null
                && identity.ownerId().equals(player.m_20148_())
                && DoriaConsecrationSavedData.get(server).isCanonical(identity);
    }

    /**
     * Unlike isActiveFor, this has no owner test, so it holds for a canonical blessed item whoever
     * carries it.
     */
    public static boolean isCanonical(MinecraftServer server, ItemStack stack) {
        return server != null
                && stack != null
                && !stack.m_41619_()
                && DoriaItemIdentity.readBlessing(stack)
                        .filter(DoriaConsecrationSavedData.get(server)::isCanonical)
                        .isPresent();
    }

    /** True when the stack carries a blessing marker owned by the player. */
    public static boolean isOwnedMarkerFor(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        // This checks ownership only and never consults saved data, so a blessing no longer
        // canonical still counts here.
        return DoriaItemIdentity.readBlessing(stack)
                .filter(identity -> identity.ownerId().equals(player.m_20148_()))
                .isPresent();
    }

    /**
     * Both conditions are required: the item must be DIVINE_BOOTS, and it must also pass the full
     * ownership and canonical check.
     */
    public static boolean unlocksDivineBoots(Player player, ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_150930_(MyMod.DIVINE_BOOTS.get())
                && isActiveFor(player, stack);
    }

    public static void refreshAttributes(ServerPlayer player) {
        // The attack bonus needs the m_21205_ item to be active and also classified WEAPON, so an
        // active ARMOR relic there grants nothing.
        boolean weaponActive = isActiveFor(player, player.m_21205_())
                && DoriaRelicClassifier.classify(player.m_21205_()) == DoriaRelicType.WEAPON;
        // Armor and toughness share this flag. The loop stops at the first active ARMOR piece, so
        // wearing several relics still gives a single +2.0 of each.
        boolean armorActive = false;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack equipped = player.m_6844_(slot);
            if (isActiveFor(player, equipped)
                    && DoriaRelicClassifier.classify(equipped) == DoriaRelicType.ARMOR) {
                armorActive = true;
                break;
            }
        }
        reconcileModifier(player, Attributes.f_22281_, ATTACK_DAMAGE_ID,
                "Doria relic attack damage", ATTACK_DAMAGE_BONUS, weaponActive);
        reconcileModifier(player, Attributes.f_22284_, ARMOR_ID,
                "Doria relic armor", ARMOR_BONUS, armorActive);
        reconcileModifier(player, Attributes.f_22285_, TOUGHNESS_ID,
                "Doria relic armor toughness", TOUGHNESS_BONUS, armorActive);
    }

    public static void clearAttributes(ServerPlayer player) {
        reconcileModifier(player, Attributes.f_22281_, ATTACK_DAMAGE_ID,
                "Doria relic attack damage", ATTACK_DAMAGE_BONUS, false);
        reconcileModifier(player, Attributes.f_22284_, ARMOR_ID,
                "Doria relic armor", ARMOR_BONUS, false);
        reconcileModifier(player, Attributes.f_22285_, TOUGHNESS_ID,
                "Doria relic armor toughness", TOUGHNESS_BONUS, false);
    }

    /**
     * Idempotent. With active false it removes the modifier if one is present, and with active
     * true it adds one only when none with this UUID exists. For example, two refreshes with
     * active true leave exactly one +2.0 modifier. An attribute the player lacks is skipped.
     */
    private static void reconcileModifier(ServerPlayer player,
                                          Attribute attribute,
                                          UUID id, String name, double amount, boolean active) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        if (!active) {
            if (existing != null) {
                instance.m_22130_(existing);
            }
            return;
        }
        if (existing == null) {
            instance.m_22118_(new AttributeModifier(
                    id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }
}
