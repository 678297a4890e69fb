package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * THE WHITE STEED — the Gentleman's.
 *
 * <p>In a siege it charges: it gallops in beside the knight, trampling raiders
 * in its path, rears to STOMP the ground around him, then gallops out and
 * leaves.</p>
 *
 * <p>It can also be sent to a player as a courier: it walks to them over the
 * ground, waits to be collected, and walks off again.</p>
 */
public class GentlemanSteedEntity extends PathfinderMob {

    public enum Look { WANDERER, BLESSED }

    // ---- animation state, shared with the client renderer -------------------

    public static final int IDLE = 0, WALK = 1, GALLOP = 2, REAR = 3, LEAP = 4;

    /**
     * Stored as a byte ordinal; look() reduces it modulo the enum size, so an out-of-range byte
     * read from a save still yields a valid Look.
     */
    private static final EntityDataAccessor<Byte> LOOK =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Game time when the current action began; actionTicks() and the client animation both count
     * from here, so setAction must always set it.
     */
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_244073_);
    /** Where on the ground it aims to land; synced so the client can show it. */
    private static final EntityDataAccessor<Float> AIM_X =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_Z =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Zero means no aim is shown; aim() stores the current game time, so aiming() is true only
     * from a nonzero world time onward.
     */
    private static final EntityDataAccessor<Long> AIM_TICK =
            SynchedEntityData.m_135353_(GentlemanSteedEntity.class, EntityDataSerializers.f_244073_);

    // ---- tuning -------------------------------------------------------------

    /** The tick of the charge's rear on which the hooves come down. */
    public static final int STOMP_TICK = 29;
    /**
     * The rear lasts 40 ticks and the stomp fires on tick 29 of it, so STOMP_TICK must stay below
     * REAR_TICKS or the stomp never happens.
     */
    public static final int REAR_TICKS = 40;

    // Courier: it walks to the player, waits to be collected, then leaves.
    public static final int COURIER_PATIENCE = 1200;       // ~1 minute before it gives up and leaves
    /**
     * Not saved as state: a loaded courier removes itself, so this is true only for a steed sent
     * out this session.
     */
    private boolean courier;

    private enum Task {
        NONE,           // standing where it was left
        CHARGE_IN,      // galloping in beside the knight
        CHARGE_REAR,    // rearing by the knight, stomping partway through
        CHARGE_OUT,     // running the line — tramples anything in the way
        WALK_TO,        // just walking somewhere (thus, not into battle)
        REARING,        // standing on its hind legs, idle
        RIDDEN,
        // THE COURIER
        COURIER_WALK,   // walking over the ground to you, not through you
        COURIER_WAIT,   // standing around so close you can reach out
        COURIER_LEAVE   // walking off, then vanishing
    }

    /**
     * Task drives the server-side movement; the synced ACTION byte only tells the client which
     * animation to play.
     */
    private Task task = Task.NONE;
    /**
     * goal is reused by WALK_TO, CHARGE_IN and COURIER_LEAVE; exit and knightAt are set only by
     * charge().
     */
    private Vec3 goal, exit, knightAt;
    private double speed;
    private float settleYaw;

    public GentlemanSteedEntity(final EntityType<? extends GentlemanSteedEntity> type, final Level level) {
        super(type, level);
        // Set up so it never despawns, never picks up items and takes no gravity; tick() moves it
        // by hand.
        this.m_21530_();
        this.m_21553_(false);
        this.m_20242_(true);
        // noPhysics is set again in every tick, so collisions never push it off its scripted line.
        this.f_19794_ = true;
        // Killing it drops no experience.
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.3D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOOK,  (byte) Look.WANDERER.ordinal());
        this.f_19804_.m_135372_(ACTION, (byte) IDLE);
        this.f_19804_.m_135372_(ACTION_START, 0L);
        this.f_19804_.m_135372_(AIM_X, 0.0F);
        this.f_19804_.m_135372_(AIM_Z, 0.0F);
        this.f_19804_.m_135372_(AIM_TICK, 0L);
    }

    // ---- aiming ------------------------------------------------------------
    //
    // The spot picked for a leap is kept on the steed itself: aim() marks it
    // and starts the count, clearAim() hides it again.

    /** He has found a place to jump — show it. */
    public void aim(final Vec3 landing) {
        // Only X and Z are synced; aimPoint() puts the steed's current height back in.
        this.f_19804_.m_135381_(AIM_X, (float) landing.f_82479_);
        this.f_19804_.m_135381_(AIM_Z, (float) landing.f_82481_);
        this.f_19804_.m_135381_(AIM_TICK, this.m_9236_().m_46467_());
    }
    public void clearAim() {
        // Only the tick is cleared; the old X and Z stay but are ignored while aiming() is false.
        this.f_19804_.m_135381_(AIM_TICK, 0L);
    }

    public boolean aiming() {
        return this.f_19804_.m_135370_(AIM_TICK) != 0L;
    }

    /** Where he is aiming, at the steed's own height. */
    public Vec3 aimPoint() {
        return new Vec3(
                this.f_19804_.m_135370_(AIM_X),
                this.m_20186_(),
                this.f_19804_.m_135370_(AIM_Z)
        );
    }

    /** How long he has been lining it up. */
    public float aimTicks(final float partial) {
        // Time since aim() in ticks plus the partial tick, so the client can render smoothly
        // between ticks.
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(AIM_TICK) + partial;
    }

    // ---- riding ------------------------------------------------------------

    /** Someone is in the saddle: it only kicks up dust while galloping. */
    public void ridden() {
        this.task = Task.RIDDEN;
    }

    /** Put the horse at a spot, facing the given direction. */
    public void flyTo(final Vec3 at, final Vec3 facing) {
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);

        // A near-zero horizontal facing has no usable yaw, so the current heading is kept.
        if (facing.m_165925_() > 1.0E-6) {
            this.setYaw(GentlemanSteedEntity.yawOf(facing));
        }
    }

    /** The rider's height above the steed's feet. */
    public static final double RIDER_HEIGHT = 0.94;

    @Override
    public double m_6048_() {
        return GentlemanSteedEntity.RIDER_HEIGHT;
    }

    /**
     * Seats the rider on its back and turns them with it.
     */
    @Override
    protected void m_19956_(final Entity passenger, final Entity.MoveFunction move) {
        // The rider sits RIDER_HEIGHT plus their own riding offset above the steed's feet.
        move.m_20372_(
                passenger,
                this.m_20185_(),
                this.m_20186_() + this.m_6048_() + passenger.m_6049_(),
                this.m_20189_()
        );

        // Body, head and view yaw all follow the steed so the rider turns with it.
        if (passenger instanceof LivingEntity rider) {
            rider.m_146922_(this.m_146908_());
            rider.m_5618_(this.m_146908_());
            rider.m_5616_(this.m_146908_());
        }
    }

    // ---- appearance --------------------------------------------------------

    public Look look() {
        return GentlemanSteedEntity.Look.values()[Math.floorMod(this.f_19804_.m_135370_(LOOK), GentlemanSteedEntity.Look.values().length)];
    }

    public void setLook(final Look look) {
        this.f_19804_.m_135381_(LOOK, (byte) look.ordinal());
    }

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    public void setAction(final int action) {
        this.f_19804_.m_135381_(ACTION, (byte) action);
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
    }

    public long actionTicks() {
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START);
    }

    public float actionSeconds(final float partial) {
        // Divided by 20 ticks per second; it is clamped at zero in case a synced start tick runs
        // ahead of the client clock.
        return Math.max(0.0F, (this.m_9236_().m_46467_() - this.f_19804_.m_135370_(ACTION_START) + partial) / 20.0F);
    }

    public void rewindAction(final long ticks) {
        // Moving the start tick back makes the action look as if it began earlier, e.g. to skip
        // part of an animation.
        this.f_19804_.m_135381_(ACTION_START, this.f_19804_.m_135370_(ACTION_START) - ticks);
    }

    // ---- tasks -------------------------------------------------------------

    public boolean busy() {
        return this.task != Task.NONE;
    }

    public boolean charging() {
        return this.task == Task.CHARGE_IN || this.task == Task.CHARGE_REAR || this.task == Task.CHARGE_OUT;
    }

    /**
     * Begin the charge.
     *
     * @param from    where it is standing
     * @param knight  where the knight is — it runs its line beside that point
     * @param exit    where it leaves the fight
     */
    public void charge(final Vec3 from, final Vec3 knight, final Vec3 exit) {
        // The direction is flattened before normalising, so a height difference between start and
        // knight does not tilt the run; a start point on the knight's column gives a zero vector.
        final Vec3 dir = GentlemanSteedEntity.flat(knight.m_82546_(from)).m_82541_();
        // It runs its line slightly OFFSET to the side of the knight, aiming at the
        // knight's ground, and leaves along the same offset.
        final Vec3 side = new Vec3(-dir.f_82481_, 0.0D, dir.f_82479_).m_82490_(GentlemanRules.STEED_REAR_OFFSET);

        this.m_6021_(from.f_82479_, from.f_82480_, from.f_82481_);
        this.face(dir);
        this.knightAt = knight;
        // It stops 0.6 blocks short of the knight along the run, then 2.6 to the side.
        this.goal = knight.m_82546_(dir.m_82490_(0.6D)).m_82549_(side);
        this.exit = exit.m_82549_(side);
        this.speed = GentlemanRules.STEED_GALLOP_SPEED;
        // The set of mobs already trampled is cleared so each mob can be hit once on the way in
        // and once more on the way out.
        this.trampled.clear();
        this.task = Task.CHARGE_IN;
        this.setAction(GentlemanSteedEntity.GALLOP);

        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + 0.6D, from.f_82481_, 24, 0.7, 0.5, 0.7, 0.02);
            level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5F, 0.8F);
        }
    }

    /**
     * Walk to a place and stand there, then settle to the given yaw.
     */
    public void walkTo(final Vec3 stand, final float yaw, final double speed) {
        this.goal = stand;
        this.speed = speed;
        this.settleYaw = yaw;
        this.task = Task.WALK_TO;
        this.setAction(GentlemanSteedEntity.WALK);
    }

    public void gallopTo(final Vec3 stand, final float yaw, final double speed) {
        // gallopTo shares all the walking logic and changes only the animation; WALK_TO puts up
        // dust when the action is GALLOP.
        this.walkTo(stand, yaw, speed);
        this.setAction(GentlemanSteedEntity.GALLOP);
    }

    public boolean arrived() {
        // true whenever no task is running, including before any walk was ever ordered.
        return this.task == Task.NONE;
    }

    /** Take the blessed look and rear up, then stand idle. */
    public void bloom() {
        this.setLook(GentlemanSteedEntity.Look.BLESSED);
        this.task = Task.REARING;
        this.setAction(GentlemanSteedEntity.REAR);

        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.6D, this.m_20189_(), 40, 0.8, 0.8, 1.2, 0.08);
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5F, 1.0F);
        }
    }

    /** Set it somewhere and stand. */
    public void standAt(final Vec3 at, final float yaw) {
        this.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.setYaw(yaw);
        this.task = Task.NONE;
        this.setAction(GentlemanSteedEntity.IDLE);
    }

    // ---- the charge --------------------------------------------------------

    @Override
    public void m_8119_() {
        // Set again every tick because the base tick could clear it.
        this.f_19794_ = true;
        super.m_8119_();

        if (this.m_9236_() instanceof ServerLevel level) {
            this.serverTick(level);
        }
    }

    private void serverTick(final ServerLevel level) {
        // Velocity is zeroed every tick, so every move comes from step or walkOverGround and never
        // from physics.
        this.m_20256_(Vec3.f_82478_);    // it walks where it is told, gravity is not its problem

        switch (this.task) {
            case CHARGE_IN -> {
                this.trample(level);
                this.hooves(level);

                if (this.step(level, this.goal)) {
                    this.task = GentlemanSteedEntity.Task.CHARGE_REAR;
                    this.setAction(GentlemanSteedEntity.REAR);
                    level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11972_, SoundSource.NEUTRAL, 2.5F, 1.1F);
                }
            }
            case CHARGE_REAR -> {
                // Exact equality: the stomp fires on a single tick only; rewinding the action past
                // tick 29 would skip it.
                if (this.actionTicks() == GentlemanSteedEntity.STOMP_TICK) {
                    this.stomp(level);
                }
                if (this.actionTicks() >= GentlemanSteedEntity.REAR_TICKS) {
                    this.task = GentlemanSteedEntity.Task.CHARGE_OUT;
                    // Cleared again so mobs hit on the way in can be trampled on the way out.
                    this.trampled.clear();
                    this.setAction(GentlemanSteedEntity.GALLOP);
                }
            }
            case CHARGE_OUT -> {
                this.trample(level);
                this.hooves(level);

                if (this.step(level, this.exit)) {
                    level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.6D, this.m_20189_(), 24, 0.7, 0.5, 0.7, 0.02);
                    // A charge ends with the steed removed once it reaches the exit.
                    this.m_146870_();
                }
            }
            case RIDDEN -> {
                if (this.action() == GentlemanSteedEntity.GALLOP) {
                    this.hooves(level);
                }
            }
            case WALK_TO -> {
                if (this.action() == GentlemanSteedEntity.GALLOP) {
                    this.hooves(level);
                }
                if (this.step(level, this.goal)) {
                    this.task = Task.NONE;
                    this.setAction(GentlemanSteedEntity.IDLE);
                }
            }
            case REARING -> {
                if (this.actionTicks() >= GentlemanSteedEntity.REAR_TICKS) {
                    this.task = Task.NONE;
                    this.setAction(GentlemanSteedEntity.IDLE);
                }
            }
            case COURIER_WALK -> {
                final ServerPlayer p = this.courierPlayer(level);
                if (p == null) {
                    this.leave(level);
                    return;
                }

                // STAND beside the player — not on their body.
                final Vec3 stand = this.courierStand(p);
                if (this.walkOverGround(level, stand)) {
                    // Arrival means being within one pace of the stand spot; walkOverGround has no
                    // arrival check of its own.
                    if (GentlemanSteedEntity.flat(stand.m_82546_(this.m_20182_())).m_82553_() <= this.speed) this.arrive(level, p);
                } else {
                    // When the ground blocks the path it reappears at the spot instead of clipping
                    // through blocks.
                    this.appear(level, stand);    // cannot walk there — so it does not walk through things
                }
            }
            case COURIER_WAIT -> {
                final ServerPlayer p = this.courierPlayer(level);
                if (p == null) {
                    this.leave(level);
                    return;
                }

                this.turnToward(GentlemanSteedEntity.yawOf(GentlemanSteedEntity.flat(p.m_20182_().m_82546_(this.m_20182_()))), 10.0F);

                // Squared distance: more than 20 blocks.
                if (p.m_20280_(this) > 400.0D) {
                    // The player walked off — it follows rather than waiting in place.
                    this.task = GentlemanSteedEntity.Task.COURIER_WALK;
                    this.setAction(GentlemanSteedEntity.WALK);
                } else if (level.m_46467_() - this.courierSince > GentlemanSteedEntity.COURIER_PATIENCE) {
                    this.deliver(level, p, false);
                }
            }
            case COURIER_LEAVE -> {
                // Vanishes when blocked, when it arrives, or after 200 ticks (10 s) since leave()
                // reset courierSince.
                if (!this.walkOverGround(level, this.goal) || GentlemanSteedEntity.flat(this.goal.m_82546_(this.m_20182_())).m_82553_() <= this.speed || level.m_46467_() - this.courierSince > 200L) {

                    level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.8D, this.m_20189_(), 20, 0.6, 0.6, 0.8, 0.02);
                    this.m_146870_();
                }
            }
            case NONE -> this.turnToward(this.settleYaw, 8.0F);
        }
    }

    // ---- the courier -------------------------------------------------------

    /** Send it to you to collect a message. */
    public void courier(final ServerPlayer player, final Vec3 from) {
        this.courier = true;
        this.courierFor = player.m_20148_();
        this.courierSince = this.m_9236_().m_46467_();
        this.setLook(Look.WANDERER);
        this.m_6021_(from.f_82479_, from.f_82480_, from.f_82481_);
        // That is 0.176 blocks per tick, about 3.5 blocks per second at 20 ticks.
        this.speed = 0.17600000000000002;

        // It arrives walking.
        this.task = Task.COURIER_WALK;
        this.setAction(GentlemanSteedEntity.WALK);
    }

    public boolean isCourier() {
        return this.courier;
    }

    private UUID courierFor;
    private long courierSince;

    private ServerPlayer courierPlayer(final ServerLevel level) {
        // The player must be in this level, alive, and not a spectator; otherwise null, and the
        // steed leaves.
        return this.courierFor != null && level.m_46003_(this.courierFor) instanceof ServerPlayer p && p.m_6084_() && !p.m_5833_() && p.m_9236_() == level
                ? p
                : null;
    }

    /** A spot 2.6 blocks from the player, on the side the steed comes from. */
    private Vec3 courierStand(final ServerPlayer p) {
        Vec3 away = GentlemanSteedEntity.flat(this.m_20182_().m_82546_(p.m_20182_()));
        // When the steed stands on the player's column there is no direction away from them, so +X
        // is used.
        away = away.m_82556_() < 1.0E-4 ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();

        return p.m_20182_().m_82549_(away.m_82490_(2.6D));
    }

    /**
     * Walk AROUND. Each step must find GROUND it could actually stand on: the new height
     * has to be within a step's climb of where it was, or it walked off a ledge — or
     * through a wall.
     */
    private boolean walkOverGround(final ServerLevel level, final Vec3 to) {
        final Vec3 d = GentlemanSteedEntity.flat(to.m_82546_(this.m_20182_()));
        final double length = d.m_82553_();
        // Already at the target: counts as success, with no move and no turn.
        if (length < 1.0E-4) return true;

        final Vec3 dir = d.m_82490_(1.0D / length);
        final double step = Math.min(this.speed, length);
        final double nx = this.m_20185_() + dir.f_82479_ * step;
        final double nz = this.m_20189_() + dir.f_82481_ * step;

        final double ground = GentlemanSteedEntity.groundAt(level, nx, nz, this.m_20186_());
        // No standable floor, or a change of more than 1.2 blocks, means the step fails and the
        // steed does not move.
        if (Double.isNaN(ground) || Math.abs(ground - this.m_20186_()) > 1.2D) return false;

        this.m_6034_(nx, ground, nz);
        this.turnToward(GentlemanSteedEntity.yawOf(dir), 14.0F);
        return true;
    }

    /** The floor under one spot, if there IS one a horse could stand on. */
    private static double groundAt(final ServerLevel level, final double x, final double z, final double nearY) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The floor is at base+dy, with a solid block just below and two free blocks above it for
        // the body and head.
        final int base = (int) Math.floor(nearY);

        // Checked in the order same level, one down, one up, two down; the first match wins, so
        // level ground beats a ledge.
        for (final int dy : new int[]{ 0, -1, 1, -2 }) {
            // Places pos on the block that would be under the hooves; at and head are the two
            // blocks above it.
            pos.m_122169_(Math.floor(x), base + dy - 1, Math.floor(z));

            final BlockState below = level.m_8055_(pos);
            final BlockState at = level.m_8055_(pos.m_7494_());
            final BlockState head = level.m_8055_(pos.m_6630_(2));

            if (!below.m_60812_(level, pos).m_83281_() && at.m_60812_(level, pos.m_7494_()).m_83281_() && head.m_60812_(level, pos.m_6630_(2))
                    .m_83281_()) {
                return base + dy;
            }
        }

        // NaN means no floor; callers must check for it with isNaN.
        return Double.NaN;
    }

    /** No way to walk it — so it simply IS there, with a flourish. */
    private void appear(final ServerLevel level, final Vec3 stand) {
        final double ground = GentlemanSteedEntity.groundAt(level, stand.f_82479_, stand.f_82481_, stand.f_82480_);
        // With no floor at the spot it still appears at the raw position.
        final Vec3 at = Double.isNaN(ground) ? stand : new Vec3(stand.f_82479_, ground, stand.f_82481_);

        level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.8D, at.f_82481_, 24, 0.6, 0.6, 0.8, 0.02);
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);

        final ServerPlayer p = this.courierPlayer(level);
        if (p != null) this.arrive(level, p);
    }

    private void arrive(final ServerLevel level, final ServerPlayer p) {
        this.task = Task.COURIER_WAIT;
        this.setAction(GentlemanSteedEntity.IDLE);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11971_, SoundSource.NEUTRAL, 1.2F, 0.8F);
        p.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman.courier_arrives").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private void deliver(final ServerLevel level, final ServerPlayer p, final boolean taken) {
        // The courier is marked done whether the player took the message or it timed out.
        GentlemanCourier.delivered(p);

        p.m_213846_(
                Component.m_237115_(taken ? "message.fantasyweapons.gentleman.courier_taken" : "message.fantasyweapons.gentleman.courier_left").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.2F, 0.9F);
        this.leave(level);
    }

    /** Turn away from the player and walk off. */
    private void leave(final ServerLevel level) {
        // Away from the recorded player — who may no longer be in this level, so the
        // direction has to survive that.
        Vec3 away = GentlemanSteedEntity.flat(this.m_20182_().m_82546_(this.courierFor != null && level.m_46003_(this.courierFor) != null ? level.m_46003_(this.courierFor).m_20182_() :
                this.m_20182_().m_82520_(1.0D, 0.0D, 0.0D)));
        // A player at the steed's exact position gives a zero vector, so +X is used again.
        away = away.m_82556_() < 1.0E-4 ? new Vec3(1.0D, 0.0D, 0.0D) : away.m_82541_();

        // The leave walk aims 14 blocks away from the player.
        this.goal = this.m_20182_().m_82549_(away.m_82490_(14.0D));
        this.courierSince = level.m_46467_();      // for the timeout, which is what stops it walking forever
        this.task = Task.COURIER_LEAVE;
        this.setAction(GentlemanSteedEntity.WALK);
    }

    // ---- walking the road --------------------------------------------------

    @Override
    public InteractionResult m_6071_(final Player player, final InteractionHand hand) {
        // Only the player it was sent to, while it waits, can collect the message; anyone else
        // gets the plain result.
        if (this.courier && this.task == GentlemanSteedEntity.Task.COURIER_WAIT && player instanceof ServerPlayer p && p.m_20148_().equals(this.courierFor) && this.m_9236_() instanceof ServerLevel level) {
            this.deliver(level, p, true);
            return InteractionResult.SUCCESS;
        }

        // A courier turns every other interaction away; otherwise the default mob handling
        // applies.
        return this.courier ?
                InteractionResult.m_19078_(this.m_9236_().f_46443_) :           // it is not something you mount
                super.m_6071_(player, hand);
    }

    /**
     * Step toward a point, following the ground.
     *
     * <p>This moves the steed directly rather than asking pathfinding to navigate.</p>
     */
    private boolean step(final ServerLevel level, final Vec3 target) {
        final Vec3 to = GentlemanSteedEntity.flat(target.m_82546_(this.m_20182_()));
        final double distance = to.m_82553_();

        // Any target within one pace counts as reached, and the steed snaps onto it exactly.
        final boolean arrived = distance <= this.speed;
        final Vec3 dir = distance < 1.0E-6 ? Vec3.f_82478_ : to.m_82490_(1.0D / distance);

        final double nx = arrived ? target.f_82479_ : this.m_20185_() + dir.f_82479_ * this.speed;
        final double nz = arrived ? target.f_82481_ : this.m_20189_() + dir.f_82481_ * this.speed;

        // Seek the ground at the NEW column — at this height, then a block down, up, or two
        // down. This is what lets it step off a curb or climb a full block.
        final double ground = GentlemanSteedEntity.groundAt(level, nx, nz, this.m_20186_());

        // Where no floor is found it takes the target's height instead of staying put, so a charge
        // is never stuck.
        this.m_6034_(nx, Double.isNaN(ground) ? target.f_82480_ : ground, nz);

        if (!arrived) this.turnToward(GentlemanSteedEntity.yawOf(dir), 18.0F);
        return arrived;
    }

    /** Turn toward a point and run one pace along its heading, if there is ground to land on. */
    public void runToward(final Vec3 point, final double pace, final float turnRate) {
        if (this.m_9236_() instanceof ServerLevel level) {
            final Vec3 to = GentlemanSteedEntity.flat(point.m_82546_(this.m_20182_()));
            if (to.m_82556_() > 1.0E-4) {
                this.turnToward(GentlemanSteedEntity.yawOf(to), turnRate);
            }

            final Vec3 f = this.forward();
            final double nx = this.m_20185_() + f.f_82479_ * pace;
            final double nz = this.m_20189_() + f.f_82481_ * pace;

            final double ground = GentlemanSteedEntity.groundAt(level, nx, nz, this.m_20186_());
            // With no floor ahead it turns but does not move.
            if (Double.isNaN(ground)) return;

            this.m_6034_(nx, ground, nz);
        }
    }

    /** Turn toward a direction, without moving. */
    public void steer(final Vec3 dir, final float turnRate) {
        if (dir.m_165925_() > 1.0E-6) {
            this.turnToward(GentlemanSteedEntity.yawOf(GentlemanSteedEntity.flat(dir)), turnRate);
        }
    }

    public Vec3 heading() {
        return this.forward();
    }

    /** The flat unit vector it is facing. */
    private Vec3 forward() {
        // The yaw in degrees becomes radians; a yaw of 0 faces +Z, matching yawOf.
        final float yaw = this.m_146908_() * Mth.f_14183_;

        return new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
    }

    // ---- trampling ---------------------------------------------------------

    private final Set<UUID> trampled = new HashSet<>();

    private void trample(final ServerLevel level) {
        final Vec3 forward = this.forward();

        for (final Mob mob : this.siegeNear(level, this.m_20182_(), GentlemanRules.STEED_TRAMPLE_WIDTH)) {
            // add() returns false for a UUID already in the set, so each mob is hit at most once
            // per pass.
            if (!this.trampled.add(mob.m_20148_())) continue;          // once is enough

            // Knock it out to whichever side of the line it stands on, and a little forward.
            final Vec3 away = GentlemanSteedEntity.flat(mob.m_20182_().m_82546_(this.m_20182_()));
            final Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            // A mob straight on the line (dot product 0) is pushed to the positive side.
            final Vec3 push = side.m_82490_(Math.signum(away.m_82526_(side)) == 0 ? 1.0D : Math.signum(away.m_82526_(side))).m_82549_(forward.m_82490_(0.6D));

            mob.m_6469_(this.m_269291_().m_269333_(this), GentlemanRules.STEED_TRAMPLE_DAMAGE);
            GentlemanSteedEntity.throwAlong(mob, push, GentlemanRules.STEED_TRAMPLE_KNOCKBACK);
        }
    }

    private void stomp(final ServerLevel level) {
        final Vec3 centre = this.knightAt != null ? this.knightAt : this.m_20182_();

        for (final Mob mob : this.siegeNear(level, centre, GentlemanRules.STEED_STOMP_RADIUS)) {
            Vec3 away = GentlemanSteedEntity.flat(mob.m_20182_().m_82546_(centre));
            away = away.m_82556_() < 1.0E-4 ? this.forward() : away;

            // Invulnerability ticks are cleared so the stomp hits even a mob just trampled.
            mob.f_19802_ = 0;
            mob.m_6469_(this.m_269291_().m_269333_(this), GentlemanRules.STEED_STOMP_DAMAGE);
            GentlemanSteedEntity.throwAlong(mob, away, GentlemanRules.STEED_STOMP_KNOCKBACK);
        }

        final Vec3 hooves = this.m_20182_().m_82549_(this.forward().m_82490_(1.4D));
        final BlockState ground = level.m_8055_(BlockPos.m_274561_(hooves.f_82479_, this.m_20186_() - 0.5D, hooves.f_82481_));

        for (int i = 0; i < 40; i++) {
            final double a = 2.0D * Math.PI * i / 40.0D;
            final double r = 1.5D + this.f_19796_.m_188500_() * 2.5D;

            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), hooves.f_82479_ + Math.cos(a) * r, this.m_20186_() + 0.1D, hooves.f_82481_ + Math.sin(a) * r, 2, 0.1, 0.2, 0.1, 0.15);
        }
        for (int i = 0; i < 32; i++) {
            final double a = 2.0D * Math.PI * i / 32.0D;
            level.m_8767_(ParticleTypes.f_123796_, centre.f_82479_ + Math.cos(a) * 3.0D, this.m_20186_() + 0.2D, centre.f_82481_ + Math.sin(a) * 3.0D, 1, Math.cos(a) * 0.4D, 0.02D, Math.sin(a) * 0.4D, 0.35D);
        }

        level.m_6263_(null, hooves.f_82479_, hooves.f_82480_, hooves.f_82481_, SoundEvents.f_11980_, SoundSource.NEUTRAL, 3.0F, 0.6F);
        level.m_6263_(null, hooves.f_82479_, hooves.f_82480_, hooves.f_82481_, SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.8F, 1.5F);
    }

    private static void throwAlong(final Mob mob, final Vec3 direction, final double strength) {
        final Vec3 d = GentlemanSteedEntity.flat(direction);
        if (d.m_82556_() < 1.0E-6) return;

        // knockback pushes away from the given x,z, so the direction is negated to throw the mob
        // along it.
        mob.m_147240_(strength, -d.f_82479_, -d.f_82481_);
        // Marks the velocity change so clients get it.
        mob.f_19864_ = true;
    }

    // ---- hooves in the dirt ------------------------------------------------

    private void hooves(final ServerLevel level) {
        // Dust every second tick and a hoof sound every sixth, for any gallop.
        if (this.f_19797_ % 2 != 0) return;

        final BlockState ground = level.m_8055_(BlockPos.m_274561_(this.m_20185_(), this.m_20186_() - 0.5D, this.m_20189_()));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), this.m_20185_(), this.m_20186_() + 0.1D, this.m_20189_(), 4, 0.5, 0.05, 0.8, 0.1);

        if (this.f_19797_ % 6 == 0) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11977_, SoundSource.NEUTRAL, 1.6F, 0.9F);
        }
    }

    // ---- who it may trample ------------------------------------------------

    private List<Mob> siegeNear(final ServerLevel level, final Vec3 centre, final double radius) {
        // Without a siege attempt id on the steed it tramples nobody.
        final UUID attempt = this.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt") ? this.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
        if (attempt == null) return List.of();

        final AABB box = new AABB(centre, centre).m_82377_(radius, 4.0D, radius);
        // A horizontal circle inside a box 4 high; only living mobs on the enemy side of this same
        // attempt.
        return level.m_6443_(Mob.class, box, mob -> mob.m_6084_() && GentlemanSteedEntity.flat(mob.m_20182_().m_82546_(centre)).m_82556_() <= radius * radius && GentlemanManager.faction(mob)
                .filter(f -> "enemies".equals(f.side()) && f.attemptId().equals(attempt))
                .isPresent());
    }

    // ---- turning -----------------------------------------------------------

    private static Vec3 flat(final Vec3 v) {
        return new Vec3(v.f_82479_, 0.0D, v.f_82481_);
    }

    private static float yawOf(final Vec3 dir) {
        // atan2(z,x) minus 90 turns the direction into the game's yaw, where 0 faces +Z.
        return (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0D);
    }

    private void face(final Vec3 dir) {
        this.setYaw(GentlemanSteedEntity.yawOf(dir));
    }

    /** Face a yaw outright, and make it the one it settles back to. */
    private void setYaw(final float yaw) {
        this.m_146922_(yaw);
        // yRotO is set too so there is no interpolation: the turn is instant on the client.
        this.f_19859_ = yaw;
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        this.settleYaw = yaw;
    }

    /** Turn toward a yaw by at most {@code rate} degrees. */
    private void turnToward(final float yaw, final float rate) {
        // approachDegrees takes the shorter way round, wrapping at 360.
        final float next = Mth.m_14148_(this.m_146908_(), yaw, rate);
        this.m_146922_(next);
        this.m_5618_(next);
        this.m_5616_(next);
    }

    // ---- nothing attacks it ------------------------------------------------

    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        // Only the two damage types checked here get through to the base handling; everything else
        // is ignored.
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)) return super.m_6469_(source, amount);

        return false;
    }

    @Override
    public boolean m_6673_(final DamageSource source) {
        // Kept in step with hurt: immune to everything except those same two types.
        return !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_);
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Pushing is switched off both ways, and knockback and pushes are ignored, so it keeps its
     * scripted line.
     */
    @Override
    protected void m_7324_(final Entity entity) {
    }

    @Override
    public void m_7334_(final Entity entity) {
    }

    @Override
    public void m_5997_(final double x, final double y, final double z) {
    }

    @Override
    public void m_147240_(final double strength, final double x, final double z) {
    }

    /**
     * No mob effects can be applied.
     */
    @Override
    public boolean m_7301_(final MobEffectInstance effect) {
        return false;
    }

    @Override
    public boolean m_6573_(final Player player) {
        return false;
    }

    @Override
    public boolean m_6785_(final double distance) {
        return false;
    }

    /**
     * Vanilla AI ticking is off; the server tick runs all of its behaviour.
     */
    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    /**
     * Footstep sounds are handled by hooves() instead.
     */
    @Override
    protected void m_7355_(final BlockPos pos, final BlockState state) {
    }

    @Override
    public void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("SteedLook", this.f_19804_.m_135370_(LOOK));
        if (this.courier) tag.m_128379_("Courier", true);
    }

    @Override
    public void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(LOOK, tag.m_128445_("SteedLook"));
        // ACTION is not saved; a loaded steed always begins idle.
        this.f_19804_.m_135381_(ACTION, (byte) GentlemanSteedEntity.IDLE);

        // A courier does not survive being saved and loaded again.
        if (tag.m_128471_("Courier")) this.m_146870_();
    }
}
