/*
 * Tracks Grand Judgment casts in memory so that a cast's explosions are judged as one unit against
 * sanctuaries. checkExplosion asks DoriaSanctuaryRules for a decision; the first denial seals the
 * cast, and from then on every explosion of that cast is denied. Each sanctuary involved in a
 * denial loses integrity at most once per cast entry through recordDenial. Entries are not saved:
 * they are pruned on server ticks once older than MAX_LEDGER_AGE_TICKS and all cleared when the
 * server stops.
 */
package com.example.mymod.doria;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaGrandJudgmentLedger {
    public static final String CAST_ID_KEY =
            "fantasyweapons:doria_grand_judgment_cast";

    /**
     * 600 ticks is 30 seconds at the normal 20 ticks per second.
     */
    private static final long MAX_LEDGER_AGE_TICKS = 600L;
    /**
     * Static and shared by every level; it is kept only in memory.
     */
    private static final Map<UUID, CastEntry> CASTS = new HashMap<>();

    private DoriaGrandJudgmentLedger() {
    }

    /**
     * Replaces any entry already stored under this id, which resets its seal and its charged set.
     */
    public static void begin(UUID castId, long now) {
        CASTS.put(castId, new CastEntry(now));
    }

    public static void finish(UUID castId) {
        if (castId != null) {
            CASTS.remove(castId);
        }
    }

    public static DoriaSanctuaryRules.Decision checkExplosion(
            @Nullable UUID castId,
            @Nullable Entity responsible,
            @Nullable Entity executor,
            ServerLevel level,
            Vec3 center) {
        // An id never passed to begin still gets an entry, stamped with this level's current time;
        // a null id skips tracking entirely and the rules' decision is returned unchanged.
        CastEntry entry = castId == null
                ? null
                : CASTS.computeIfAbsent(castId,
                        ignored -> new CastEntry(level.m_46467_()));
        DoriaSanctuaryRules.Decision decision = DoriaSanctuaryRules.checkExplosion(
                responsible,
                executor,
                level,
                center);
        // Once a cast has been denied, every later explosion of that cast is denied too.
        if (entry != null && entry.sealed) {
            if (!decision.allowed()) {
                chargeNewSanctuaries(level.m_7654_(), entry,
                        decision.involvedSanctuaries());
            }
            return new DoriaSanctuaryRules.Decision(false,
                    DoriaSanctuaryRules.DenialReason.GRAND_JUDGMENT_SEALED,
                    Set.copyOf(entry.chargedSanctuaries));
        }
        // The first denial seals the cast and charges its sanctuaries, but the rules' own denial
        // reason is returned this time.
        if (entry != null && !decision.allowed()) {
            entry.sealed = true;
            chargeNewSanctuaries(level.m_7654_(), entry,
                    decision.involvedSanctuaries());
            return decision;
        }
        return decision;
    }

    private static void chargeNewSanctuaries(MinecraftServer server,
            CastEntry entry,
            Set<UUID> involved) {
        // Only sanctuaries not charged before get damaged: a denial over {A, B} charges both, and
        // a later one over {B, C} charges only C.
        for (UUID sanctuaryId : recordDenial(entry, involved)) {
            DoriaSanctuaryService.damageIntegrity(server, sanctuaryId, DoriaRules.GRAND_JUDGMENT_INTEGRITY_COST);
        }
    }

    /**
     * Red-names the owner when their position lies inside a sanctuary in a server level; otherwise
     * nothing happens.
     */
    public static void markCastInside(ServerPlayer owner) {
        if (owner.m_9236_() instanceof ServerLevel level
                && DoriaSanctuaryRules.sanctuaryAt(level, owner.m_20182_()).isPresent()) {
            DoriaSanctuaryService.markRedNamed(owner);
        }
    }

    /**
     * Any non-empty set of affected sanctuaries seals the cast, even when no explosion was denied,
     * and charges the sanctuaries not yet charged.
     */
    public static void recordAffected(@Nullable UUID castId,
            MinecraftServer server,
            Set<UUID> sanctuaries) {
        if (castId == null || sanctuaries.isEmpty()) {
            return;
        }
        CastEntry entry = CASTS.computeIfAbsent(castId,
                ignored -> new CastEntry(server.m_129783_().m_46467_()));
        entry.sealed = true;
        chargeNewSanctuaries(server, entry, sanctuaries);
    }

    /**
     * Adds the involved ids to the entry's charged set and returns, in an immutable set, only
     * those that were not already there.
     */
    static Set<UUID> recordDenial(CastEntry entry, Set<UUID> involved) {
        Set<UUID> newlyCharged = new LinkedHashSet<>();
        for (UUID sanctuaryId : involved) {
            if (entry.chargedSanctuaries.add(sanctuaryId)) {
                newlyCharged.add(sanctuaryId);
            }
        }
        return Set.copyOf(newlyCharged);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Pruning runs once per tick, in the END phase, and is skipped when no casts are tracked.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        long now = event.getServer().m_129783_().m_46467_();
        // An entry is removed once the overworld time is more than 600 ticks past its creation
        // time.
        CASTS.values().removeIf(entry -> now - entry.createdAt > MAX_LEDGER_AGE_TICKS);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    /**
     * Mutable per-cast state: the creation time used for expiry, the sanctuaries already charged,
     * and whether the cast is sealed.
     */
    static final class CastEntry {
        private final long createdAt;
        private final Set<UUID> chargedSanctuaries = new LinkedHashSet<>();
        private boolean sealed;

        CastEntry(long createdAt) {
            this.createdAt = createdAt;
        }
    }
}
