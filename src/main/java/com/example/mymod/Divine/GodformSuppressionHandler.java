package com.example.mymod.Divine;

import com.example.mymod.Divine.Azure.AzureCommandChestplate;
import com.example.mymod.Divine.DivineBoots.DivineBoots;
import com.example.mymod.Divine.WhiteAsh.WhiteAsh;
import com.example.mymod.Divine.watcherhelmet.WatcherHelmet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps, per entity, the game time until which its godform damage rule is suppressed. Entries are
 * dropped once read past their end, on death, logout and when the server stops.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GodformSuppressionHandler {
    /**
     * Keyed by UUID and written only from server-side levels. Values are game times on the
     * entity's own level.
     */
    private static final Map<UUID, Long> SUPPRESSED_UNTIL = new HashMap<>();

    private GodformSuppressionHandler() {
    }

    public static boolean isSuppressed(Player player) {
        // Players use the same lookup. The cast only selects the private overload.
        return isSuppressed((LivingEntity) player);
    }

    private static boolean isSuppressed(LivingEntity entity) {
        Long until = SUPPRESSED_UNTIL.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        // The window ends before its end time. At a game time equal to the stored end the rule
        // applies again, and the entry is removed on this read.
        if (entity.m_9236_().m_46467_() >= until) {
            SUPPRESSED_UNTIL.remove(entity.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Only a godform target is marked; a later call extends the window but never shortens it.
     */
    public static void suppressIfGodform(LivingEntity entity, int ticks) {
        // Client-side levels are ignored, so the map only ever holds server entries.
        if (entity.m_9236_().f_46443_ || !isGodformTarget(entity)) {
            return;
        }
        long until = entity.m_9236_().m_46467_() + ticks;
        // An existing end of 500 and a call at time 400 for 50 ticks keeps 500. The same call for
        // 200 ticks moves the end to 600.
        SUPPRESSED_UNTIL.merge(entity.m_20148_(), until, Math::max);
    }

    /**
     * A player counts while godified; any other entity counts while it wears all four Divine
     * pieces.
     */
    public static boolean isGodformTarget(LivingEntity entity) {
        if (entity instanceof Player player) {
            return GodformHandler.isGodified(player);
        }
        return entity.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet
                && entity.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof AzureCommandChestplate
                && entity.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh
                && entity.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side deaths clear, matching the server-only writes.
        if (!event.getEntity().m_9236_().f_46443_) {
            SUPPRESSED_UNTIL.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SUPPRESSED_UNTIL.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears everything so game times from a stopped server never carry over into the next
        // server started in the same process.
        SUPPRESSED_UNTIL.clear();
    }
}
