/*
 * Keeps an advancement trigger told how many Starlight pieces a player wears, and rolls a dodge
 * for wearers when they are attacked. getStarlightArmorCount checks the four armour slots.
 * refreshAttunement reports that count, and the equipment-change listener calls it on every
 * armour-slot change of a server player. The attack listener reuses the count, adds active
 * attunements from ConceptDeconstructionService, and cancels the attack on a successful roll,
 * telling the player and everyone tracking them.
 */
package com.example.mymod.armor;

import com.example.mymod.MyMod;
import com.example.mymod.advancement.StarlightArmorCountTrigger;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.StarlightDodgePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the Starlight set: reports the worn piece count to StarlightArmorCountTrigger
 * whenever it may have changed, and lets the wearer slip blows from attackers, 5% per piece plus
 * 1% per active attunement.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarlightArmorHandler {
    private static final float DODGE_PER_PIECE = 0.05F;
    private static final float DODGE_PER_ATTUNEMENT = 0.01F;

    private StarlightArmorHandler() {
    }

    /**
     * Gives 0 to 4; each slot is tested only against its own Starlight piece.
     */
    private static int getStarlightArmorCount(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.STARLIGHT_CROWN.get())) count++;
        if (player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.STARLIGHT_CHESTPLATE.get())) count++;
        if (player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STARLIGHT_LEGGINGS.get())) count++;
        if (player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.STARLIGHT_BOOTS.get())) count++;
        return count;
    }

    /**
     * Re-reports the piece count; called on login, respawn, dimension change and when the set's
     * attunement changes.
     */
    public static void refreshAttunement(ServerPlayer player) {
        StarlightArmorCountTrigger.INSTANCE.trigger(player, getStarlightArmorCount(player));
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getSlot().m_20743_() == EquipmentSlot.Type.ARMOR
                && event.getEntity() instanceof ServerPlayer player) {
            refreshAttunement(player);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Attacks whose source has no m_7639_ entity, and unmitigable sources, are never dodged.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getSource().m_7639_() == null
                || DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        int pieces = getStarlightArmorCount(player);
        // Without a piece, no dodge is rolled, even with attunements active.
        if (pieces == 0) {
            return;
        }
        int attunements = ConceptDeconstructionService.activeCount(player, CodexEntries.STARLIGHT_SET.entryId(), 6);
        // E.g. 4 pieces and 2 attunements give 0.20 + 0.02 = 0.22, a 22% chance when tested
        // against the random float below.
        float chance = pieces * DODGE_PER_PIECE + attunements * DODGE_PER_ATTUNEMENT;
        if (player.m_217043_().m_188501_() < chance) {
            // Cancelling the attack event stops the blow before any damage is taken; the packet
            // carries the player's entity id for the dodge display.
            event.setCanceled(true);
            ModMessages.sendToTrackingAndSelf(new StarlightDodgePacket(player.m_19879_()), player);
        }
    }
}
