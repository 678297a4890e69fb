/*
 * Keeps per-player ascension state on the client, keyed by player UUID, plus one shared list of
 * strike visuals. update stores or drops a snapshot and restarts the phase age when the phase
 * changes. addVisual appends a strike whose lifetime depends on its type. At each client tick end,
 * phase ages and strike ages advance and phase-1 players gain trail points. Everything is wiped
 * when the client level changes or on logout. players() and strikes() hand out copies.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client copy of every player's ascension snapshot, the age of its Daluo phase, the traverse trail
 * and the short-lived strike visuals. Ticks itself; empty snapshots are dropped.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientYingJieAscensionState {
    /**
     * Trail cap: when a 25th point arrives the oldest is dropped, so a trail covers the last 24
     * ticks in which the player was found in phase 1.
     */
    private static final int MAX_TRAIL = 24;
    /**
     * Strike cap; addVisual trims the oldest entries beyond it.
     */
    private static final int MAX_STRIKES = 96;
    /**
     * Latest non-empty snapshot per player; a player with no key here has nothing to show.
     */
    private static final Map<UUID, SyncYingJieAscensionPacket> PLAYERS = new HashMap<>();
    /** Client ticks spent in the current Daluo phase, per player. */
    private static final Map<UUID, Integer> PHASE_AGES = new HashMap<>();
    private static final Map<UUID, List<Vec3>> TRAILS = new HashMap<>();
    /**
     * Oldest first, since addVisual appends at the end and trims from the front.
     */
    private static final List<VisualStrike> STRIKES = new ArrayList<>();
    /**
     * Level seen on the previous tick, compared by identity to detect a level change.
     */
    private static ClientLevel lastLevel;

    private ClientYingJieAscensionState() {
    }

    public static void update(SyncYingJieAscensionPacket packet) {
        UUID id = packet.playerId();
        SyncYingJieAscensionPacket previous = PLAYERS.get(id);
        // An empty snapshot removes every trace of the player instead of being stored, so get
        // returns empty for them.
        if (isEmpty(packet)) {
            PLAYERS.remove(id);
            PHASE_AGES.remove(id);
            TRAILS.remove(id);
            return;
        }
        // A new phase restarts its age; the trail belongs to the traverse phase only.
        if (previous == null || previous.daluoPhase() != packet.daluoPhase()) {
            // Also covers a player's first snapshot (previous is null); repeated snapshots with
            // the same phase keep the running age.
            PHASE_AGES.put(id, 0);
            if (packet.daluoPhase() != 1) {
                TRAILS.remove(id);
            }
        }
        PLAYERS.put(id, packet);
    }

    public static void addVisual(YingJieAscensionVisualPacket packet) {
        STRIKES.add(new VisualStrike(packet.type(), packet.start(), packet.end(), packet.color(), packet.seed(),
                lifetime(packet.type()), packet.appearanceProfile()));
        // Example: with 97 strikes, subList(0, 1) is cleared, dropping only the oldest one.
        if (STRIKES.size() > MAX_STRIKES) {
            STRIKES.subList(0, STRIKES.size() - MAX_STRIKES).clear();
        }
    }

    public static Optional<SyncYingJieAscensionPacket> get(UUID playerId) {
        return Optional.ofNullable(PLAYERS.get(playerId));
    }

    public static Iterable<SyncYingJieAscensionPacket> players() {
        // A copy, so callers can iterate while update or the tick changes the map.
        return List.copyOf(PLAYERS.values());
    }

    public static Iterable<VisualStrike> strikes() {
        return List.copyOf(STRIKES);
    }

    /**
     * Returns 0 for a player with no snapshot; the count is whole ticks, returned as a float.
     */
    public static float phaseAge(UUID playerId) {
        return PHASE_AGES.getOrDefault(playerId, 0);
    }

    public static List<Vec3> traverseTrail(UUID playerId) {
        // An empty list when there is no trail; otherwise the stored list, which the tick keeps
        // appending to.
        return TRAILS.getOrDefault(playerId, List.of());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Entity positions and ids belong to one level, so a level change starts over.
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        // With no level, nothing ages and no trail grows.
        if (level == null) {
            return;
        }
        // Every stored player ages one tick, whatever their phase.
        PHASE_AGES.replaceAll((id, age) -> age + 1);
        for (SyncYingJieAscensionPacket snapshot : PLAYERS.values()) {
            if (snapshot.daluoPhase() != 1) {
                continue;
            }
            Player player = level.m_46003_(snapshot.playerId());
            // A player not loaded in this level is skipped, so their trail pauses instead of
            // growing.
            if (player == null) {
                continue;
            }
            List<Vec3> trail = TRAILS.computeIfAbsent(snapshot.playerId(), ignored -> new ArrayList<>());
            // The point sits 0.95 blocks above the player's position.
            trail.add(player.m_20182_().m_82520_(0.0D, 0.95D, 0.0D));
            if (trail.size() > MAX_TRAIL) {
                trail.remove(0);
            }
        }
        // Pre-increment: a strike with maxAge 12 survives the ticks that bring its age to 1
        // through 12 and is removed on the 13th.
        STRIKES.removeIf(strike -> ++strike.age > strike.maxAge);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        PLAYERS.clear();
        PHASE_AGES.clear();
        TRAILS.clear();
        STRIKES.clear();
    }

    private static boolean isEmpty(SyncYingJieAscensionPacket packet) {
        // Only when every field is at its zero value is there nothing to show for this player.
        return packet.flowerMask() == 0 && !packet.threeFlowers() && !packet.fiveQiDomain() && !packet.qingyun()
                && !packet.sealed() && packet.daluoPhase() == 0 && packet.spears().isEmpty();
    }

    private static int lifetime(YingJieAscensionVisualPacket.Type type) {
        // The switch expression has no default, so each Type constant needs a case here; values
        // are in client ticks.
        return switch (type) {
            case DOMAIN_FORMED, RETURN_TO_TRUTH -> 40;
            case TRIBULATION, CLOUD_RAIN -> 24;
            case SPEAR_IMPACT, SPEAR_UPROOT -> 16;
            case DIRECT, TRAVERSE_DASH -> 12;
        };
    }

    /** One strike visual; age counts client ticks up to maxAge. */
    public static final class VisualStrike {
        private final YingJieAscensionVisualPacket.Type type;
        private final Vec3 start;
        private final Vec3 end;
        private final int color;
        private final long seed;
        private final int maxAge;
        private final int appearanceProfile;
        /**
         * The only mutable field; onClientTick increments it in place.
         */
        private int age;

        /**
         * addVisual builds each strike with age starting at 0.
         */
        VisualStrike(YingJieAscensionVisualPacket.Type type, Vec3 start, Vec3 end, int color, long seed,
                     int maxAge, int appearanceProfile) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.color = color;
            this.seed = seed;
            this.maxAge = maxAge;
            this.appearanceProfile = appearanceProfile;
        }

        public YingJieAscensionVisualPacket.Type type() {
            return type;
        }

        public Vec3 start() {
            return start;
        }

        public Vec3 end() {
            return end;
        }

        public int color() {
            return color;
        }

        public long seed() {
            return seed;
        }

        public float age() {
            return age;
        }

        public float maxAge() {
            return maxAge;
        }

        public int appearanceProfile() {
            return appearanceProfile;
        }
    }
}
