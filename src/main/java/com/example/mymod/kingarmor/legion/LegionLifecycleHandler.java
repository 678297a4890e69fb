package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncLegionIdentityPacket;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A legion member's life on the server: its target rule whenever it enters a level, the owner
 * identity clients use to leave their own guards alone, and removal of test groups.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionLifecycleHandler {
    private LegionLifecycleHandler() {}

    /** Removes the player's test legions in every level and returns how many members went. */
    public static int clearTestLegions(ServerPlayer player) {
        int removed = 0;
        for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
            if (guard.getPersistentData().m_128471_(LegionSpawner.TEST_KEY)) {
                guard.m_146870_();
                removed++;
            }
        }
        return removed;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Skeleton guard)
                || !LegionRelations.isLegionMember(guard)) {
            return;
        }
        // A legion skeleton with no owner keeps its default goals, and no identity is sent for it.
        UUID ownerId = LegionRelations.ownerId(guard).orElse(null);
        if (ownerId == null) {
            return;
        }
        // Also run for guards loaded from disk, whose skeleton goals were rebuilt on load: the
        // skeleton's hunt for players gives way to the legion's own target rule.
        guard.f_21346_.m_262460_(goal -> true);
        // Mob.class leaves players out, so this goal never picks a player, whatever canTarget
        // says. It needs sight but not a reachable path.
        guard.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(guard, Mob.class, 10, true, false,
                target -> LegionRelations.canTarget(guard, target)));
        // Sent to the whole dimension, not just the owner, so every client there learns whose
        // guard it is.
        ModMessages.sendToDimension(new SyncLegionIdentityPacket(guard.m_19879_(), ownerId, false),
                event.getLevel().m_46472_());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof Skeleton guard
                && LegionRelations.isLegionMember(guard)) {
            // The leave packet differs from the join packet only in its true flag.
            LegionRelations.ownerId(guard).ifPresent(ownerId -> ModMessages.sendToDimension(
                    new SyncLegionIdentityPacket(guard.m_19879_(), ownerId, true), event.getLevel().m_46472_()));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A King logging in learns which loaded guards are his.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the logging-in player is told, and only about his own loaded guards.
            for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
                ModMessages.sendToPlayer(new SyncLegionIdentityPacket(guard.m_19879_(), player.m_20148_(), false), player);
            }
        }
    }
}
