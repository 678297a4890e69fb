package com.example.mymod.kingarmor;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Index of the King's Guard skeletons loaded on the server, kept from level join and leave.
 * Every query returns a snapshot, so callers may remove guards while iterating.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KingGuardTracker {
    /**
     * Insertion order is kept, so snapshots list guards in join order; a guard that rejoins moves
     * to the end.
     */
    private static final Map<UUID, Skeleton> GUARDS = new LinkedHashMap<>();

    private KingGuardTracker() {}

    /** Guards flagged IsGuardLeader: legion commanders and squad leaders. */
    public static Iterable<Skeleton> leaders() {
        // A fresh list each call; the map itself is never handed out.
        List<Skeleton> leaders = new ArrayList<>();
        for (Skeleton guard : GUARDS.values()) {
            if (guard.getPersistentData().m_128471_("IsGuardLeader")) {
                leaders.add(guard);
            }
        }
        return leaders;
    }

    public static Collection<Skeleton> ownedLeaders(UUID ownerId) {
        List<Skeleton> leaders = new ArrayList<>();
        for (Skeleton guard : leaders()) {
            if (LegionRelations.isOwnedBy(guard, ownerId)) {
                leaders.add(guard);
            }
        }
        return leaders;
    }

    public static Collection<Skeleton> ownedGuards(UUID ownerId) {
        List<Skeleton> guards = new ArrayList<>();
        for (Skeleton guard : GUARDS.values()) {
            if (LegionRelations.isOwnedBy(guard, ownerId)) {
                guards.add(guard);
            }
        }
        return guards;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The guard keys are written before the skeleton is added, so they are readable here.
        if (!event.getLevel().f_46443_
                && event.getEntity() instanceof Skeleton guard
                && LegionRelations.ownerId(guard).isPresent()) {
            // A skeleton without an owner id is never indexed. Adding the same UUID again replaces
            // the stored instance.
            GUARDS.put(guard.m_20148_(), guard);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Leaves are not filtered by owner; removing a skeleton that was never indexed does
        // nothing.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Skeleton guard) {
            // Removes only if the stored instance is this one, so a late leave from an older copy
            // with the same UUID cannot drop its replacement.
            GUARDS.remove(guard.m_20148_(), guard);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static map outlives a single server in the same JVM; clearing it keeps one world's
        // guards from lingering into the next.
        GUARDS.clear();
    }
}
