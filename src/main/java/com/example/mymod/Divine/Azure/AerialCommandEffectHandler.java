/*
 * Ties the Azure Command chestplate to flight and damage each server tick. When the chest slot
 * holds the chestplate, the Azure Command flight source is registered; otherwise it is removed. A
 * -8 additive modifier is applied while the wearer is outside creative and spectator, has the
 * ability flag f_35935_ set, and is not godified, and it is removed otherwise. reconcileFlight
 * repeats the flight step and then reconciles at once, and the hurt handler cuts damage for
 * grounded wearers.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class AerialCommandEffectHandler {

    /**
     * The fixed UUID lets each tick look up its own modifier. The presence check before adding
     * keeps only one copy on the attribute, and removal by this UUID undoes exactly what was
     * added.
     */
    private static final UUID ARMOR_REDUCTION_MODIFIER_UUID = UUID.fromString("d6d9e2fa-4cbd-4c09-a79e-3b2a38c3d1d7");

    /**
     * isStillValid re-reads the chest slot, so FlightSourceManager can drop this source even
     * between the tick's register and remove calls.
     */
    private static final FlightSource AZURE_COMMAND_FLIGHT = new FlightSource() {
        @Override public String id() {
            return FlightSourceIds.AZURE_COMMAND;
        }

        @Override public boolean grantsMayfly() {
            return true;
        }

        @Override public boolean isStillValid(ServerPlayer player) {
            return player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        }
    };
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the work runs once per player tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            boolean currentlyWearing = player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());

            if (currentlyWearing) {
                FlightSourceManager.register(player, AZURE_COMMAND_FLIGHT);
            } else {
                FlightSourceManager.remove(player, FlightSourceIds.AZURE_COMMAND);
            }
            GameType mode = player.f_8941_.m_9290_();
            boolean isGodified = GodformHandler.isGodified(player);

            // Example: a survival wearer with f_35935_ set who is not godified gets the modifier.
            // If that player switches to creative, becomes godified or clears the flag, the else
            // branch removes it on the next tick.
            if (currentlyWearing && mode != GameType.CREATIVE && mode != GameType.SPECTATOR && player.m_150110_().f_35935_ && !isGodified) {
                if (player.m_21051_(Attributes.f_22284_) != null && player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) == null) {
                    AttributeModifier modifier = new AttributeModifier(ARMOR_REDUCTION_MODIFIER_UUID, "Flying Armor Reduction", -8.0, AttributeModifier.Operation.ADDITION);
                    player.m_21051_(Attributes.f_22284_).m_22118_(modifier);
                }
            } else {
                 // The null and presence checks make removal a no-op when there is nothing to
                 // remove, so this branch can run every tick.
                 if (player.m_21051_(Attributes.f_22284_) != null && player.m_21051_(Attributes.f_22284_).m_22111_(ARMOR_REDUCTION_MODIFIER_UUID) != null) {
                    player.m_21051_(Attributes.f_22284_).m_22120_(ARMOR_REDUCTION_MODIFIER_UUID);
                }
            }
        }
    }

    /**
     * Gives callers outside the tick the same register-or-remove decision and then calls
     * FlightSourceManager.reconcile, so flight state updates without waiting for the next tick.
     */
    public static void reconcileFlight(ServerPlayer player) {
        boolean wearing = player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
        if (wearing) {
            FlightSourceManager.register(player, AZURE_COMMAND_FLIGHT);
        } else {
            FlightSourceManager.remove(player, FlightSourceIds.AZURE_COMMAND);
        }
        FlightSourceManager.reconcile(player);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Unmitigable damage is returned before any other check, so the reduction never applies to
        // it, wearer or not.
        if (DamageTraits.unmitigable(event.getSource())) return;
        if (event.getEntity() instanceof Player player) {
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;
            // This reads armor index 2 of the inventory rather than EquipmentSlot.CHEST. An empty
            // stack or any other item returns early.
            ItemStack chest = player.m_150109_().m_36052_(2);
            if (chest.m_41619_() || chest.m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) return;
            if (!player.m_150110_().f_35935_) {
                // Applies only while f_35935_ is false. Example: 10 damage becomes 9.0.
                event.setAmount(event.getAmount() * 0.9f);
            }
        }
    }
}
