/*
 * Makes the listed Nether mobs ignore a player who wears all four king armour pieces, outside
 * dungeon dimensions. Target changes toward such a player are cleared and cancelled while peace
 * holds. When the wearer hits a listed mob, a deadline 1200 game ticks ahead is saved in the
 * player's persistent data and a punishment squad is spawned. Both handlers read that deadline
 * through isPeaceBroken, so they share it.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonDimensions;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class NetherAllegianceHandler {

    /**
     * Holds the game time until which peace is broken; a missing key counts as peace.
     */
    private static final String PEACE_BROKEN_KEY = "mymod:nether_peace_broken_until";

    // Nether mobs that leave a wearer of the full king set alone
    private static final Set<EntityType<?>> NETHER_MINIONS = Set.of(
        EntityType.f_20511_,
        EntityType.f_20512_,
        EntityType.f_20468_,
        EntityType.f_20453_,
        EntityType.f_20551_,
        EntityType.f_20497_
    );

    @SubscribeEvent
    public static void onTargetAcquired(LivingChangeTargetEvent event) {
        if (!(event.getNewTarget() instanceof ServerPlayer ownedPlayer)) return;
        if (!NETHER_MINIONS.contains(event.getEntity().m_6095_())) return;

        // In dungeon dimensions the listed mobs keep normal targeting.
        if (DungeonDimensions.isDungeon(event.getEntity().m_9236_())) return;

        // Clearing the target and cancelling the event keeps the mob from locking onto the wearer.
        if (isWearingFullKingSet(ownedPlayer) && !isPeaceBroken(ownedPlayer)) {
            ((net.minecraft.world.entity.Mob) event.getEntity()).m_6710_(null);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        // Client-side attacks are ignored, so the deadline and squad are handled only on the
        // server.
        if (player.m_9236_().m_5776_()) return;

        if (!(event.getTarget() instanceof net.minecraft.world.entity.Mob target)) return;

        if (DungeonDimensions.isDungeon(player.m_9236_())) return;

        if (isWearingFullKingSet(player) && NETHER_MINIONS.contains(target.m_6095_())) {
            // Hits during an active window neither extend it nor spawn another squad. An attack at
            // game time 5000 sets 6200, and later hits before 6200 do nothing.
            if (!isPeaceBroken(player)) {
                long breakUntil = player.m_9236_().m_46467_() + 1200L;
                player.getPersistentData().m_128356_(PEACE_BROKEN_KEY, breakUntil);

                PunishmentSquadHandler.spawnPunishmentSquad((ServerPlayer) player);
            }
        }
    }

    /**
     * All four slots must hold king pieces; any missing piece fails the check.
     */
    private static boolean isWearingFullKingSet(net.minecraft.world.entity.player.Player player) {
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get()) &&
               player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get()) &&
               player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get()) &&
               player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }

    private static boolean isPeaceBroken(net.minecraft.world.entity.player.Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Strict less-than, so peace returns at exactly the stored game time.
        return data.m_128441_(PEACE_BROKEN_KEY) &&
               player.m_9236_().m_46467_() < data.m_128454_(PEACE_BROKEN_KEY);
    }
}
