package com.example.mymod.Ochokochi.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client mirror of the charge-and-stomp runs, keyed by owner entity id, and of the
 * weapon's ledger values sent by the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiClientState {
    public static final int PHASE_NONE = 0;
    public static final int PHASE_CHARGE = 1;
    public static final int PHASE_STOMP = 2;
    public static final int SETTLE_TICKS = 120;
    private static final int ENDED_RETENTION_TICKS = 60;
    private static final int MAX_STAMPEDE_TICKS = 440;

    /**
     * Keyed by entity id, so ids are only meaningful within the level they came from; level()
     * clears the map when the level changes.
     */
    private static final Map<Integer, Stomp> STOMPS = new HashMap<>();
    private static ClientLevel activeLevel;

    // ── Ledger, authoritative mirror of the server values ──
    private static float debt;
    private static float toll;
    private static int rage;
    private static float rageRatio;
    private static int hudStyle;
    private static int settleTicks;
    /**
     * The level tick at which settleTicks arrived, so settleRemaining can count down between
     * packets.
     */
    private static long settleReceivedAt;

    // ── Juice timestamps (render-space nanos) ──
    private static long hitAt = Long.MIN_VALUE;
    private static long killAt = Long.MIN_VALUE;
    private static long rageFullAt = Long.MIN_VALUE;
    private static long biteAt = Long.MIN_VALUE;

    private OchokochiClientState() {
    }

    /** One owner's charge-and-stomp run, timed in level ticks. */
    public static final class Stomp {
        public final int ownerId;
        public final long seed;
        public final boolean aspect;
        /** Level tick on which the charge began. */
        long startTick;
        int chargeTicks = 120;
        int stompTicks = 80;
        long endedAt = -1;

        private Stomp(int ownerId, long seed, boolean aspect) {
            this.ownerId = ownerId;
            this.seed = seed;
            this.aspect = aspect;
        }

        /** Ticks since the charge began, partial-tick interpolated. */
        public float elapsed(float now) {
            return now - startTick;
        }

        public int chargeTicks() {
            return chargeTicks;
        }

        public int stompTicks() {
            return stompTicks;
        }

        public int totalTicks() {
            return chargeTicks + stompTicks;
        }

        /** Whether the run has been marked as ended. */
        public boolean ended() {
            return endedAt >= 0;
        }

        public float sinceEnd(float now) {
            // Returns -1 while the run is live, otherwise ticks since it ended, never negative.
            return endedAt < 0 ? -1F : Math.max(0F, now - endedAt);
        }

        /** Current phase: charge, stomp, or none once ended or past its total length. */
        public int phase(float now) {
            if (endedAt >= 0) {
                return PHASE_NONE;
            }
            float elapsed = elapsed(now);
            if (elapsed < chargeTicks) {
                return PHASE_CHARGE;
            }
            if (elapsed < totalTicks()) {
                return PHASE_STOMP;
            }
            return PHASE_NONE;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Packet intake
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Applies a stomp-state broadcast. {@code elapsed} reproduces the server clock;
     * a phase of {@link #PHASE_NONE} ends the owner's current run.
     */
    public static void applyStompState(int ownerId, int phase, int elapsed, int chargeTicks,
                                       int stompTicks, boolean aspect, long seed) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        // Runs are kept on the client's level clock, so server elapsed is turned into a local
        // start tick rather than stored as received.
        long now = level.m_46467_();
        Stomp stomp = STOMPS.get(ownerId);
        if (phase == PHASE_NONE) {
            if (stomp != null && stomp.endedAt < 0) {
                stomp.endedAt = now;
            }
            return;
        }
        // Start a fresh run when none exists, the seed changed or the previous run has ended.
        if (stomp == null || stomp.seed != seed || stomp.endedAt >= 0) {
            stomp = new Stomp(ownerId, seed, aspect);
            STOMPS.put(ownerId, stomp);
        }
        // Negative elapsed counts as zero; durations are kept at least 1 so phase math never
        // treats a run as zero-length.
        stomp.startTick = now - Math.max(0, elapsed);
        stomp.chargeTicks = Math.max(1, chargeTicks);
        stomp.stompTicks = Math.max(1, stompTicks);
    }

    /**
     * The whole ledger, mirrored. Changes against the previous values stamp the
     * moments of hits, bites, kills and a full rage bar.
     */
    public static void applyLedger(float newDebt, float newToll, int newRage, float newRageRatio,
                                   int style, int newSettleTicks) {
        // Called for its side effect too: a changed level clears state before the comparisons
        // below.
        ClientLevel level = level();
        long nanos = System.nanoTime();
        boolean settling = newSettleTicks > 0;
        // Toll rising outside the settlement window marks a hit.
        if (!settling && newToll > toll + 0.05F) {
            hitAt = nanos;
        }
        // Toll falling while the settlement window counts down marks a bite.
        if (settling && settleTicks > 0 && newSettleTicks < settleTicks && newToll < toll - 0.01F) {
            biteAt = nanos;
        }
        if (newRage > rage) {
            killAt = nanos;
        }
        // Fires only on crossing 0.999 upward, not on every packet while the bar is full.
        if (rageRatio < 0.999F && newRageRatio >= 0.999F) {
            rageFullAt = nanos;
        }
        debt = Math.max(0F, newDebt);
        toll = Math.max(0F, newToll);
        rage = Math.max(0, newRage);
        rageRatio = Mth.m_14036_(newRageRatio, 0F, 1F);
        hudStyle = Mth.m_14045_(style, 0, 3);
        settleTicks = Math.max(0, newSettleTicks);
        settleReceivedAt = level == null ? 0 : level.m_46467_();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Queries
    // ─────────────────────────────────────────────────────────────────────────────

    public static Stomp stomp(int entityId) {
        return STOMPS.get(entityId);
    }

    public static Collection<Stomp> stomps() {
        return STOMPS.values();
    }

    public static Stomp localStomp() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == null ? null : STOMPS.get(minecraft.f_91074_.m_19879_());
    }

    public static float debt() {
        return debt;
    }

    public static float toll() {
        return toll;
    }

    public static int rage() {
        return rage;
    }

    public static float rageRatio() {
        return rageRatio;
    }

    public static int hudStyle() {
        return hudStyle;
    }

    /** Client nanos of the last accepted hit; {@link Long#MIN_VALUE} when none. */
    public static long hitAt() {
        return hitAt;
    }

    public static long killAt() {
        return killAt;
    }

    public static long rageFullAt() {
        return rageFullAt;
    }

    public static long biteAt() {
        return biteAt;
    }

    /** Ticks left in the settlement window, partial-tick interpolated and never below zero. */
    public static float settleRemaining(float partialTick) {
        if (settleTicks <= 0) {
            return 0F;
        }
        ClientLevel level = level();
        if (level == null) {
            return 0F;
        }
        // Whole ticks since arrival plus the partial tick; with 40 ticks received 10 ticks ago at
        // partial 0.5, 29.5 remain.
        float since = (level.m_46467_() - settleReceivedAt) + partialTick;
        return Math.max(0F, settleTicks - since);
    }

    public static boolean settling() {
        return settleTicks > 0 && toll > 0F;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Housekeeping
    // ─────────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        // Ended runs linger 60 ticks for fade-outs; live runs are dropped outright after 440
        // ticks, and otherwise marked ended when the owner is missing or dead, or 20 ticks past
        // their length.
        STOMPS.values().removeIf(stomp -> {
            if (stomp.endedAt >= 0) {
                return now - stomp.endedAt > ENDED_RETENTION_TICKS;
            }
            if (now - stomp.startTick > MAX_STAMPEDE_TICKS) {
                return true;
            }
            Entity entity = level.m_6815_(stomp.ownerId);
            if (entity == null || !entity.m_6084_()) {
                stomp.endedAt = now;
                return false;
            }
            // A run well past its expected length is marked as ended.
            if (now - stomp.startTick >= stomp.chargeTicks + stomp.stompTicks + 20) {
                stomp.endedAt = now;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Any change in the level reference, including to null, wipes all mirrored state before the
     * level is handed out.
     */
    private static ClientLevel level() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
        return level;
    }

    private static void clear() {
        STOMPS.clear();
        // Reset here so that level() records the new level on its next call.
        activeLevel = null;
        debt = 0F;
        toll = 0F;
        rage = 0;
        rageRatio = 0F;
        hudStyle = 0;
        settleTicks = 0;
        hitAt = biteAt = rageFullAt = killAt = Long.MIN_VALUE;
    }
}
