/*
 * Keeps, per player UUID, the last living entity that hurt that player or switched its target onto
 * him, with the game time it happened. Both event handlers feed record, which skips the player
 * himself and anything LegionRelations counts as his own. recentThreat reads the entry back within
 * a 200-tick window and returns the entity only while it is still alive in the player's level. The
 * map is static and shared by all players, and it is emptied when the server stops so entries from
 * one run never carry into the next.
 */
package com.example.mymod.kingarmor.legion;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Remembers who last attacked or targeted each King, so his legion can answer it. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionThreatManager {
    /** A threat older than this many ticks is forgotten. */
    private static final long THREAT_MEMORY_TICKS = 200L;

    /**
     * The threat's UUID is kept rather than the entity, so an entry holds no live reference;
     * recentThreat resolves it again each time.
     */
    private record Threat(UUID entityId, long gameTime) {}

    /**
     * One entry per player UUID, so each newly recorded threat overwrites the previous one.
     */
    private static final Map<UUID, Threat> THREATS = new HashMap<>();

    private LegionThreatManager() {}

    /** The latest threat still alive in the owner's level, if remembered. */
    public static Optional<LivingEntity> recentThreat(ServerPlayer owner) {
        Threat threat = THREATS.get(owner.m_20148_());
        // Example: a threat recorded at game time 1000 is still returned at 1200 and forgotten
        // from 1201, since the age test uses <=.
        if (threat == null || !wasRecentlyThreatened(owner, THREAT_MEMORY_TICKS)
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        // The lookup only finds entities loaded in this level, so a threat that has unloaded or
        // changed dimension gives empty.
        Entity entity = level.m_8791_(threat.entityId());
        return entity instanceof LivingEntity living && living.m_6084_()
                ? Optional.of(living) : Optional.empty();
    }

    /**
     * Takes its own window, so callers may ask about spans other than THREAT_MEMORY_TICKS; false
     * when nothing was ever recorded.
     */
    public static boolean wasRecentlyThreatened(ServerPlayer owner, long ticks) {
        Threat threat = THREATS.get(owner.m_20148_());
        return threat != null && owner.m_9236_().m_46467_() - threat.gameTime() <= ticks;
    }

    private static void record(ServerPlayer owner, Entity threat) {
        // Only living entities count, and the owner and entities owned by him are skipped, so a
        // guard's stray hit never marks a threat.
        if (threat instanceof LivingEntity living && living != owner
                && !LegionRelations.isOwnedBy(living, owner.m_20148_())) {
            THREATS.put(owner.m_20148_(), new Threat(living.m_20148_(), owner.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onOwnerHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer owner) {
            // The damage source's responsible entity can be null, as for environmental damage; the
            // instanceof test in record drops it.
            record(owner, event.getSource().m_7639_());
        }
    }

    @SubscribeEvent
    public static void onOwnerTargeted(LivingChangeTargetEvent event) {
        // Fires for every mob changing target; only a switch onto a player is recorded, with the
        // retargeting mob as the threat.
        if (event.getNewTarget() instanceof ServerPlayer owner) {
            record(owner, event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        THREATS.clear();
    }
}
