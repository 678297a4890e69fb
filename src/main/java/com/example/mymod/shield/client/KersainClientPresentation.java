/*
 * Holds the client-side presentation state for the local player's time shield, driven by two
 * packet types and the client tick. State packets for the local player retarget smoothed health,
 * visibility and cooldown. Visual packets queue short-lived effects, flashes, dial rewinds and
 * sounds. Every entry point first calls ensureContext, which clears all state when the level or
 * local player object changes. Each transition is stored as a from value, a to value and a start
 * time, which the package-private getters interpolate at a time from now(partial), so new values
 * continue from what is shown instead of jumping.
 */
package com.example.mymod.shield.client;

import com.example.mymod.networking.KersainStatePacket;
import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.shield.KersainPresentationRules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KersainClientPresentation {
    /**
     * A visual packet paired with the client time it arrived, used to expire it.
     */
    public record Effect(KersainVisualPacket packet, double started) {
    }

    /**
     * Capped at 96 entries; the oldest is removed first when full.
     */
    static final List<Effect> EFFECTS = new ArrayList<>();
    private static final EnumMap<KersainPresentationRules.Cue, Double> FLASHES = new EnumMap<>(KersainPresentationRules.Cue.class);
    /**
     * Last sound time for each packet owner, used to throttle repeated cues.
     */
    private static final Map<UUID, Double> LAST_SOUND = new HashMap<>();

    private static ClientLevel level;
    private static LocalPlayer player;
    private static KersainStatePacket state;
    private static int displayFlags;
    private static double received;
    private static double healthFrom = 1;
    private static double healthTo = 1;
    private static double healthAt;
    private static double visibilityFrom;
    private static double visibilityTo;
    private static double visibilityAt;
    private static double cooldownCorrection;

    private static final double IDLE_RATE = 0.012;
    private static final double ACTIVE_RATE = 0.100;
    /**
     * NaN means advanceDial has not run yet, so its first call uses dt 0.
     */
    private static double dialAt = Double.NaN;
    private static double dialPhase;
    private static double dialRate = IDLE_RATE;
    private static double escapement;
    private static double rewindFrom;
    private static double rewindTo;
    /**
     * A start far in the past makes rewind() report a finished ease, returning rewindTo, which
     * starts at 0.
     */
    private static double rewindAt = -10000.0;
    private static double rewindLength = 10.0;

    private static final Map<KersainPresentationRules.Cue, SoundEvent> SOUNDS = Map.of(
        KersainPresentationRules.Cue.REWIND, sound("rewind"),
        KersainPresentationRules.Cue.BEGIN, sound("begin"),
        KersainPresentationRules.Cue.FOURTH_BREAK, sound("fracture"),
        KersainPresentationRules.Cue.COMPLETE, sound("complete"),
        KersainPresentationRules.Cue.RESET, sound("reset"),
        KersainPresentationRules.Cue.SPARE_USED, sound("rewind"));

    private KersainClientPresentation() {
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("fantasyweapons", "kersain." + path));
    }

    /**
     * Level time plus the partial tick, or 0 when there is no level.
     */
    static double now(float partial) {
        return level == null ? 0 : level.m_46467_() + partial;
    }

    private static boolean ensureContext() {
        Minecraft mc = Minecraft.m_91087_();
        // Compares references, so any new level or player object resets all state before it is
        // reused.
        if (mc.f_91073_ != level || mc.f_91074_ != player) {
            clear();
            level = mc.f_91073_;
            player = mc.f_91074_;
        }
        return level != null && player != null;
    }

    public static void accept(KersainStatePacket packet) {
        // Dropped unless the owner is the local player and the dimension matches. Older revisions
        // are ignored, but an equal revision is accepted.
        if (!ensureContext() || !packet.owner().equals(player.m_20148_()) ||
            !packet.dimension().equals(level.m_46472_().m_135782_()) ||
            state != null && packet.revision() < state.revision()) return;
        double time = now(Minecraft.m_91087_().m_91296_());
        // Sampled before state is replaced, so the correction compares the old prediction with the
        // new report.
        double oldCooldown = cooldown(time);
        if (state == null || healthTo != packet.healthFraction()) {
            // The first packet sets from and to to the same value, so nothing animates; later
            // changes ease from the health currently shown over 4 ticks.
            healthFrom = state == null ? packet.healthFraction() : health(time); healthTo = KersainPresentationRules.clamp(packet.healthFraction()); healthAt = time;
        }
        // Bit 1 decides visibility. Flags are stored only while visible, so a fading bar keeps its
        // last flags.
        double target = (packet.flags() & 1) != 0 ? 1 : 0;
        if (target > 0) displayFlags = packet.flags();
        if (visibilityTo != target) { visibilityFrom = visibility(time); visibilityTo = target; visibilityAt = time; }
        // Keep the gap between the predicted and the reported cooldown so it fades out instead of jumping.
        cooldownCorrection = state == null ? 0 : oldCooldown - packet.remainingTicks(); state = packet; received = time;
    }

    public static void accept(KersainVisualPacket packet) {
        // Ignored for another dimension or an origin farther than 96 blocks (squared distance over
        // 9216).
        if (!ensureContext() || !packet.dimension().equals(level.m_46472_().m_135782_()) || packet.origin().m_82557_(player.m_20182_()) > 96 * 96) return;
        double time = now(Minecraft.m_91087_().m_91296_());
        if (EFFECTS.size() >= 96) EFFECTS.remove(0);
        EFFECTS.add(new Effect(packet, time));
        if (packet.owner().equals(player.m_20148_())) {
            FLASHES.put(packet.cue(), time);
            // REWIND and SPARE_USED nudge the dial by 0.9, BEGIN adds a full turn (2π) and RESET a
            // half turn. rewindTo accumulates, so quick cues stack, and each one eases on from the
            // current value.
            double amount = switch (packet.cue()) {
                case REWIND, SPARE_USED -> 0.90;
                case BEGIN -> Math.PI * 2.0;
                case RESET -> Math.PI;
                default -> 0.0;
            };
            if (amount > 0.0) { rewindFrom = rewind(time); rewindTo += amount; rewindAt = time; rewindLength = KersainPresentationRules.duration(packet.cue()); }
        }
        SoundEvent sound = SOUNDS.get(packet.cue());
        // BEGIN and FOURTH_BREAK always play; other cues need at least 5 ticks since that owner's
        // last sound, and the -100 default lets the first one play.
        if (sound != null && (packet.cue() == KersainPresentationRules.Cue.BEGIN
            || packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK
            || time - LAST_SOUND.getOrDefault(packet.owner(), -100.0) >= 5.0)) {
            LAST_SOUND.put(packet.owner(), time);
            float volume = packet.cue() == KersainPresentationRules.Cue.BEGIN ? 0.60F : packet.cue() == KersainPresentationRules.Cue.FOURTH_BREAK ? 0.55F : 0.32F;
            level.m_7785_(packet.origin().f_82479_, packet.origin().f_82480_, packet.origin().f_82481_, sound, SoundSource.PLAYERS, volume, 1F, false);
        }
    }

    static int flags() { return displayFlags; }
    /**
     * Defaults to 1200 before any state arrives and is never below 1.
     */
    static int duration() { return state == null ? 1200 : Math.max(1, state.totalTicks()); }
    static double health(double time) { return KersainPresentationRules.interpolate(healthFrom, healthTo, time - healthAt, 4); }
    static double visibility(double time) { return KersainPresentationRules.interpolate(visibilityFrom, visibilityTo, time - visibilityAt, 6); }
    static double cooldown(double time) {
        if (state == null) return 0;
        double age = time - received;
        // The reported remaining time plus the leftover gap, weighted by 1 - smooth(age / 6). A
        // prediction of 100 against a report of 97 stores 3, added in full at first and fading as
        // age grows; the result is floored at 0.
        return Math.max(0, KersainPresentationRules.remaining(state.remainingTicks(), age) + cooldownCorrection * (1 - KersainPresentationRules.smooth(age / 6)));
    }
    static double flash(KersainPresentationRules.Cue cue, double time) { return KersainPresentationRules.envelope(time - FLASHES.getOrDefault(cue, -10000.0), KersainPresentationRules.duration(cue)); }

    static void advanceDial(double time, boolean active) {
        // The step is clamped to between 0 and 2 ticks, so a pause or a backward jump in time
        // can't spin the dial.
        double dt = Double.isNaN(dialAt) ? 0 : Math.max(0, Math.min(2, time - dialAt)); dialAt = time;
        double target = active ? ACTIVE_RATE : IDLE_RATE;
        // The rate eases toward its target with a 6-tick time constant, and the phase adds rate
        // times dt. The escapement gains one step per 5 ticks while active and per 20 while idle.
        dialRate += (target - dialRate) * (1 - Math.exp(-dt / 6));
        dialPhase += dialRate * dt;
        escapement += dt / (active ? 5.0 : 20.0);
    }
    static double dialPhase(double time) { return dialPhase + rewind(time); }
    // Each whole step snaps forward during the first 28% of its interval, then holds.
    static double escapement() { double whole = Math.floor(escapement), fraction = escapement - whole; return whole + (fraction < 0.28 ? backOut(fraction / .28) : 1.0); }

    private static double rewind(double time) { return rewindFrom + (rewindTo - rewindFrom) * backOut((time - rewindAt) / rewindLength); }
    // Ease-out with a slight overshoot.
    private static double backOut(double x) { x = KersainPresentationRules.clamp(x) - 1; return 1 + x * x * (2.2 * x + 1.2); }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase, after the context check.
        if (event.phase == TickEvent.Phase.END && ensureContext()) {
            double time = now(0);
            // Effects expire after their cue's duration, sound history after 100 ticks and flashes
            // after 40 ticks.
            EFFECTS.removeIf(effect -> time - effect.started >= KersainPresentationRules.duration(effect.packet.cue()));
            LAST_SOUND.values().removeIf(value -> time - value > 100);
            FLASHES.entrySet().removeIf(entry -> time - entry.getValue() > 40);
            // Fades the display out over 6 ticks when the player fails the m_6084_ check or no
            // state packet has come for more than 100 ticks.
            if (state != null && (!player.m_6084_() || time - received > 100) && visibilityTo > 0) {
                visibilityFrom = visibility(time); visibilityTo = 0; visibilityAt = time;
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    /**
     * Resets every field to its initial value; called on logout and by ensureContext when the
     * context changes.
     */
    public static void clear() {
        state = null; level = null; player = null; EFFECTS.clear(); FLASHES.clear(); LAST_SOUND.clear();
        displayFlags = 0; visibilityTo = 0; visibilityFrom = 0; cooldownCorrection = 0; visibilityAt = 0; healthAt = 0; received = 0; healthTo = 1; healthFrom = 1;
        dialAt = Double.NaN; rewindTo = 0; rewindFrom = 0; escapement = 0; dialPhase = 0; dialRate = IDLE_RATE; rewindAt = -10000.0; rewindLength = 10.0;
    }
}
