/*
 * Client-side state for a weapon's visual and sound effects. `handle` turns each received
 * `GoldenRushVisualPacket` into short-lived records in static maps and lists, keyed by entity id.
 * The end-of-tick handler advances, reconciles and expires those records, and the level-render
 * handler draws whatever remains. All of it is shared static state, reachable from the same
 * package through small accessors, and it is wiped when the client level changes or the player
 * logs out. Times are level game ticks, with the partial tick added while rendering so effects
 * move smoothly between ticks.
 */
package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenRushBalance;
import com.example.mymod.MyMod;
import com.example.mymod.networking.GoldenRushVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only for the client distribution, so none of the static handlers below are subscribed
 * on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoldenRushVisualEffects {
    /**
     * Squared so it can be compared directly with squared distances without a square root: 128
     * blocks gives 16384.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 128.0 * 128.0;
    /**
     * Caps on stored thrusts and flashes; `trim` enforces them by dropping the oldest entries from
     * the front.
     */
    private static final int MAX_THRUSTS = 96;
    private static final int MAX_FLASHES = 96;
    /**
     * Bolts are capped inside the bolt case of `handle` rather than in `trim`.
     */
    private static final int MAX_BOLTS = 8;
    /**
     * Length of the peak state granted by a strong rush start, in game ticks (200 ticks, ten
     * seconds at the normal 20 ticks per second).
     */
    private static final double PEAK_HYMN_TICKS = 200;
    /**
     * Dust colours as RGB floats plus particle scale; the pale variant is chosen for one in three
     * particles in bursts and trailing sparks.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(
            new org.joml.Vector3f(1.0F, 0.7F, 0.16F), 0.75F);
    private static final DustParticleOptions PALE_DUST = new DustParticleOptions(
            new org.joml.Vector3f(1.0F, 0.94F, 0.66F), 0.55F);

    /**
     * One choir per actor entity id; a new one replaces it only when the old one has stopped
     * chanting.
     */
    private static final Map<Integer, HymnRenderer.Choir> CHOIRS = new HashMap<>();
    private static final List<HymnRenderer.Thrust> THRUSTS = new ArrayList<>();
    /**
     * The active rush of each actor. A replaced or ended rush is closed and moved to `SCARS`, so
     * it keeps rendering until it reports finished.
     */
    private static final Map<Integer, RushRenderer.Rush> RUSHES = new HashMap<>();
    private static final List<RushRenderer.Rush> SCARS = new ArrayList<>();
    /**
     * Keyed by the struck target's id and holding the attacker's id, so a later hit on the same
     * target replaces the earlier brand.
     */
    private static final Map<Integer, RushRenderer.Brand> BRANDS = new HashMap<>();
    /**
     * Keyed by target id; owner checks compare `ownerId` against the sending actor or the local
     * player.
     */
    private static final Map<Integer, ConvictionRenderer.Seal> SEALS = new HashMap<>();
    private static final List<ConvictionRenderer.Bolt> BOLTS = new ArrayList<>();
    private static final List<RadianceFlash> FLASHES = new ArrayList<>();
    /**
     * Nine-tick throw or pursuit motions per actor, removed once `finished` returns true.
     */
    private static final Map<Integer, Motion> MOTIONS = new HashMap<>();
    /**
     * Absolute game tick at which each actor's peak state ends.
     */
    private static final Map<Integer, Double> PEAK_UNTIL = new HashMap<>();
    private static final List<PendingSound> SOUNDS = new ArrayList<>();
    /**
     * Filled through `queueSpear` and emptied after every render pass, so a spear frame is drawn
     * at most once unless it is queued again.
     */
    private static final Map<Integer, ConvictionRenderer.SpearFrame> SPEARS = new HashMap<>();
    /**
     * Last level seen by `ensureLevel`; any identity change triggers a full clear.
     */
    private static ClientLevel lastLevel;

    private GoldenRushVisualEffects() {
    }

    /**
     * Timed motion. Example: start 100, duration 9, now 104.5 gives progress 0.5. Progress is
     * clamped to 0 to 1, and `finished` turns true only strictly after tick 109.
     */
    record Motion(MotionType type, double start, double duration) {
        float progress(double now) {
            return Mth.m_14036_((float) ((now - start) / duration), 0.0F, 1.0F);
        }

        boolean finished(double now) {
            return now > start + duration;
        }
    }

    enum MotionType { THROW, PURSUIT }

    /**
     * A sound scheduled for an absolute game tick and played once by the tick handler when that
     * tick is reached.
     */
    private record PendingSound(
            Vec3 position, double tick, SoundEvent sound, float volume, float pitch) {
    }

    /**
     * Dispatches on the packet's effect type, 0 through 10. Unknown types return before `trim` and
     * change nothing. The packet's position is the effect origin and its direction is the look
     * vector.
     */
    public static void handle(GoldenRushVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level the client is not in a world, so the packet is dropped.
        if (level == null) return;
        // Runs before reading the time, so a packet arriving in a new level first clears records
        // from the old one.
        ensureLevel(level);
        double now = level.m_46467_();
        int player = packet.actorId();
        Vec3 eye = new Vec3(packet.x(), packet.y(), packet.z());
        Vec3 look = normalizeDirection(packet);
        // Seeded from the packet, so burst particles and derived pitches follow the same random
        // sequence for the same seed.
        net.minecraft.util.RandomSource random =
                net.minecraft.util.RandomSource.m_216335_(packet.seed());
        // True when the packet's actor is the local player; only used to choose the first-person
        // thrust plan.
        boolean self = minecraft.f_91074_ != null
                && player == minecraft.f_91074_.m_19879_();
        switch (packet.effectType()) {
            // Chant start: an actor still chanting keeps its existing choir, so a repeated start
            // does not reset it.
            case 0 -> {
                HymnRenderer.Choir choir = CHOIRS.get(player);
                if (choir == null || !choir.chanting()) {
                    CHOIRS.put(player, new HymnRenderer.Choir(now));
                }
            }
            // Chant stop only records the stop tick; the choir stays in the map until the tick
            // handler sees it finished.
            case 1 -> {
                HymnRenderer.Choir choir = CHOIRS.get(player);
                if (choir != null && choir.chanting()) choir.stopTick = now;
            }
            case 2 -> onHymnStrike(
                    level, packet, player, eye, look, now, self);
            // Rush start: a still-open rush is closed into `SCARS` first, and variant 1 sets the
            // rush's boolean flag. Strength 0.5 or more grants `PEAK_HYMN_TICKS` of peak state.
            // Any pending throw or pursuit motion of the actor is dropped.
            case 3 -> {
                RushRenderer.Rush previous = RUSHES.remove(player);
                if (previous != null) {
                    previous.close(now);
                    SCARS.add(previous);
                }
                RUSHES.put(player, new RushRenderer.Rush(
                        player, eye, look, now,
                        packet.variant() == 1, packet.seed()));
                if (packet.strength() >= 0.5F) {
                    PEAK_UNTIL.put(player, now + PEAK_HYMN_TICKS);
                }
                MOTIONS.remove(player);
                addFlash(RadianceFlash.Kind.RUSH_START, player, eye, look,
                        now, 7, 1.0F, packet.seed());
                spawnBurst(level, eye, look, random, 16, 0.14);
            }
            // Rush hit: bit 0 of the variant marks a detonation. Example: strength 0.8 with
            // detonation gives a hit flash of 0.48, plus a full-strength detonate flash whose seed
            // is xored with a constant so it differs from the hit flash's seed.
            case 4 -> {
                int target = packet.firstTarget();
                boolean detonated = (packet.variant() & 1) != 0;
                addFlash(RadianceFlash.Kind.RUSH_HIT, target, eye, look, now,
                        7, packet.strength() * (detonated ? 0.60F : 1.0F),
                        packet.seed());
                if (detonated) {
                    addFlash(RadianceFlash.Kind.RUSH_DETONATE, target, eye,
                            look, now, 8, 1.0F, packet.seed() ^ 0x3C6EF372L);
                    playLocal(level, eye, SoundEvents.f_11934_,
                            0.40F, 1.35F);
                }
                // A negative target id means no entity, so no brand is stored.
                if (target >= 0) {
                    BRANDS.put(target, new RushRenderer.Brand(
                            player, now, packet.seed()));
                }
                spawnBurst(level, eye, look, random, detonated ? 16 : 9, 0.16);
                playLocal(level, eye, SoundEvents.f_12314_,
                        0.60F, 1.35F);
            }
            // Rush end: the open rush, if any, is closed into `SCARS`, and its end sound is
            // scheduled.
            case 5 -> {
                RushRenderer.Rush rush = RUSHES.remove(player);
                if (rush != null) {
                    rush.close(now);
                    SCARS.add(rush);
                    // Delayed cue near the midpoint of the finished streak.
                    Vec3 cue = rush.samples.get(0).position()
                            .m_82549_(eye).m_82490_(0.5);
                    SOUNDS.add(new PendingSound(cue, now + 7,
                            SoundEvents.f_12090_, 0.20F,
                            1.55F + random.m_188501_() * 0.25F));
                }
                addFlash(RadianceFlash.Kind.RUSH_END, player, eye, look,
                        now, 7, 1.0F, packet.seed());
                spawnBurst(level, eye, look, random, 10, 0.12);
            }
            // Spear release starts a nine-tick throw motion for the actor.
            case 6 -> {
                addFlash(RadianceFlash.Kind.SPEAR_RELEASE, player, eye, look,
                        now, 7, 1.0F, packet.seed());
                MOTIONS.put(player, new Motion(MotionType.THROW, now, 9));
            }
            // Spear impact: variant 1 with a real target places a seal. Anything else is a shatter
            // whose burst is pushed against the look direction.
            case 7 -> {
                int target = packet.firstTarget();
                if (packet.variant() == 1 && target >= 0) {
                    SEALS.put(target, new ConvictionRenderer.Seal(player, now));
                    addFlash(RadianceFlash.Kind.SPEAR_SEAL, target, eye, look,
                            now, 9, 1.0F, packet.seed());
                    spawnBurst(level, eye, look, random, 14, 0.14);
                    playLocal(level, eye, SoundEvents.f_12514_,
                            0.85F, 1.50F);
                } else {
                    addFlash(RadianceFlash.Kind.SPEAR_SHATTER, target, eye,
                            look, now, 6, packet.strength(), packet.seed());
                    spawnBurst(level, eye, look.m_82490_(-1), random, 8, 0.10);
                    playLocal(level, eye, SoundEvents.f_144242_,
                            0.60F, 1.60F);
                }
            }
            // Strength carries the bolt length in blocks, clamped to 0 to 160. The bolt runs from
            // the origin along the look vector, and the oldest bolts are dropped beyond
            // `MAX_BOLTS`.
            case 8 -> {
                double distance = Mth.m_14036_(packet.strength(), 0.0F, 160.0F);
                BOLTS.add(new ConvictionRenderer.Bolt(
                        eye, eye.m_82549_(look.m_82490_(distance)), now,
                        packet.seed()));
                while (BOLTS.size() > MAX_BOLTS) BOLTS.remove(0);
                addFlash(RadianceFlash.Kind.PURSUIT_DEPART, player, eye,
                        look, now, 6, 1.0F, packet.seed());
                // Departing consumes the seal on the first target, if the client has one, and
                // starts a nine-tick pursuit motion.
                ConvictionRenderer.Seal seal = SEALS.get(packet.firstTarget());
                if (seal != null) seal.consume(now);
                MOTIONS.put(player, new Motion(
                        MotionType.PURSUIT, now, 9));
            }
            // Judgment flash is full strength from 0.9 upward and 0.55 below.
            case 9 -> {
                addFlash(RadianceFlash.Kind.JUDGMENT, packet.firstTarget(),
                        eye, look, now, 13,
                        packet.strength() >= 0.9F ? 1.0F : 0.55F,
                        packet.seed());
                spawnBurst(level, eye, look, random, 22, 0.20);
                playLocal(level, eye, SoundEvents.f_12521_,
                        0.66F, 1.74F);
            }
            // Only the seal's own owner can expire it; a packet from any other actor is ignored.
            case 10 -> {
                ConvictionRenderer.Seal seal = SEALS.get(packet.firstTarget());
                if (seal != null && seal.ownerId == player) {
                    seal.expireBy(now);
                }
            }
            default -> {
                return;
            }
        }
        // Reached by every handled type, so the collections are capped after each packet.
        trim();
    }

    /**
     * Hymn strike. A strike with no chanting choir starts a fresh one, so strikes still show if
     * the start packet was missed. The variant carries the strike duration, raised to at least 3
     * (variant 1 becomes 3), and it also selects the tier.
     */
    private static void onHymnStrike(ClientLevel level,
            GoldenRushVisualPacket packet, int actor, Vec3 eye, Vec3 look,
            double now, boolean self) {
        HymnRenderer.Choir choir = CHOIRS.get(actor);
        if (choir == null || !choir.chanting()) {
            choir = new HymnRenderer.Choir(now);
            CHOIRS.put(actor, choir);
        }
        int duration = Math.max(3, packet.variant());
        choir.lastStrike = now;
        choir.strikeDuration = duration;
        // Counts strikes within the current choir and is passed to the plan with the other strike
        // values.
        choir.strikeIndex++;
        choir.tier = GoldenRushBalance.hymnTier(duration);
        choir.ratio = Mth.m_14036_(packet.strength(), 0.0F, 1.0F);
        int[] entityTargets = packet.targets();
        Vec3[] targetPoints = new Vec3[entityTargets.length];
        // Resolved positionally: a target id not present in the client level leaves a null point
        // at the same index as its id.
        for (int i = 0; i < entityTargets.length; i++) {
            Entity target = level.m_6815_(entityTargets[i]);
            targetPoints[i] = target == null ? null : center(target, 1.0F);
        }
        boolean localFirstPerson = self && firstPerson();
        THRUSTS.addAll(HymnRenderer.plan(actor, eye, look,
                choir.ratio, duration, choir.strikeIndex,
                entityTargets, targetPoints, now, packet.seed(), localFirstPerson));
        // Pitch rises with the charge ratio, from 1.10 at ratio 0 to 1.70 at ratio 1.
        playLocal(level, eye, SoundEvents.f_12520_,
                0.22F, 1.10F + choir.ratio * 0.60F);
    }

    /**
     * A direction with squared length below 1.0E-6 cannot be normalised meaningfully, so it falls
     * back to +Z. For example, (0,0,0) becomes (0,0,1) and (0,3,4) becomes (0,0.6,0.8).
     */
    private static Vec3 normalizeDirection(GoldenRushVisualPacket packet) {
        Vec3 raw = new Vec3(packet.directionX(), packet.directionY(),
                packet.directionZ());
        return raw.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : raw.m_82541_();
    }

    private static void addFlash(RadianceFlash.Kind kind, int entity,
            Vec3 center, Vec3 direction, double now, double duration,
            float strength, long seed) {
        FLASHES.add(new RadianceFlash(kind, entity, center, direction,
                now, duration, strength, seed));
    }

    /**
     * Keeps one frame per id; a later call in the same frame overwrites the earlier one, and the
     * next render pass consumes and clears them.
     */
    static void queueSpear(int id,
            ConvictionRenderer.SpearFrame frame) {
        SPEARS.put(id, frame);
    }

    /**
     * Works only at tick END. With no level everything is cleared. While paused it returns after
     * the level check, so nothing samples, expires or plays.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        ensureLevel(level);
        if (minecraft.m_91104_()) return;
        double now = level.m_46467_();
        // Choirs go when their entity is missing or dead, or when the choir reports finished.
        CHOIRS.entrySet().removeIf(entry -> {
            Entity entity = level.m_6815_(entry.getKey());
            return entity == null || !entity.m_6084_()
                    || entry.getValue().finished(now);
        });
        // An explicit iterator allows removal during the loop. A rush is retired when its actor is
        // gone or dead, or more than 2 ticks past `rush.end`, so it ends even if no end packet
        // arrives.
        Iterator<Map.Entry<Integer, RushRenderer.Rush>> rushes =
                RUSHES.entrySet().iterator();
        while (rushes.hasNext()) {
            RushRenderer.Rush rush = rushes.next().getValue();
            Entity entity = level.m_6815_(rush.actorId);
            if (entity == null || !entity.m_6084_()
                    || now > rush.end + 2.0) {
                rush.close(now);
                SCARS.add(rush);
                rushes.remove();
                continue;
            }
            Vec3 center = center(entity, 1.0F);
            // Records the actor's current body centre as the streak's newest sample; `renderRush`
            // culls by the last sample.
            rush.sample(center, now);
            // Emits a ring flash at most every 3 ticks while the rush lasts.
            if (now >= rush.nextRing) {
                addFlash(RadianceFlash.Kind.RUSH_RING, rush.actorId,
                        center, rush.direction, now, 6, 1.0F, 0L);
                rush.nextRing = now + 3.0;
            }
            // Occasional trailing sparks behind the rushing actor.
            if (level.f_46441_.m_188503_(2) == 0) {
                Vec3 particle = center.m_82546_(rush.direction.m_82490_(
                        0.6 + level.f_46441_.m_188500_()));
                level.m_7106_(
                        level.f_46441_.m_188503_(3) == 0 ? PALE_DUST : GOLD_DUST,
                        particle.f_82479_, particle.f_82480_, particle.f_82481_, 0.0, 0.01, 0.0);
            }
        }
        SCARS.removeIf(scar -> scar.finished(now));
        THRUSTS.removeIf(thrust -> thrust.finished(now));
        FLASHES.removeIf(flash -> flash.finished(now));
        BOLTS.removeIf(bolt -> bolt.finished(now));
        MOTIONS.entrySet().removeIf(entry -> entry.getValue().finished(now));
        // Peak state is dropped only once `now` is strictly past its end tick.
        PEAK_UNTIL.entrySet().removeIf(entry -> now > entry.getValue());
        BRANDS.entrySet().removeIf(entry -> {
            Entity entity = level.m_6815_(entry.getKey());
            return entity == null || !entity.m_6084_()
                    || entry.getValue().finished(now);
        });
        tickSeals(minecraft, level, now);
        // Due sounds play once and are removed; sounds not yet due stay queued in order.
        Iterator<PendingSound> sounds = SOUNDS.iterator();
        while (sounds.hasNext()) {
            PendingSound sound = sounds.next();
            if (now < sound.tick) continue;
            playLocal(level, sound.position, sound.sound,
                    sound.volume, sound.pitch);
            sounds.remove();
        }
    }

    /**
     * Removes seals whose target is gone or dead, or whose seal is finished. For the local
     * player's own unconsumed seal (`consumed` below 0), once 5 ticks have passed since it
     * started, the expiry is reconciled with the inventory. A missing item ends the seal now;
     * otherwise `Math.min` can only pull the expiry earlier, never extend it.
     */
    private static void tickSeals(Minecraft minecraft, ClientLevel level,
            double now) {
        Player localPlayer = minecraft.f_91074_;
        Iterator<Map.Entry<Integer, ConvictionRenderer.Seal>> seals =
                SEALS.entrySet().iterator();
        while (seals.hasNext()) {
            Map.Entry<Integer, ConvictionRenderer.Seal> entry = seals.next();
            ConvictionRenderer.Seal seal = entry.getValue();
            Entity target = level.m_6815_(entry.getKey());
            if (target == null || !target.m_6084_() || seal.finished(now)) {
                seals.remove();
                continue;
            }
            if (localPlayer != null
                    && seal.ownerId == localPlayer.m_19879_()
                    && seal.consumed < 0.0
                    && now > seal.start + 5.0) {
                long expiry = signpostExpiry(localPlayer, target.m_20148_());
                if (expiry < 0L) {
                    // No matching signpost left in the inventory.
                    seal.expireBy(now);
                } else {
                    seal.expire = Math.min(seal.expire, expiry);
                }
            }
        }
    }

    /**
     * Scans inventory slots in index order and returns the timer of the first `GOLDEN_RUSH` stack
     * whose tag holds the target's UUID under the signpost key. Returns -1 when no slot matches,
     * which callers treat as no signpost.
     */
    static long signpostExpiry(Player player, UUID target) {
        for (int slot = 0; slot < player.m_150109_().m_6643_();
                slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.GOLDEN_RUSH.get()) && stack.m_41782_()) {
                CompoundTag tag = stack.m_41783_();
                if (tag.m_128403_("mymod:signpost_target")
                        && target.equals(tag.m_128342_(
                                "mymod:signpost_target"))) {
                    return tag.m_128454_("mymod:signpost_timer");
                }
            }
        }
        return -1L;
    }

    /**
     * Draws everything once per frame at the AFTER_WEATHER stage. When idle it returns without
     * starting a brush. The brush is begun once, shared by every draw and finished at the end, so
     * every draw call must stay between `begin` and `finish`.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || isIdle()) {
            // With no level, queued spear frames would otherwise linger, since the normal clear
            // after drawing is skipped.
            if (level == null) SPEARS.clear();
            return;
        }
        float partial = event.getPartialTick();
        // Fractional time, so progress-based effects interpolate within a tick.
        double now = level.m_46467_() + partial;
        Vec3 camera = event.getCamera().m_90583_();
        net.minecraft.world.entity.Entity cameraEntity =
                minecraft.m_91288_();
        boolean firstPerson = firstPerson();
        RadianceBrush brush = RadianceBrush.begin(event.getPoseStack(), camera);
        for (Map.Entry<Integer, HymnRenderer.Choir> entry : CHOIRS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            // A choir is skipped for non-living entities, for the camera entity in first person,
            // for entities flagged by the check against the local player, and beyond 128 blocks.
            if (!(entity instanceof LivingEntity living)
                    || isFirstPersonSelf(entity, cameraEntity, firstPerson)
                    || minecraft.f_91074_ != null
                    && entity.m_20177_(minecraft.f_91074_)
                    || entity.m_20238_(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            HymnRenderer.renderChoir(brush, living, entry.getValue(), now,
                    partial, peakHymnRemaining(entry.getKey(), now) > 0.0);
        }
        // Thrusts are culled by their eye position, not by any entity.
        for (HymnRenderer.Thrust thrust : THRUSTS) {
            if (thrust.eye().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            HymnRenderer.renderThrust(brush, level, thrust, now, partial);
        }
        for (RushRenderer.Rush rush : RUSHES.values()) {
            renderRush(brush, level, rush, now, partial,
                    cameraEntity, firstPerson);
        }
        // Finished rushes in `SCARS` use the same path as live ones, so they draw until they
        // report finished.
        for (RushRenderer.Rush rush : SCARS) {
            renderRush(brush, level, rush, now, partial,
                    cameraEntity, firstPerson);
        }
        for (Map.Entry<Integer, RushRenderer.Brand> entry : BRANDS.entrySet()) {
            Entity target = level.m_6815_(entry.getKey());
            if (target != null && target.m_20238_(camera) <= MAX_RENDER_DISTANCE_SQR
                    && !isFirstPersonSelf(target, cameraEntity, firstPerson)) {
                RushRenderer.renderBrand(brush, target, entry.getValue(), now, partial);
            }
        }
        for (Map.Entry<Integer, ConvictionRenderer.Seal> entry : SEALS.entrySet()) {
            Entity target = level.m_6815_(entry.getKey());
            if (target != null
                    && target.m_20238_(camera) <= MAX_RENDER_DISTANCE_SQR
                    && !isFirstPersonSelf(target, cameraEntity, firstPerson)) {
                ConvictionRenderer.renderSeal(brush, target, entry.getValue(), now, partial);
            }
        }
        for (ConvictionRenderer.Bolt bolt : BOLTS) {
            ConvictionRenderer.renderBolt(brush, bolt, now);
        }
        // Spears are drawn from frames queued since the last pass, then cleared.
        for (ConvictionRenderer.SpearFrame spear : SPEARS.values()) {
            ConvictionRenderer.renderSpear(brush, spear, now);
        }
        SPEARS.clear();
        // Each flash goes to both renderers. An id of -1 means no owner entity, so `selfFlash` is
        // false.
        for (RadianceFlash flash : FLASHES) {
            if (flash.center().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            Entity owner = flash.entityId() >= 0 ? level.m_6815_(flash.entityId()) : null;
            boolean selfFlash = owner != null
                    && isFirstPersonSelf(owner, cameraEntity, firstPerson);
            RushRenderer.renderFlash(brush, level, flash, now, selfFlash);
            ConvictionRenderer.renderFlash(brush, level, flash, now, selfFlash);
        }
        brush.finish();
    }

    /**
     * Culls by the newest sample position rather than the entity, so a scar whose actor has left
     * still draws; a missing owner simply counts as not first-person self.
     */
    private static void renderRush(RadianceBrush brush, ClientLevel level,
            RushRenderer.Rush rush, double now, float partial,
            Entity cameraEntity, boolean firstPerson) {
        Vec3 current = rush.samples.get(rush.samples.size() - 1).position();
        if (current.m_82557_(brush.camera()) > MAX_RENDER_DISTANCE_SQR) return;
        Entity owner = level.m_6815_(rush.actorId);
        RushRenderer.renderRush(brush, level, rush, now, partial,
                owner != null && isFirstPersonSelf(owner, cameraEntity, firstPerson));
    }

    /**
     * `MOTIONS`, `PEAK_UNTIL` and `SOUNDS` are not checked because the render pass draws nothing
     * from them directly.
     */
    private static boolean isIdle() {
        return CHOIRS.isEmpty() && THRUSTS.isEmpty() && RUSHES.isEmpty()
                && SCARS.isEmpty() && BRANDS.isEmpty() && SEALS.isEmpty()
                && BOLTS.isEmpty() && FLASHES.isEmpty() && SPEARS.isEmpty();
    }

    /**
     * Only the local player's own active rush widens the view: the field of view grows by up to 7
     * times the rush's pose weight at the current partial tick.
     */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        RushRenderer.Rush rush = RUSHES.get(minecraft.f_91074_.m_19879_());
        if (rush == null) return;
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        event.setFOV(event.getFOV() + 7.0 * rush.poseWeight(now));
    }

    /**
     * Position interpolated at `partial`, raised by half the bounding-box height to the body's
     * middle.
     */
    static Vec3 center(Entity entity, float partial) {
        return entity.m_20318_(partial).m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * True when the client camera is in first-person mode.
     */
    static boolean firstPerson() {
        return Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
    }

    private static boolean isFirstPersonSelf(Entity entity,
            Entity cameraEntity, boolean firstPerson) {
        return firstPerson && entity == cameraEntity;
    }

    static HymnRenderer.Choir choir(int actorId) {
        return CHOIRS.get(actorId);
    }

    static RushRenderer.Rush rush(int actorId) {
        return RUSHES.get(actorId);
    }

    static Motion motion(int actorId) {
        return MOTIONS.get(actorId);
    }

    /**
     * Ticks of peak state left. Example: an end at 300 with now 250.5 gives 49.5, and 0 once past
     * or when none was granted.
     */
    public static double peakHymnRemaining(int actorId, double now) {
        Double until = PEAK_UNTIL.get(actorId);
        return until == null ? 0.0 : Math.max(0.0, until - now);
    }

    /**
     * -1000 stands for no choir: a strike time far enough in the past to compare as long ago.
     */
    public static double lastStrike(int actorId) {
        HymnRenderer.Choir choir = CHOIRS.get(actorId);
        return choir == null ? -1000.0 : choir.lastStrike;
    }

    public static boolean chanting(int actorId) {
        HymnRenderer.Choir choir = CHOIRS.get(actorId);
        return choir != null && choir.chanting();
    }

    /**
     * Fractional game time for callers without a render event; 0 when no level is loaded.
     */
    static double now(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0 : level.m_46467_() + partial;
    }

    /**
     * Each particle gets a random unit direction whose vertical part ranges from -0.3 to 0.7,
     * biasing it upward. Its speed is scaled to between 0.4 and 1.4 times `speed`, then pushed
     * forward by 0.35 times `speed`. Example: speed 0.14 adds 0.049 along `forward`. Indices 0, 3,
     * 6 and so on use pale dust.
     */
    private static void spawnBurst(ClientLevel level, Vec3 origin,
            Vec3 forward, net.minecraft.util.RandomSource random, int count,
            double speed) {
        for (int i = 0; i < count; i++) {
            Vec3 burst = new Vec3(random.m_188500_() - 0.5,
                    random.m_188500_() - 0.3, random.m_188500_() - 0.5)
                    .m_82541_().m_82490_(speed * (0.4 + random.m_188500_()))
                    .m_82549_(forward.m_82490_(speed * 0.35));
            level.m_7106_(i % 3 == 0 ? PALE_DUST : GOLD_DUST,
                    origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    burst.f_82479_, burst.f_82480_, burst.f_82481_);
        }
    }

    /**
     * Plays only on this client, in the players category, with the distance delay turned off.
     */
    private static void playLocal(ClientLevel level, Vec3 position,
            SoundEvent sound, float volume, float pitch) {
        level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_,
                sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Keeps the newest entries by clearing the front of each list. Example: 100 thrusts lose their
     * oldest 4. Scars and pending sounds are capped at 8.
     */
    private static void trim() {
        if (THRUSTS.size() > MAX_THRUSTS) THRUSTS.subList(0, THRUSTS.size() - MAX_THRUSTS).clear();
        if (FLASHES.size() > MAX_FLASHES) FLASHES.subList(0, FLASHES.size() - MAX_FLASHES).clear();
        if (SCARS.size() > 8) SCARS.subList(0, SCARS.size() - 8).clear();
        if (SOUNDS.size() > 8) SOUNDS.subList(0, SOUNDS.size() - 8).clear();
    }

    /** Drops all effect state when the client switches to a different level. */
    private static void ensureLevel(ClientLevel level) {
        // Compared by identity, so any new level object counts as a change. `lastLevel` is set
        // after `clearAll` because `clearAll` nulls it.
        if (lastLevel == level) return;
        clearAll();
        lastLevel = level;
    }

    /**
     * Also resets `lastLevel`, so the next `ensureLevel` call captures whichever level is current.
     */
    private static void clearAll() {
        CHOIRS.clear();
        THRUSTS.clear();
        RUSHES.clear();
        SCARS.clear();
        BRANDS.clear();
        SEALS.clear();
        BOLTS.clear();
        FLASHES.clear();
        MOTIONS.clear();
        PEAK_UNTIL.clear();
        SOUNDS.clear();
        SPEARS.clear();
        lastLevel = null;
    }

    /**
     * Logging out drops every record, so no effect or queued sound survives into the next session.
     */
    @SubscribeEvent
    public static void onLogout(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }
}
