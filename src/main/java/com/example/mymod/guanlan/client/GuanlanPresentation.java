/*
 * Drives the client-side look and sound of the Guanlan blade from network visual packets. Each
 * packet reaches accept, which maps its beat to an Action and stores a Performance for that
 * entity; the Performance records the pose and arm state the previous one had reached, so motion
 * blends on. Renderers call now, then pose and armPresence, to sample the animation at that time.
 * All static state belongs to one client level: ensureWorld wipes it whenever that level object
 * changes, and the end-of-tick handler prunes finished or orphaned performances and old contacts.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.networking.GuanlanVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaterniond;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanPresentation {

    /** 命中顿帧：命中后短时间内放慢动作推进。 */
    private static final double HIT_STOP_TICKS = 1.5;
    private static final double HIT_STOP_RATE = 0.2;
    /**
     * Keyed by entity id, so each entity has at most one running performance; a new non-hit beat
     * replaces it.
     */
    private static final Map<Integer, Performance> PERFORMANCES = new HashMap<>();
    /**
     * Hit contacts, oldest first; accept caps the list at 48 and tick drops entries older than 24
     * time units.
     */
    private static final List<Contact> CONTACTS = new ArrayList<>();
    private static ClientLevel world;
    /**
     * Handle to the main sound of the local player's current beat, kept so it can be stopped when
     * the next beat, a level change or the player's end-of-tick check cuts it short; other
     * entities' sounds are never stored.
     */
    private static SimpleSoundInstance localSound;
    /**
     * Starts far in the past so the first hit passes the 0.5 throttle in accept.
     */
    private static double lastHitSound = -100.0;

    private GuanlanPresentation() {
    }

    /**
     * One animation run for one entity, fixed at creation except for the hit time and arm entry.
     */
    public static final class Performance {
        public final GuanlanVisualPacket packet;
        public final GuanlanBlade.Action action;
        public final double start;
        public final GuanlanBlade.Pose entry;
        public final boolean fromVanilla;
        public final GuanlanBlade.Action previous;

        /**
         * NaN means no hit yet; accept sets it at most once, on the first beat-5 packet for a
         * slash or release.
         */
        private double hitAt = Double.NaN;

        /**
         * Arm pose sampled from the replaced performance at the moment of handoff, or null when
         * nothing was running.
         */
        public double[] armEntry;

        Performance(GuanlanVisualPacket packet, GuanlanBlade.Action action, double start,
                    GuanlanBlade.Pose entry, boolean fromVanilla, GuanlanBlade.Action previous) {
            this.packet = packet;
            this.action = action;
            this.previous = previous;
            this.start = start;
            this.entry = entry;
            this.fromVanilla = fromVanilla;
        }

        public double age(double now) {
            return Math.max(0.0, now - start);
        }

        /**
         * 运动相位：
         * - 未命中：以绝对时间推进；
         * - 命中后：在 HIT_STOP_TICKS 内以 HIT_STOP_RATE 倍速推进，之后恢复正常速度。
         */
        public double motionAge(double now) {
            double age = age(now);
            if (Double.isNaN(hitAt)) {
                return age;
            }
            // Hit-stop lag grows for at most 1.5 units and then stays: with start 0, hitAt 10 and
            // now 11, age 11 minus 1 × 0.8 gives 10.2; from now 11.5 on the animation runs a
            // constant 1.2 behind.
            double sinceHit = Math.max(0.0, Math.min(HIT_STOP_TICKS, now - hitAt));
            return age - sinceHit * (1.0 - HIT_STOP_RATE);
        }

        public boolean finished(double now) {
            // Uses motion age, so a hit lengthens the performance by up to 1.2 units.
            return motionAge(now) >= action.life();
        }

        public boolean heaven() {
            return packet.heaven();
        }

        public boolean awakened() {
            // Combo 6 also counts as awakened, even without heaven.
            return packet.heaven() || packet.combo() == 6;
        }

        public double hitAt() {
            return hitAt;
        }
    }

    public record Contact(int entityId, GuanlanVisualPacket packet, double start) {
    }

    public static double now(float partial) {
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        // Returns 0 when there is no level; otherwise the level's time plus the partial-tick
        // fraction, the same clock used for start and hitAt.
        return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /**
     * Compares by identity, so joining another level or leaving one (null) drops every
     * performance, contact and throttle. The local sound is stopped before its handle is
     * forgotten.
     */
    private static void ensureWorld() {
        Minecraft mc = Minecraft.m_91087_();
        if (world == mc.f_91073_) return;
        if (localSound != null) mc.m_91106_().m_120399_(localSound);
        world = mc.f_91073_;
        PERFORMANCES.clear();
        CONTACTS.clear();
        localSound = null;
        lastHitSound = -100.0;
    }

    public static Performance performance(int entityId) {
        ensureWorld();
        return PERFORMANCES.get(entityId);
    }

    public static Performance local() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : performance(player.m_19879_());
    }

    public static Map<Integer, Performance> performances() {
        ensureWorld();
        // Hands out the shared map itself, so callers see, and can change, live state.
        return PERFORMANCES;
    }

    public static List<Contact> contacts() {
        ensureWorld();
        return CONTACTS;
    }

    public static GuanlanBlade.Pose pose(Performance performance, double now) {
        if (performance == null) return GuanlanBlade.VANILLA;
        double age = performance.motionAge(now);
        GuanlanBlade.Pose pose = GuanlanBlade.sample(performance.action, age, performance.entry);

        // Idle breathing for STILL after 2.5: a 0.004 vertical sway with a period of about 2π /
        // 0.16 ≈ 39 units.
        if (performance.action == GuanlanBlade.Action.STILL && age > 2.5) {
            double breathe = 0.004 * Math.sin((age - 2.5) * 0.16);
            pose = GuanlanBlade.offset(pose, 0.0, breathe, 0.0, new Quaterniond());
        }

        // Block recoil: the push decays as e^(-1.3 age) (about 0.27 at age 1), the X-axis quiver
        // of up to 5.5° makes 1.7 cycles per unit and decays more slowly; by age 7 both are
        // negligible, so the cutoff skips them.
        if ((performance.action == GuanlanBlade.Action.BLOCK_RING
                || performance.action == GuanlanBlade.Action.BLOCK_HEAVEN) && age < 7.0) {
            double push = Math.exp(-age * 1.30);
            double spread = Math.exp(-age * 0.90);
            double quiver = Math.toRadians(5.5) * spread
                    * Math.sin(age * Math.PI * 2.0 * 1.7);
            pose = GuanlanBlade.offset(
                    pose,
                    0.020 * push,
                    -0.035 * push,
                    0.075 * push,
                    new Quaterniond().rotateX(quiver));
        }
        return pose;
    }

    public static double armPresence(Performance performance, double now) {
        if (performance == null) return 0.0;
        double age = performance.motionAge(now);
        GuanlanBlade.Action action = performance.action;

        // RETURN only fades out, from 1 to 0 over action.ret.
        if (action == GuanlanBlade.Action.RETURN) {
            return 1.0 - smooth(age / action.ret);
        }

        double presence = 1.0;
        double entry = GuanlanBlade.entryTime(action);
        // Fades in over the entry time only when starting from the vanilla arm; a handoff from a
        // visible arm starts at full presence.
        if (performance.fromVanilla && entry > 0.0) {
            presence = smooth(age / entry);
        }

        if (age > action.hold) {
            // The min keeps any fade-in still under way; for example hold 10, ret 4, age 12 gives
            // 1 − smooth(0.5) = 0.5.
            presence = Math.min(presence, 1.0 - smooth((age - action.hold) / action.ret));
        }
        return presence;
    }

    public static void accept(GuanlanVisualPacket packet) {
        ensureWorld();
        Minecraft mc = Minecraft.m_91087_();
        // Beats other than 0 to 5 are ignored, as is everything while no level is loaded.
        if (world == null || packet.beat() < 0 || packet.beat() > 5) return;

        double now = now(0);
        boolean own = mc.f_91074_ != null && mc.f_91074_.m_19879_() == packet.entityId();
        Performance current = PERFORMANCES.get(packet.entityId());
        // A finished performance is treated as absent, so the next one starts from the vanilla
        // pose.
        if (current != null && current.finished(now)) current = null;

        // Beat 5 is a hit: it never replaces the performance, it only marks a hit stop, logs a
        // contact and plays throttled sounds.
        if (packet.beat() == 5) {
            if (current != null && (current.action.isSlash() || current.action.isRelease())
                    && Double.isNaN(current.hitAt)) {
                current.hitAt = now;
            }
            CONTACTS.add(new Contact(packet.entityId(), packet, now));
            while (CONTACTS.size() > 48) CONTACTS.remove(0);

            // Throttles hit sounds across all entities to one pair per half unit; both share one
            // random pitch between 0.94 and 1.06.
            if (now - lastHitSound > 0.5) {
                lastHitSound = now;
                float pitch = 0.94f + world.f_46441_.m_188501_() * 0.12f;
                play(own, packet, "hit", own ? 0.65f : 0.55f, pitch);
                play(own, packet, "splash", own ? 0.60f : 0.50f, pitch);
            }
            return;
        }

        if (own && packet.beat() == 2 && packet.blockedDamage() > 0.0f) {
            GuanlanHud.showBlockedDamage(packet.blockedDamage());
        }

        // A return beat with nothing running has nothing to blend from, so it only silences the
        // local sound.
        if (packet.beat() == 4 && current == null) {
            if (own && localSound != null) mc.m_91106_().m_120399_(localSound);
            localSound = null;
            return;
        }

        GuanlanBlade.Action action = action(packet);
        GuanlanBlade.Pose entry = current == null ? GuanlanBlade.VANILLA : pose(current, now);
        // Treats the arm as coming from vanilla when it had almost faded (under 0.05), so
        // armPresence fades it in again.
        boolean fromVanilla = current == null
                || armPresence(current, now) < 0.05;
        Performance next = new Performance(packet, action, now, entry, fromVanilla,
                current == null ? null : current.action);
        next.armEntry = current == null ? null : GuanlanArmPoses.sample(current, now);
        PERFORMANCES.put(packet.entityId(), next);
        if (own) GuanlanHud.onBeat(packet, now);

        // Cuts the previous own main sound before this beat's sound starts; for other entities the
        // handle is already null.
        if (own && localSound != null) mc.m_91106_().m_120399_(localSound);
        localSound = null;

        switch (packet.beat()) {
            case 0 -> {
                // Pitch rises with combo: combo 1 gives 0.94, combo 2 gives 1.0, combo 3 gives
                // 1.06; the wake layer for combo 3 is fixed at 0.88.
                float pitch = 1.0f + (packet.combo() - 2) * 0.06f;
                localSound = play(own, packet, "slash", own ? 0.62f : 0.60f, pitch);
                play(own, packet, "wake", own ? 0.55f : 0.50f,
                        packet.combo() == 3 ? 0.88f : pitch + 0.04f);
            }
            case 1 -> {
                localSound = play(own, packet, "still", own ? 0.38f : 0.50f, 1.0f);
                play(own, packet, "calm", own ? 0.60f : 0.45f, 1.0f);
            }
            case 2 -> {
                localSound = play(own, packet, "block", own ? 0.80f : 0.65f, 1.0f);
                play(own, packet, packet.heaven() ? "heaven_rise" : "gather", own ? 0.75f : 0.60f, 1.0f);
            }
            case 3 -> {
                localSound = play(own, packet, "release", own ? 0.60f : 0.60f,
                        packet.heaven() ? 0.82f : 1.0f);
                play(own, packet, packet.heaven() ? "heaven_fall" : "tide", own ? 0.90f : 0.80f, 1.0f);
            }
        }
    }

    private static GuanlanBlade.Action action(GuanlanVisualPacket packet) {
        // Beat 5 never reaches here, because accept returns earlier, so default only serves beat
        // 4.
        return switch (packet.beat()) {
            case 0 -> packet.combo() == 2 ? GuanlanBlade.Action.SLASH_2
                    : packet.combo() == 3 ? GuanlanBlade.Action.SLASH_3 : GuanlanBlade.Action.SLASH_1;
            case 1 -> GuanlanBlade.Action.STILL;
            case 2 -> packet.heaven() ? GuanlanBlade.Action.BLOCK_HEAVEN : GuanlanBlade.Action.BLOCK_RING;
            case 3 -> packet.heaven() ? GuanlanBlade.Action.RELEASE_HEAVEN : GuanlanBlade.Action.RELEASE_RING;
            default -> GuanlanBlade.Action.RETURN;
        };
    }

    /**
     * Own sounds play relative to the listener with no attenuation and return the handle; others
     * play at the packet origin, one block up, with linear falloff and return null, so localSound
     * is only ever an own sound.
     */
    private static SimpleSoundInstance play(boolean own, GuanlanVisualPacket packet,
                                            String key, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation location = new ResourceLocation("fantasyweapons", "guanlan." + key);

        if (own) {
            SimpleSoundInstance sound = new SimpleSoundInstance(
                    location, SoundSource.PLAYERS, volume, pitch, SoundInstance.m_235150_(),
                    false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            mc.m_91106_().m_120367_(sound);
            return sound;
        }

        Vec3 origin = packet.origin();
        SimpleSoundInstance sound = new SimpleSoundInstance(
                location, SoundSource.PLAYERS, volume, pitch, SoundInstance.m_235150_(),
                false, 0, SoundInstance.Attenuation.LINEAR,
                origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_, false);
        mc.m_91106_().m_120367_(sound);
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, at the END phase only.
        if (e.phase != TickEvent.Phase.END) return;
        ensureWorld();
        if (world == null) return;
        double now = now(0.0f);
        // Drops performances that finished or whose entity is no longer found in this level or
        // fails its check.
        PERFORMANCES.entrySet().removeIf(entry ->
                {
                    Entity actor = world.m_6815_(entry.getKey());
                    return entry.getValue().finished(now) || actor == null || !actor.m_6084_();
                });
        CONTACTS.removeIf(contact -> now - contact.start() > 24.0);
        Minecraft mc = Minecraft.m_91087_();
        // Stops the lingering own sound when the local player fails the same check used for actors
        // above.
        if (mc.f_91074_ != null && !mc.f_91074_.m_6084_() && localSound != null) {
            mc.m_91106_().m_120399_(localSound);
            localSound = null;
        }
    }

    /**
     * Smoothstep 3u² − 2u³ on input clamped to 0..1: smooth(0.25) = 0.15625, smooth(0.5) = 0.5,
     * with flat ends.
     */
    static double smooth(double x) {
        double u = Math.max(0.0, Math.min(1.0, x));
        return u * u * (3.0 - 2.0 * u);
    }
}
