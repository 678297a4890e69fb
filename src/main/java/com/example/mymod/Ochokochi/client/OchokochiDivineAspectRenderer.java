/*
 * Keeps a client-only table of spectral goat herds keyed by owner entity id, built from the aspect
 * stomp records in OchokochiClientState and cleared when the client level changes or the player
 * logs out. At the end of each client tick, new herds are created for recent aspect stomps. Every
 * herd then stores its beasts' previous values and moves them toward formation slots, around an
 * orbit, or outward while dispersing. At the after-particles render stage each beast is
 * interpolated into a Posed snapshot at the partial tick and culled by fade and distance. It is
 * then drawn in three passes: a tinted translucent body, a slightly enlarged scrolling shell, and
 * brush-drawn eyes plus the giant's horns. One shared goat ModelPart is reposed for each beast
 * just before it is drawn, so posing and drawing must stay paired.
 */
package com.example.mymod.Ochokochi.client;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side herd of spectral goats that follows the caster while the
 * Divine Aspect is active.  Purely visual.
 *
 * The renderer borrows the vanilla goat model and texture, tints it and adds
 * an animated aura shell, glowing eyes and, on the giant, drawn horns.  All
 * motion is ticked on the client and interpolated at partial tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiDivineAspectRenderer {

    private static final ResourceLocation GOAT_TEXTURE =
            new ResourceLocation("textures/entity/goat/goat.png");
    /** Used as the scrolling texture for the aura shell. */
    private static final ResourceLocation SWIRL_TEXTURE =
            new ResourceLocation("textures/entity/creeper/creeper_armor.png");

    /**
     * Squared so it can be compared with a squared distance without a square root; beasts more
     * than 72 blocks from the camera are skipped.
     */
    private static final double MAX_DISTANCE_SQR = 72D * 72D;
    private static final int SUMMON_TICKS = 10;
    /**
     * Length of each beast's fade while dispersing; the herd itself is removed 12 ticks later, 38
     * ticks after dispersal starts.
     */
    private static final int DISPERSE_TICKS = 26;
    /**
     * Radius in blocks of the circle that minor beasts walk during phase 2.
     */
    private static final double ORBIT_RADIUS = 4.3D;
    /**
     * Radians added to each minor beast's orbit angle per tick of charge time; also used as a
     * one-step look-ahead along the circle.
     */
    private static final double ORBIT_SPEED = 0.10471975803375244D;
    /**
     * Length in ticks of the giant's rear-and-slam cycle; the slam fires at tick 14 of each cycle.
     */
    private static final int SLAM_PERIOD = 20;

    /**
     * Keyed by owner entity id, so each caster has at most one herd at a time.
     */
    private static final Map<Integer, Herd> HERDS = new HashMap<>();
    /**
     * The level the current herds belong to; a different level means every herd is stale.
     */
    private static ClientLevel activeLevel;

    private OchokochiDivineAspectRenderer() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // A level switch or unload drops all herds, because their entity ids and game-time stamps
        // belong to the old level.
        if (level == null || level != activeLevel) {
            HERDS.clear();
            activeLevel = level;
            if (level == null) return;
        }
        // Returns before any herd state advances while this call is true, so beasts hold their
        // pose.
        if (minecraft.m_91104_()) return;

        // Stomp elapsed time and phase are both measured against this game time.
        long now = level.m_46467_();

        // Start herds for newly-begun Divine Aspects.
        for (OchokochiClientState.Stomp stomp : OchokochiClientState.stomps()) {
            // Only aspect stomps that have not ended and whose owner has no herd yet get a new
            // one.
            if (!stomp.aspect || stomp.ended() || HERDS.containsKey(stomp.ownerId)) continue;
            Entity owner = level.m_6815_(stomp.ownerId);
            // A stomp more than 40 ticks old is skipped rather than given a late herd, and the
            // owner must be present in this level.
            if (owner == null || stomp.elapsed(now) > 40) continue;
            Herd herd = new Herd(stomp, owner, level);
            HERDS.put(stomp.ownerId, herd);
            // summon reads the positions set by the constructor, so the dust appears at each
            // beast's starting slot.
            herd.summon(level, owner);
        }

        // Drive every herd; collect them for disposal once they vanish.
        HERDS.values().removeIf(herd -> {
            // The stomp is looked up again each tick because the state may have ended or replaced
            // it since the herd was made.
            OchokochiClientState.Stomp stomp = OchokochiClientState.stomp(herd.ownerId);
            Entity owner = level.m_6815_(herd.ownerId);
            // Dispersal starts when the owner is missing or m_6084_ is false, when the stomp is
            // missing, carries a different seed, has ended, or reports phase 0.
            boolean abandoned = owner == null || !owner.m_6084_()
                    || stomp == null || stomp.seed != herd.seed || stomp.ended()
                    || stomp.phase(now) == 0;
            // disperseAt is only set once, so the fade clock starts at the first abandoned tick
            // and later abandoned ticks do not restart it.
            if (abandoned && herd.disperseAt < 0L) herd.disperseAt = now;
            // Ticking continues while dispersing; owner may be null here, and tick then falls back
            // to the last known position.
            herd.tick(level, owner, stomp, now);
            // Example: with dispersal from tick 100, the herd is removed at tick 139, the first
            // tick where now minus 100 exceeds 38.
            return herd.disperseAt >= 0L && now - herd.disperseAt > DISPERSE_TICKS + 12L;
        });
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HERDS.clear();
        activeLevel = null;
        // Dropping the cached model part makes the next render fetch it again.
        goat = null;
    }

    /**
     * One caster's herd: five minor beasts placed from SLOTS plus one giant, all drawn from the
     * stomp seed so the same stomp yields the same layout.
     */
    private static final class Herd {
        final int ownerId;
        /**
         * Compared with the live stomp's seed each tick, so a new cast with a different seed
         * disperses this herd.
         */
        final long seed;
        final List<Beast> beasts = new ArrayList<>();
        /**
         * Random starting angle on the orbit circle, fixed for the life of the herd.
         */
        final double orbitPhase;
        /**
         * Game time at which dispersal began, or -1 while the herd is active.
         */
        long disperseAt = -1L;
        /**
         * Last known owner position; it serves as the centre once the owner is gone and as the
         * base for measuring the owner's per-tick motion.
         */
        Vec3 lastOwner;
        /**
         * Smoothed owner yaw in degrees; formation offsets are measured along it.
         */
        float heading;

        Herd(OchokochiClientState.Stomp stomp, Entity owner, ClientLevel level) {
            ownerId = stomp.ownerId;
            seed = stomp.seed;
            // Seeded from the stomp, so scale, gait offset and orbit phase repeat for any herd
            // built from the same seed.
            RandomSource rng = RandomSource.m_216335_(seed);
            orbitPhase = rng.m_188500_() * (float) (Math.PI * 2.0D);
            heading = owner.m_146908_();
            lastOwner = owner.m_20182_();
            for (int i = 0; i < SLOTS.length; i++) {
                // Each minor beast gets a scale from 0.95 to 1.2 and a random gait offset, so the
                // beasts do not step in unison.
                beasts.add(new Beast(i, false, 0.95F + rng.m_188501_() * 0.25F,
                        SLOTS[i][0], SLOTS[i][1], rng.m_188501_() * (float) Math.PI * 2.0F));
            }
            // The giant takes index 5, right after the five slots, with three times normal scale
            // and a zero gait offset.
            beasts.add(new Beast(SLOTS.length, true, 3.0F, GIANT_SLOT[0], GIANT_SLOT[1], 0.0F));
            // Every beast starts exactly on its formation slot at the caster's heading, so there
            // is no walk-in on the first ticks.
            for (Beast beast : beasts) {
                Vec3 start = chargeTarget(owner.m_20182_(), heading, beast, level);
                beast.place(start, heading);
            }
        }

        void summon(ClientLevel level, Entity owner) {
            // A differently derived seed keeps the dust pattern independent of the layout draws
            // made in the constructor.
            RandomSource rng = RandomSource.m_216335_(seed ^ 0x53554D4DL);
            for (Beast beast : beasts) {
                Vec3 centre = new Vec3(beast.x, beast.y, beast.z);
                // The giant emits 10 puffs and each minor beast 4, on a ring whose radius is half
                // the beast's scale.
                int count = beast.giant ? 10 : 4;
                for (int i = 0; i < count; i++) {
                    double angle = rng.m_188500_() * (float) (Math.PI * 2.0D);
                    double radius = beast.scale * 0.5D;
                    Vec3 point = centre.m_82520_(Math.cos(angle) * radius, 0.2D, Math.sin(angle) * radius);
                    Vec3 velocity = new Vec3(Math.cos(angle) * 0.03D, 0.02D, Math.sin(angle) * 0.03D);
                    OchokochiMotes.spawn(point, velocity, 0.35F * beast.scale, 1.1F * beast.scale,
                            0x6F8F7A, 0.22F, 34, false, 0.93F, 0.0F);
                }
            }
            // The index is wrapped by the list size, so a list shorter than six entries still
            // yields a sound.
            ImmutableList<Holder.Reference<SoundEvent>> horns = SoundEvents.f_215702_;
            if (!horns.isEmpty()) {
                level.m_7785_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                        horns.get(5 % horns.size()).m_203334_(), SoundSource.PLAYERS,
                        0.75F, 0.9F, false);
            }
        }

        void tick(ClientLevel level, Entity owner, OchokochiClientState.Stomp stomp, long now) {
            // Owner is null only after abandonment, so the herd then disperses around the last
            // known position.
            Vec3 ownerPos = owner != null ? owner.m_20182_() : lastOwner;
            // The owner's horizontal motion since the previous tick, with Y zeroed.
            Vec3 velocityHint = ownerPos.m_82546_(lastOwner).m_82542_(1.0D, 0.0D, 1.0D);
            // A step longer than 2 blocks (squared length above 4) is discarded, so a sudden
            // relocation does not throw the look-ahead far out.
            if (velocityHint.m_82556_() > 4.0D) velocityHint = Vec3.f_82478_;
            if (owner != null) {
                // lastOwner is left alone without an owner, keeping the last known centre.
                lastOwner = ownerPos;
                heading = Mth.m_14189_(0.35F, heading, owner.m_146908_());
            }

            // Once dispersing, the phase is forced to 0 and the stomp is no longer consulted for
            // it.
            int phase = disperseAt < 0L && stomp != null ? stomp.phase(now) : 0;
            // Ticks since the charge portion began; negative before it starts, and drives both the
            // orbit angle and the slam cycle.
            float chargeElapsed = stomp == null ? 0.0F
                    : stomp.elapsed(now) - stomp.chargeTicks();

            for (Beast beast : beasts) {
                // Previous values are stored before any update, so rendering can interpolate
                // between them and this tick's results.
                beast.store();
                if (disperseAt >= 0L) {
                    beast.disperse(level, ownerPos, now - disperseAt);
                    continue;
                }
                // rise climbs by 0.1 per tick up to 1, so a beast lifts and fades in over 10
                // ticks; alpha tracks it while the herd is active.
                beast.rise = Math.min(1.0F, beast.rise + 0.1F);
                beast.alpha = beast.rise;
                Vec3 formation;
                Vec3 aheadFormation;
                // NaN tells follow to derive facing from the beast's own movement.
                float computedFacing = Float.NaN;
                if (phase == 2) {
                    if (beast.giant) {
                        // The giant holds a spot behind the caster, facing her
                        // heading, and rears and slams once every SLAM_PERIOD ticks.
                        formation = chargeTarget(ownerPos, heading, beast, level, 0.0D, -5.2D);
                        aheadFormation = formation;
                        computedFacing = heading;
                        // rearCurve is fed the position within the SLAM_PERIOD cycle as a
                        // fraction.
                        beast.rear = rearCurve(Mth.m_14091_(chargeElapsed, SLAM_PERIOD) / SLAM_PERIOD);
                        int wholeTicks = (int) Math.floor(chargeElapsed);
                        // The slam fires when the whole-tick count reaches 14 in its cycle (14,
                        // 34, 54, ...), and lastSlam keeps it to one slam per count; before the
                        // charge, the count is negative, Java's % gives a negative remainder, and
                        // no slam fires.
                        if (wholeTicks % SLAM_PERIOD == 14 && beast.lastSlam != wholeTicks) {
                            beast.lastSlam = wholeTicks;
                            slam(level, beast, heading);
                        }
                    } else {
                        // Minor beasts circle the caster.
                        double angle = orbitPhase + beast.index * (float) (Math.PI * 2.0D) / SLOTS.length
                                + ORBIT_SPEED * chargeElapsed;
                        // Formation is this tick's orbit point and the look-ahead is one orbit
                        // step further on, so follow carries the beast along the circle.
                        formation = orbitPoint(ownerPos, angle, level);
                        aheadFormation = orbitPoint(ownerPos, angle + ORBIT_SPEED, level);
                    }
                } else {
                    // Outside phase 2 each beast heads for its slot, with the owner's last step
                    // added as look-ahead so it keeps pace with a moving caster.
                    formation = chargeTarget(ownerPos, heading, beast, level);
                    aheadFormation = formation.m_82549_(velocityHint);
                    // Rear decays by 0.1 per tick back to 0 outside phase 2.
                    beast.rear = Math.max(0.0F, beast.rear - 0.1F);
                }
                // The owner's Y is the reference height for the ground search.
                beast.follow(level, formation, aheadFormation, computedFacing, ownerPos.f_82480_);
                // Minor beasts moving faster than 0.25 blocks per tick kick up dust every sixth
                // tick; offsetting each index by 3 ticks makes even and odd indices alternate.
                if (!beast.giant && beast.speed > 0.25D && (now + beast.index * 3L) % 6L == 0L) {
                    int dust = OchokochiWorld.dustColor(level, beast.x, beast.y, beast.z);
                    OchokochiMotes.spawn(new Vec3(beast.x, beast.y + 0.1D, beast.z),
                            new Vec3(-beast.vx * 0.15D, 0.02D, -beast.vz * 0.15D),
                            0.2F, 0.7F, dust, 0.22F, 22, false, 0.9F, 0.0F);
                }
            }
        }

        /** Point on the orbit circle around the caster, dropped to the ground. */
        private Vec3 orbitPoint(Vec3 center, double angle, ClientLevel level) {
            // Y comes from a ground search near the caster's height, so the orbit follows the
            // terrain.
            double x = center.f_82479_ + Math.cos(angle) * ORBIT_RADIUS;
            double z = center.f_82481_ + Math.sin(angle) * ORBIT_RADIUS;
            return new Vec3(x, OchokochiWorld.groundNear(level, x, center.f_82480_, z), z);
        }
    }

    /**
     * Lateral and forward offsets in blocks from the caster, applied along OchokochiBrush's right
     * and forward axes; negative forward values place a beast behind.
     */
    private static final double[][] SLOTS = {
            {-2.7D, 2.0D}, {2.9D, 1.4D}, {-3.9D, -0.6D}, {4.1D, -1.3D}, {-2.2D, -3.0D}
    };
    /**
     * The giant's slot before phase 2; during phase 2 it moves to 5.2 blocks behind the caster
     * with no lateral offset.
     */
    private static final double[] GIANT_SLOT = {0.8D, -6.2D};

    private static Vec3 chargeTarget(Vec3 owner, float heading, Beast beast, ClientLevel level) {
        // Uses the beast's stored slot offsets.
        return chargeTarget(owner, heading, beast, level, beast.slotLateral, beast.slotForward);
    }

    private static Vec3 chargeTarget(Vec3 owner, float heading, Beast beast,
                                     ClientLevel level, double lateral, double forward) {
        // Offset along the caster's right and forward axes, dropped to the ground.
        Vec3 ahead = OchokochiBrush.forward(heading);
        Vec3 side = OchokochiBrush.right(ahead);
        // The point is owner plus right times lateral plus forward times forward, and its Y is
        // then replaced by a ground height searched from the owner's height.
        Vec3 point = owner.m_82549_(side.m_82490_(lateral)).m_82549_(ahead.m_82490_(forward));
        return new Vec3(point.f_82479_,
                OchokochiWorld.groundNear(level, point.f_82479_, owner.f_82480_, point.f_82481_), point.f_82481_);
    }

    /** Rear envelope: ease up, drop back down, then rest. */
    private static float rearCurve(float p) {
        // Example: p 0.275 evaluates easeOut at 0.5, and p 0.625 gives down 0.5 and a value of
        // 0.75.
        if (p < 0.55F) return OchokochiBrush.easeOut(p / 0.55F);
        // The rise takes 55% of the cycle, the drop 15% and the rest 30%; with SLAM_PERIOD 20, the
        // drop ends at tick 14, the same tick the slam fires.
        if (p < 0.70F) {
            float down = (p - 0.55F) / 0.15F;
            return 1.0F - down * down;
        }
        return 0.0F;
    }

    /** The giant's hoof impact: a ring of dust at its front hooves. */
    private static void slam(ClientLevel level, Beast giant, float heading) {
        // The impact point lies ahead of the giant by 0.9 times half its scale, which is 1.35
        // blocks at scale 3.
        Vec3 muzzle = new Vec3(giant.x, giant.y, giant.z)
                .m_82549_(OchokochiBrush.forward(heading).m_82490_(0.9D * giant.scale * 0.5D));
        int dust = OchokochiWorld.dustColor(level, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        // Seeded from the impact position, so the angle jitter varies between slams at different
        // spots.
        RandomSource rng = RandomSource.m_216335_(Double.doubleToLongBits(muzzle.f_82479_ + muzzle.f_82481_));
        for (int i = 0; i < 12; i++) {
            // Twelve puffs spaced 30 degrees apart, each with up to 0.3 radians of jitter.
            double angle = i * (float) (Math.PI * 2.0D) / 12.0D + rng.m_188500_() * 0.3D;
            Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            // Each puff starts 0.4 blocks out and 0.15 blocks up, and drifts outward at 0.12
            // blocks per tick.
            OchokochiMotes.spawn(muzzle.m_82549_(outward.m_82490_(0.4D)).m_82520_(0.0D, 0.15D, 0.0D),
                    outward.m_82490_(0.12D).m_82520_(0.0D, 0.02D, 0.0D),
                    0.30F, 1.1F, dust, 0.30F, 30, false, 0.88F, 0.0F);
        }
        level.m_7785_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, SoundEvents.f_144170_,
                SoundSource.PLAYERS, 0.7F, 0.5F, false);
    }

    /**
     * One animated goat; each p-prefixed field holds the previous tick's value of its partner so
     * rendering can interpolate between them.
     */
    private static final class Beast {
        final int index;
        final boolean giant;
        final float scale;
        final double slotLateral;
        final double slotForward;
        final float gaitOffset;
        double x;
        double y;
        double z;
        double px;
        double py;
        double pz;
        /**
         * vx and vz hold the last applied horizontal step, and speed is its length in blocks per
         * tick; these are not interpolated.
         */
        double vx;
        double vz;
        double speed;
        float yaw;
        float pyaw;
        float gait;
        float pgait;
        /**
         * Stride strength from 0 to 1; it scales leg swing, body rock and bob.
         */
        float amount;
        float pamount;
        float alpha;
        float palpha;
        /**
         * From 0 to 1; below 1 the beast is drawn sunk into the ground, and during dispersal it
         * caps alpha.
         */
        float rise;
        float prise;
        /**
         * Rear amount from 0 to 1; it drives the body pitch and the leg and head poses.
         */
        float rear;
        float prear;
        /**
         * Last whole charge tick that produced a slam; MIN_VALUE means none yet.
         */
        int lastSlam = Integer.MIN_VALUE;

        Beast(int index, boolean giant, float scale,
              double slotLateral, double slotForward, float gaitOffset) {
            this.index = index;
            this.giant = giant;
            this.scale = scale;
            this.slotLateral = slotLateral;
            this.slotForward = slotForward;
            this.gaitOffset = gaitOffset;
            // pgait starts equal to gait, so the first frame shows no gait jump.
            this.pgait = gaitOffset;
            this.gait = gaitOffset;
        }

        /**
         * Current and previous values are set together, so interpolation shows the beast standing
         * at the point instead of sliding in from the origin.
         */
        void place(Vec3 point, float angle) {
            this.x = this.px = point.f_82479_;
            this.y = this.py = point.f_82480_;
            this.z = this.pz = point.f_82481_;
            this.pyaw = this.yaw = angle;
        }

        void store() {
            px = x;
            py = y;
            pz = z;
            pyaw = yaw;
            pgait = gait;
            pamount = amount;
            palpha = alpha;
            prise = rise;
            prear = rear;
        }

        void follow(ClientLevel level, Vec3 slot, Vec3 ahead, float computedFacing, double refY) {
            // Carry the slot's own motion, then close a fifth of the remaining gap.
            double stepX = ahead.f_82479_ - slot.f_82479_;
            double stepZ = ahead.f_82481_ - slot.f_82481_;
            // Example: a beast at x 0 with slot 10 and look-ahead 10.5 gets step 0.5 and lead 0.5
            // + (10.5 - 0.5) * 0.2 = 2.5, so dx is 2.5 before the cap cuts it to 1.2 for a minor
            // beast.
            double leadX = x + stepX + (ahead.f_82479_ - (x + stepX)) * 0.2D;
            double leadZ = z + stepZ + (ahead.f_82481_ - (z + stepZ)) * 0.2D;
            double dx = leadX - x;
            double dz = leadZ - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Cap the step so a beast always walks to its slot instead of jumping.
            double cap = giant ? 1.0D : 1.2D;
            if (distance > cap) {
                dx *= cap / distance;
                dz *= cap / distance;
            }
            vx = dx;
            vz = dz;
            x += dx;
            z += dz;
            // Y moves toward the ground height found near refY rather than snapping to it.
            double groundY = OchokochiWorld.groundNear(level, x, refY, z);
            y = Mth.m_14139_(0.4D, y, groundY);

            speed = Math.sqrt(dx * dx + dz * dz);
            // Without a fixed facing, the beast turns toward its direction of travel once it moves
            // more than 0.04 blocks per tick, and otherwise keeps its current yaw.
            float desired = Float.isNaN(computedFacing)
                    ? speed > 0.04D
                    ? (float) Math.toDegrees(Math.atan2(-dx, dz))
                    : yaw
                    : computedFacing;
            yaw = Mth.m_14189_(0.35F, yaw, desired);
            // Gait advances with the distance walked, at 0.9 per block for the giant and 2.2 for
            // the others.
            gait += (float) speed * (giant ? 0.9F : 2.2F);
            // The target amount is speed times 2.5 clamped to 1, reached at 0.4 blocks per tick.
            amount = Mth.m_14179_(0.3F, amount, (float) Mth.m_14008_(speed * 2.5D, 0.0D, 1.0D));
        }

        void disperse(ClientLevel level, Vec3 center, long elapsed) {
            // Each index starts fading 2 ticks after the one before it, so the herd dissolves in a
            // ripple; the giant at index 5 waits 10 ticks.
            float progress = Math.max(0.0F, (float) elapsed - index * 2.0F);
            // Alpha falls linearly to 0 over DISPERSE_TICKS, scaled by rise, so a beast caught
            // mid-rise never brightens while dispersing.
            alpha = Math.max(0.0F, 1.0F - progress / DISPERSE_TICKS)
                    * Math.min(1.0F, rise);
            rear = Math.max(0.0F, rear - 0.1F);
            // The giant does not run off; it sinks in place as rise falls with the same fade.
            if (giant) {
                rise = Math.max(0.0F, 1.0F - progress / DISPERSE_TICKS);
                amount *= 0.8F;
                return;
            }
            double dx = x - center.f_82479_;
            double dz = z - center.f_82481_;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // A beast sitting on the centre gets a direction from its index, so it still spreads
            // outward.
            if (distance < 0.001D) {
                dx = Math.cos(index);
                dz = Math.sin(index);
                distance = 1.0D;
            }
            // Minor beasts run straight away from the centre at 0.35 blocks per tick.
            double stride = 0.35D;
            vx = dx / distance * stride;
            vz = dz / distance * stride;
            x += vx;
            z += vz;
            y = Mth.m_14139_(0.4D, y, OchokochiWorld.groundNear(level, x, center.f_82480_, z));
            speed = stride;
            yaw = Mth.m_14189_(0.3F, yaw, (float) Math.toDegrees(Math.atan2(-vx, vz)));
            gait += (float) speed * 2.2F;
            // Dust appears every fourth tick while the beast is still visible, with opacity scaled
            // by alpha.
            if (alpha > 0.05F && ((int) elapsed & 3) == 0) {
                int dust = OchokochiWorld.dustColor(level, x, y, z);
                OchokochiMotes.spawn(new Vec3(x, y + 0.5D * scale, z), new Vec3(0.0D, 0.01D, 0.0D),
                        0.35F, 1.0F, dust, 0.25F * alpha, 30, false, 0.95F, 0.0F);
            }
        }
    }

    /**
     * Goat model part shared by every beast; it is fetched on the first render and reposed before
     * each draw.
     */
    private static ModelPart goat;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage, and only while herds exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || HERDS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Herds belong to activeLevel; a different level means the tick handler has not cleared
        // them yet.
        if (level == null || level != activeLevel) return;
        if (goat == null) goat = minecraft.m_167973_().m_171103_(ModelLayers.f_171182_);

        Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
        float partial = event.getPartialTick();
        double gameTime = level.m_46467_() + partial;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // Poses are computed once per frame and reused by all three passes, so each pass draws the
        // same interpolated state.
        List<Posed> poses = new ArrayList<>();
        for (Herd herd : HERDS.values()) {
            for (Beast beast : herd.beasts) {
                Posed posed = Posed.of(beast, partial, cam);
                // Beasts that are nearly invisible, including those faded by camera closeness, are
                // dropped before any pass.
                if (posed.alpha <= 0.01F) continue;
                if (posed.position.m_82557_(cam) > MAX_DISTANCE_SQR) continue;
                poses.add(posed);
            }
        }
        if (poses.isEmpty()) return;

        // First pass: body colour with green raised 22% over red and blue, darker and slightly
        // more opaque for the giant.
        RenderType body = RenderType.m_234338_(GOAT_TEXTURE);
        VertexConsumer bodyBuffer = buffers.m_6299_(body);
        for (Posed posed : poses) {
            poseStack.m_85836_();
            transform(poseStack, posed, cam, 1.0F);
            float tone = posed.giant ? 0.13F : 0.17F;
            renderGoat(poseStack, bodyBuffer, posed,
                    tone, tone * 1.22F, tone, (posed.giant ? 0.55F : 0.50F) * posed.alpha);
            poseStack.m_85849_();
        }
        buffers.m_109912_(body);

        // Game time is wrapped at 10,000 ticks before scaling; the U offset then repeats every 100
        // ticks and the V offset about every 167.
        float scroll = (float) (gameTime % 10_000.0D) * 0.01F;
        RenderType shell = RenderType.m_110436_(SWIRL_TEXTURE, scroll % 1.0F,
                (scroll * 0.6F) % 1.0F);
        VertexConsumer shellBuffer = buffers.m_6299_(shell);
        for (Posed posed : poses) {
            poseStack.m_85836_();
            // Drawn 4.5% larger so the shell encloses the body; the tint is scaled by glow while
            // vertex alpha stays 1.
            transform(poseStack, posed, cam, 1.045F);
            float glow = (posed.giant ? 0.42F : 0.50F) * posed.alpha;
            renderGoat(poseStack, shellBuffer, posed,
                    0.22F * glow, 0.62F * glow, 0.34F * glow, 1.0F);
            poseStack.m_85849_();
        }
        buffers.m_109912_(shell);

        // Third pass draws eyes and horns as world-space brush geometry.
        OchokochiBrush brush = OchokochiBrush.begin(poseStack, cam);
        for (Posed posed : poses) {
            // A fresh stack holds only this beast's camera-relative transform, and Head adds the
            // camera position back to reach world points.
            PoseStack head = new PoseStack();
            transform(head, posed, cam, 1.0F);
            // Posing the model first makes the head part's transform include this beast's head
            // pitch.
            posed.apply(goat);
            goat.m_171324_("head").m_104299_(head);
            Head space = new Head(head.m_85850_().m_252922_(), cam);
            // Giant eyes use a fixed 0.20 radius; minor eyes scale at 0.045 per unit of scale.
            double radius = posed.giant ? 0.20D : 0.045D * posed.scale;
            int eye = posed.giant ? 0xFFB347 : 0x9BFF7A;
            for (int side = -1; side <= 1; side += 2) {
                // The sockets sit 2.8 pixels either side of -0.5 on the head's X axis, in head
                // pixel space.
                Vec3 socket = space.point(-0.5F + side * 2.8F, -8.9F, -11.2F);
                brush.sprite(brush.glow, socket, radius, eye, 0.95F * posed.alpha);
                // A second, fainter sprite 2.6 times larger at the same socket forms a halo.
                brush.sprite(brush.glow, socket, radius * 2.6D, eye, 0.22F * posed.alpha);
            }
            if (posed.giant) {
                for (int side = -1; side <= 1; side += 2) {
                    horn(brush, space, side, posed.alpha);
                }
            }
        }
        brush.finish();
    }

    /**
     * Order matters: translate, yaw, optional rear pitch about a pivot, stride pitch and expand
     * about shoulder height, and finally the model flip and offset.
     */
    private static void transform(PoseStack stack, Posed posed, Vec3 cam, float expand) {
        stack.m_85837_(posed.position.f_82479_ - cam.f_82479_, posed.position.f_82480_ - cam.f_82480_,
                posed.position.f_82481_ - cam.f_82481_);
        // Turns the model by 180 minus the beast's yaw.
        stack.m_252781_(Axis.f_252436_.m_252977_(180.0F - posed.yaw));
        float s = posed.scale;
        if (posed.rear > 0.001F) {
            // Rear by pitching about a pivot 0.35 blocks along the body.
            stack.m_85837_(0.0D, 0.0D, 0.35D * s);
            stack.m_252781_(Axis.f_252529_.m_252961_(posed.rear * 0.95F));
            stack.m_85837_(0.0D, 0.0D, -0.35D * s);
        }
        // The body rocks by up to 0.1 radians times amount as the gait cycles.
        float stride = Mth.m_14031_(posed.gait) * 0.1F * posed.amount;
        double shoulders = 0.55D * s;
        stack.m_85837_(0.0D, shoulders, 0.0D);
        stack.m_252781_(Axis.f_252529_.m_252961_(stride));
        // Scaling about shoulder height keeps the enlarged shell centred on the body.
        stack.m_85841_(expand, expand, expand);
        stack.m_85837_(0.0D, -shoulders, 0.0D);
        // Negative X and Y scale flip the model space, and the beast's scale is applied here.
        stack.m_85841_(-s, -s, s);
        stack.m_85837_(0.0D, -1.501D, 0.0D);
    }

    private static void renderGoat(PoseStack stack, VertexConsumer buffer, Posed posed,
                                   float red, float green, float blue, float alpha) {
        posed.apply(goat);
        // Fixed packed light value, so the beasts' brightness does not depend on their
        // surroundings.
        int light = 0x00F000F0;
        // Only the six parts listed in PARTS are drawn.
        for (String part : PARTS) {
            goat.m_171324_(part).m_104306_(stack, buffer, light, OverlayTexture.f_118083_,
                    red, green, blue, alpha);
        }
    }

    private static final String[] PARTS = {
            "head", "body", "right_hind_leg", "left_hind_leg", "right_front_leg", "left_front_leg"
    };

    /**
     * The posed transform of one beast's head: maps model-space points
     * (in pixels) to world space.
     */
    private record Head(Matrix4f matrix, Vec3 camera) {
        Vec3 point(float x, float y, float z) {
            // Pixels are divided by 16 to give model units before the matrix is applied.
            Vector3f out = matrix.transformPosition(x / 16.0F, y / 16.0F, z / 16.0F,
                    new Vector3f());
            // The camera is added back because the matrix is camera-relative.
            return new Vec3(out.x + camera.f_82479_, out.y + camera.f_82480_, out.z + camera.f_82481_);
        }
    }

    /**
     * One of the giant's horns: a tapering tube swept along a curling spiral
     * out of the skull, shaded per vertex, with a faint glow along its spine.
     */
    private static void horn(OchokochiBrush brush, Head head, int side, float alpha) {
        // The horn is 34 centreline samples, each surrounded by a 7-sided ring.
        int samples = 34;
        int ringSides = 7;
        float rootX = -0.5F + side * 1.5F;
        float rootY = -9.5F;
        float rootZ = -9.0F;
        float grow = 1.35F;
        float r0 = 5.15F * grow;
        float beta = (float) Math.atan2(0.485F, 0.874F);
        float centerY = rootY + 2.5F * grow;
        float centerZ = rootZ + 4.5F * grow;
        float sweep = (float) (Math.PI * 1.6D);

        Vec3[][] rings = new Vec3[samples][ringSides];
        Vec3[] spine = new Vec3[samples];
        float[] nx = new float[samples];
        float[] ny = new float[samples];
        float[] nz = new float[samples];
        for (int i = 0; i < samples; i++) {
            float f = (float) i / (samples - 1);
            float theta = sweep * f;
            // The radius shrinks exponentially with angle, so the curl tightens toward the tip; at
            // the full 1.6π sweep it is about half of r0.
            float drop = (float) Math.exp(-0.14F * theta);
            // The horn also spreads sideways by up to 3.5 pixels toward its own side.
            float tx = rootX + side * 3.5F * (float) Math.pow(f, 0.8F);
            float ty = centerY + r0 * drop * -Mth.m_14031_(theta + beta);
            float tz = centerZ + r0 * drop * -Mth.m_14089_(theta + beta);
            // The first sample is pinned to the root, so the horn starts inside the skull.
            if (i == 0) {
                ty = rootY;
                tz = rootZ;
            }
            nx[i] = tx;
            ny[i] = ty;
            nz[i] = tz;
        }

        for (int i = 0; i < samples; i++) {
            // The tangent comes from a central difference, one-sided at the two ends.
            int prev = Math.max(0, i - 1);
            int next = Math.min(samples - 1, i + 1);
            Vector3f tangent = new Vector3f(
                    nx[next] - nx[prev], ny[next] - ny[prev], nz[next] - nz[prev]).normalize();
            // Ring frame from a cross with the X axis, falling back to Y when the tangent is
            // nearly parallel to X.
            Vector3f ref = new Vector3f(tangent).cross(1.0F, 0.0F, 0.0F);
            if (ref.lengthSquared() < 1.0e-5F) ref.set(0.0F, 1.0F, 0.0F);
            ref.normalize();
            Vector3f side2 = new Vector3f(tangent).cross(ref).normalize();
            float f = (float) i / (samples - 1);
            // Thickness blends between 1.5 and 0.30 pixels by f to the power 0.9, then is scaled
            // by grow.
            float radius = Mth.m_14179_((float) Math.pow(f, 0.9F), 1.5F, 0.30F) * grow;
            spine[i] = head.point(nx[i], ny[i], nz[i]);
            for (int j = 0; j < ringSides; j++) {
                double a = (float) (Math.PI * 2.0D) * j / ringSides;
                float csa = (float) Math.cos(a) * radius;
                float sna = (float) Math.sin(a) * radius;
                rings[i][j] = head.point(nx[i] + ref.x * csa + side2.x * sna,
                        ny[i] + ref.y * csa + side2.y * sna,
                        nz[i] + ref.z * csa + side2.z * sna);
            }
        }

        Vec3 keyLight = new Vec3(0.3D, 1.0D, 0.2D).m_82541_();
        // Each adjacent pair of rings is joined by seven quads, one per ring side.
        for (int i = 0; i < samples - 1; i++) {
            float f = (float) i / (samples - 1);
            // ridge dims the colour by up to 20% in bands along the horn.
            float ridge = 0.80F + 0.20F * Math.abs(Mth.m_14031_(f * 28.0F));
            int ring = OchokochiBrush.ramp(f, 0x7A6C58, 0xB8A986, 0xE2D6B8);
            for (int j = 0; j < ringSides; j++) {
                int j2 = (j + 1) % ringSides;
                int c0 = shade(ring, rings[i][j], spine[i], keyLight, ridge);
                int c1 = shade(ring, rings[i + 1][j], spine[i + 1], keyLight, ridge);
                int c2 = shade(ring, rings[i + 1][j2], spine[i + 1], keyLight, ridge);
                int c3 = shade(ring, rings[i][j2], spine[i], keyLight, ridge);
                // Fixed opacity of 0.82 times the beast's alpha.
                float ao = 0.82F * alpha;
                brush.quad(brush.matter, rings[i][j], c0, ao, rings[i + 1][j], c1, ao,
                        rings[i + 1][j2], c2, ao, rings[i][j2], c3, ao);
            }
        }
        // A faint glow along the spine and at the tip.
        brush.ribbon(brush.glow, spine, samples, 0.05F, 0x7EEA6A, 0.22F * alpha);
        // The tip is the last spine sample.
        Vec3 tip = spine[samples - 1];
        brush.sprite(brush.glow, tip, 0.18D, 0x9BFF7A, 0.5F * alpha);
    }

    private static int shade(int color, Vec3 vertex, Vec3 centre, Vec3 light, float ridge) {
        Vec3 outward = vertex.m_82546_(centre);
        double length = outward.m_82553_();
        // A vertex lying on its spine sample has no outward direction, so it
        // gets a middle brightness instead of turning black.
        float lambert = length < 1.0e-6D
                ? 0.5F
                : (float) Math.max(0.0D, outward.m_82490_(1.0D / length).m_82526_(light));
        // Example: a vertex facing the light gets lambert 1 and keeps ridge times full brightness;
        // one facing away keeps 0.42 times ridge.
        float keep = (0.42F + 0.58F * lambert) * ridge;
        // Each channel is scaled by keep and repacked as RGB with no alpha byte.
        int r = Math.min(255, Math.round(((color >> 16) & 0xFF) * keep));
        int g = Math.min(255, Math.round(((color >> 8) & 0xFF) * keep));
        int b = Math.min(255, Math.round((color & 0xFF) * keep));
        return (r << 16) | (g << 8) | b;
    }

    private record Posed(Vec3 position, float yaw, float scale, boolean giant, float gait,
                         float amount, float alpha, float rear) {
        static Posed of(Beast beast, float partial, Vec3 cam) {
            // Each value is interpolated between the previous and current tick by the partial
            // tick.
            float rise = Mth.m_14179_(partial, beast.prise, beast.rise);
            float scale = beast.scale;
            Vec3 position = new Vec3(
                    Mth.m_14139_(partial, beast.px, beast.x),
                    Mth.m_14139_(partial, beast.py, beast.y),
                    Mth.m_14139_(partial, beast.pz, beast.z));
            float gait = Mth.m_14179_(partial, beast.pgait, beast.gait);
            float amount = Mth.m_14179_(partial, beast.pamount, beast.amount);
            // The gait adds a bob of up to 0.16 blocks times scale times amount.
            double bob = Math.abs(Mth.m_14031_(gait * 0.5F)) * 0.16D * scale * amount;
            // With rise 0 a beast sits 1.2 times its scale below its position, and it reaches full
            // height at rise 1.
            position = position.m_82520_(0.0D, bob - (1.0F - rise) * 1.2D * scale, 0.0D);
            float alpha = Mth.m_14179_(partial, beast.palpha, beast.alpha);
            Vec3 head = position.m_82520_(0.0D, 0.6D * scale, 0.0D);
            double nose = head.m_82554_(cam);
            // Fades the beast when the camera is near its head: transparent within 0.9 times scale
            // and opaque 1.2 blocks beyond that; at scale 1 and 1.5 blocks away the factor is 0.5.
            alpha *= (float) Mth.m_14008_((nose - 0.9D * scale) / 1.2D, 0.0D, 1.0D);
            return new Posed(position, Mth.m_14189_(partial, beast.pyaw, beast.yaw),
                    scale, beast.giant, gait, amount, alpha, Mth.m_14179_(partial, beast.prear, beast.rear));
        }

        void apply(ModelPart model) {
            // Because the model is shared, each drawn part is processed before new angles are set;
            // anything not set below carries over from the previously posed beast.
            for (String part : PARTS) model.m_171324_(part).m_233569_();
            ModelPart head = model.m_171324_("head");
            // The giant's horns are drawn separately, so hide the model's own.
            head.m_171324_("left_horn").f_104207_ = !giant;
            head.m_171324_("right_horn").f_104207_ = !giant;
            // Front and hind pairs swing in opposite phase with the gait;
            // rearing lifts the forelegs and tucks the hind legs.
            float run = Mth.m_14089_(gait) * 1.0F * amount;
            float back = Mth.m_14089_(gait + (float) Math.PI) * 1.0F * amount;
            // Rearing lifts the right foreleg by 1.1 times rear and the left by 1.25, while the
            // hind legs get plus 0.45 times rear.
            model.m_171324_("right_front_leg").f_104203_ = run - rear * 1.1F;
            model.m_171324_("left_front_leg").f_104203_ = Mth.m_14089_(gait + 0.25F) * amount - rear * 1.25F;
            model.m_171324_("right_hind_leg").f_104203_ = back + rear * 0.45F;
            model.m_171324_("left_hind_leg").f_104203_ =
                    Mth.m_14089_(gait + (float) Math.PI + 0.25F) * amount + rear * 0.45F;
            // Head lowered at rest, nodding with the gait and raised while rearing.
            head.f_104203_ = (giant ? 0.2F : 0.38F) * (1.0F - rear) + Mth.m_14031_(gait) * 0.08F * amount - rear * 0.35F;
        }
    }
}
