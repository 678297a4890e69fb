/*
 * A thrown trident projectile that runs in three ways. In normal mode it speeds up in stages after
 * tick 30, strikes nearby foes with lightning, and on impact deals area and direct damage. In
 * enhanced mode it keeps a constant speed, keeps its own chunk forced, and on impact sets off
 * lightning and nine large explosions. A grand-judgment state, kept in synced data, either pins
 * the entity to its owner's eyes or traces a straight path from an origin at 24 blocks per tick,
 * with clients drawing it from the synced phase and dissolve counters. A weak static set tracks
 * server-side grand judgments so other code can find them by area and level. Every damaging step
 * is filtered through the team, sanctuary and grand-judgment ledger rule calls before it applies.
 */
package com.example.mymod.trident;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * 雷神之矛实体 — 支持普通/强化双模式。
 */
public class ThunderTridentEntity extends ThrownTrident implements ItemSupplier {

    /** 冻结静音效果标记（同步至客户端） */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_SILENCE_FROZEN =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(ThunderTridentEntity.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135035_);

    /**
     * Reads the synced silence flag, so it gives the server's value on both sides; the
     * grand-judgment stepping below checks a persistent-data key of a similar name, not this flag.
     */
    public boolean isSilenceFrozen() {
        return this.f_19804_.m_135370_(DATA_SILENCE_FROZEN);
    }
    /**
     * Writes the synced flag; a value set on the server is sent to tracking clients, while a
     * client-side write only changes that client's copy.
     */
    public void setSilenceFrozen(boolean value) {
        this.f_19804_.m_135381_(DATA_SILENCE_FROZEN, value);
    }

    /**
     * Phase count before the projection moves: getGrandVisualPosition holds it at the origin until
     * phase 20, and prepareGrandJudgmentTick zeroes motion below 20 and plays its launch sounds
     * exactly at 20.
     */
    public static final int GRAND_JUDGMENT_WINDUP_TICKS = 20;
    /**
     * Length of the fade after a dispel: it is the divisor in getGrandProjectionOpacity and the
     * cap that advanceGrandJudgmentPhase puts on the dissolve counter.
     */
    public static final int GRAND_JUDGMENT_DISSOLVE_TICKS = 12;
    /**
     * Blocks covered per tick by the projection, used for visual position, dispel velocity and
     * path steps; it is also the smallest allowed maximum travel distance.
     */
    private static final double GRAND_JUDGMENT_SPEED = 24.0D;
    /**
     * Server-side grand judgments keyed weakly, so an entity nothing else references can drop out;
     * configureGrandJudgment adds to it, removal takes out, and findActiveGrandJudgments prunes
     * removed entries before searching.
     */
    private static final Set<ThunderTridentEntity> ACTIVE_GRAND_JUDGMENTS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Mode flag written once by the player constructor; both the tick dispatch and onHit branch on
     * it, and clients read it to choose particles.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENHANCED_MODE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set by both configure methods and cleared by releaseGrandAnchor; while it is true and the
     * projection is not dispelled, the tick skips the parent tick and hit handling does nothing.
     */
    private static final EntityDataAccessor<Boolean> DATA_GRAND_JUDGMENT =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Becomes true only in dispelGrandProjection; after that the entity ticks as a normal
     * projectile and the dissolve counter runs instead of the phase.
     */
    private static final EntityDataAccessor<Boolean> DATA_GRAND_DISPELLED =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Tick counter of the projection, reset to 0 by both configure methods; every visual helper
     * derives position and opacity from it plus the render partial tick.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_PHASE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Fade counter: 0 means not fading, dispelGrandProjection starts it at 1, and
     * advanceGrandJudgmentPhase raises it by one per server tick up to 12.
     */
    private static final EntityDataAccessor<Integer> DATA_GRAND_DISSOLVE =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Direction components are stored as floats, so getGrandDirection normalizes them again on
     * read.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_DIR_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Target point given to configureGrandJudgment, stored only so getGrandTarget can return it.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_TARGET_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Start of the projection path; every path position is computed as origin plus direction times
     * a distance, not from the entity's own position.
     */
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_X =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Y =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_GRAND_ORIGIN_Z =
            SynchedEntityData.m_135353_(ThunderTridentEntity.class, EntityDataSerializers.f_135029_);

    /**
     * 是否为强化模式（同步至客户端）。
     */
    public boolean isEnhanced() {
        // Synced, so the client gets the server's mode for particle choice.
        return this.f_19804_.m_135370_(DATA_ENHANCED_MODE);
    }

    /**
     * Arms the path projection: it stores a unit direction, target and origin, resets phase,
     * dissolve and dispel state, zeroes the travelled distance, stops motion and turns on the
     * no-physics flag. Because the grand flag is now set and not dispelled, the tick takes the
     * pinned path from here on.
     */
    public void configureGrandJudgment(Vec3 direction, Vec3 target, Vec3 origin, double maxTravelDistance) {
        // A near-zero direction falls back to straight down; for example (3,0,4) becomes
        // (0.6,0,0.8), while (0,0,0) becomes (0,-1,0).
        Vec3 unit = direction.m_82556_() < 1.0e-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_X, (float) unit.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Y, (float) unit.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_DIR_Z, (float) unit.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_X, (float) target.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Y, (float) target.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_TARGET_Z, (float) target.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_X, (float) origin.f_82479_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Y, (float) origin.f_82480_);
        this.f_19804_.m_135381_(DATA_GRAND_ORIGIN_Z, (float) origin.f_82481_);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.grandJudgmentTravelDistance = 0.0D;
        // The cap is never below one step: a request of 10 becomes 24, while 300 stays 300.
        this.grandJudgmentMaxTravelDistance = Math.max(GRAND_JUDGMENT_SPEED, maxTravelDistance);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        // Only the server copy is registered, so findActiveGrandJudgments, which takes a
        // ServerLevel, never sees client entities.
        if (!this.m_9236_().f_46443_) {
            ACTIVE_GRAND_JUDGMENTS.add(this);
        }
    }

    /**
     * Turns this entity into a motionless grand-judgment anchor that follows its owner.
     */
    public void configureGrandAnchor() {
        // Sets the same flags as configureGrandJudgment but keeps the stored direction, origin and
        // target, leaves lifeTime as it is, and does not add the entity to the active set. It also
        // turns gravity off, so the grand tick path pins it to the owner's eyes.
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, true);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_20256_(Vec3.f_82478_);
        this.m_36790_(true);
        this.m_20242_(true);
    }

    /**
     * The synced flag that selects the grand tick path; while it is true and the projection is not
     * dispelled, onHit ignores every hit.
     */
    public boolean isGrandJudgment() {
        return this.f_19804_.m_135370_(DATA_GRAND_JUDGMENT);
    }

    public boolean isGrandProjectionDispelled() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISPELLED);
    }

    public int getGrandPhase() {
        return this.f_19804_.m_135370_(DATA_GRAND_PHASE);
    }

    public int getGrandDissolveTicks() {
        return this.f_19804_.m_135370_(DATA_GRAND_DISSOLVE);
    }

    /**
     * Renormalizes the synced float direction; the synced default (0,-1,0) and the zero fallback
     * both give straight down.
     */
    public Vec3 getGrandDirection() {
        Vec3 direction = new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_DIR_X),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Y),
                this.f_19804_.m_135370_(DATA_GRAND_DIR_Z));
        return direction.m_82556_() < 1.0e-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
    }

    public Vec3 getGrandTarget() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_X),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Y),
                this.f_19804_.m_135370_(DATA_GRAND_TARGET_Z));
    }

    public Vec3 getGrandOrigin() {
        return new Vec3(
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_X),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Y),
                this.f_19804_.m_135370_(DATA_GRAND_ORIGIN_Z));
    }

    /**
     * Distance grows only after the windup: travel = max(0, phase + partialTick - 20) ticks times
     * 24. For example phase 22 with partial 0.5 puts the point 2.5 × 24 = 60 blocks from the
     * origin along the direction.
     */
    public Vec3 getGrandVisualPosition(float partialTick) {
        double travel = Math.max(0.0D, this.getGrandPhase() + partialTick
                - (float) GRAND_JUDGMENT_WINDUP_TICKS);
        return getGrandOrigin().m_82549_(getGrandDirection().m_82490_(travel * GRAND_JUDGMENT_SPEED));
    }

    /**
     * Multiplies a build-up factor that ramps over 14 phase ticks by a fade that drops over 12
     * dissolve ticks. For example phase 7, dissolve 0, partial 0 gives build 0.5, smoothstep 0.5,
     * fade 1, so 0.5; with dissolve 6 the fade is 0.5 and the result 0.25.
     */
    public float getGrandProjectionOpacity(float partialTick) {
        if (!this.isGrandJudgment()) return 0.0F;
        float build = net.minecraft.util.Mth.m_14036_(
                ((float) this.getGrandPhase() + partialTick) / 14.0F, 0.0F, 1.0F);
        float fade = 1.0F - net.minecraft.util.Mth.m_14036_(
                ((float) this.getGrandDissolveTicks() + partialTick) / (float) GRAND_JUDGMENT_DISSOLVE_TICKS,
                0.0F, 1.0F);
        // Smoothstep of build, 3b² − 2b³, so the opacity starts and ends its rise with zero slope.
        return build * build * (3.0F - 2.0F * build) * fade;
    }

    /**
     * Always false on the server; on a client it is true once the watchdog has counted more than
     * 40 ticks at the same phase.
     */
    public boolean isGrandVisualStalled() {
        return this.m_9236_().f_46443_ && this.clientGrandPhaseStallTicks > 40;
    }

    /**
     * Ends the projection where the server last stepped it. It places the entity at origin +
     * direction × travelled distance, launches it at 24 blocks per tick along the direction, turns
     * physics back on and starts the fade, so later ticks run the parent projectile tick and hits
     * apply again. Calling it a second time, or on a non-grand entity, does nothing.
     */
    public void dispelGrandProjection() {
        if (!this.isGrandJudgment() || this.isGrandProjectionDispelled()) return;
        // This uses the server-side travelled distance, not the phase-based visual position, so on
        // a client the snap point can differ from where the projection was drawn.
        Vec3 visual = this.getGrandOrigin().m_82549_(
                this.getGrandDirection().m_82490_(this.grandJudgmentTravelDistance));
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, true);
        // Starting at 1 rather than 0 means the fade is already one tick in when clients first see
        // the dispel.
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 1);
        this.m_6034_(visual.f_82479_, visual.f_82480_, visual.f_82481_);
        this.m_20256_(this.getGrandDirection().m_82490_(GRAND_JUDGMENT_SPEED));
        // Marks the position and velocity change so it is sent to clients at once instead of being
        // smoothed.
        this.f_19864_ = true;
        this.m_36790_(false);
    }

    /**
     * Converts the persistent anchor back into a normal projectile.
     */
    public void releaseGrandAnchor(Vec3 position, Vec3 velocity) {
        // Clearing the grand flag sends the next tick down the normal projectile path at the given
        // position and velocity; gravity stays off and the phase counter is left as it was.
        this.f_19804_.m_135381_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, 0);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.m_20256_(velocity);
        this.m_36790_(false);
        this.m_20242_(true);
        this.f_19864_ = true;
    }

    /**
     * Tests the phase-based visual point at partial tick 0 against the area grown by one block on
     * every side, and counts only undispelled grand judgments.
     */
    public boolean isGrandVisualInside(AABB area) {
        return this.isGrandJudgment()
                && !this.isGrandProjectionDispelled()
                && area.m_82400_(1.0D).m_82390_(this.getGrandVisualPosition(0.0F));
    }

    public static List<ThunderTridentEntity> findActiveGrandJudgments(ServerLevel level, AABB area) {
        // Drops entries that are null or already removed, so a discarded projection is never
        // returned even if removal did not take it out of the set.
        ACTIVE_GRAND_JUDGMENTS.removeIf(candidate -> candidate == null || candidate.m_213877_());
        List<ThunderTridentEntity> result = new java.util.ArrayList<>();
        for (ThunderTridentEntity candidate : ACTIVE_GRAND_JUDGMENTS) {
            // The set is shared by all levels, so each candidate must also be in the queried
            // level.
            if (candidate.m_9236_() == level && candidate.isGrandVisualInside(area)) result.add(candidate);
        }
        return result;
    }

    // 强化模式状态
    public static final TicketType<Integer> TRIDENT_TICKET = TicketType.m_9465_(
        "thunder_trident_forced", Comparator.comparingInt(value -> value), 20 * 6);
	/**
	 * The single chunk this entity currently holds forced; forceTravelChunk and handleEnhancedTick
	 * both move it, and removal releases it for enhanced entities.
	 */
	private ChunkPos lastKnownChunkPos = null;
    /**
     * Server-side distance already stepped along the grand path; it grows only in
     * prepareGrandJudgmentTick after a step with no block hit.
     */
    private double grandJudgmentTravelDistance = 0.0D;
    /**
     * Path length limit; the 512 default is replaced by configureGrandJudgment with at least 24.
     */
    private double grandJudgmentMaxTravelDistance = 512.0D;
    /**
     * Starts at the smallest int so the first phase the watchdog sees counts as a change and
     * resets the stall count.
     */
    private int clientLastGrandPhase = Integer.MIN_VALUE;
    private int clientGrandPhaseStallTicks = 0;
    /**
     * Counted down only on the server, in both the grand and normal tick paths; when it reaches
     * zero the entity is discarded, 200 ticks after spawning unless changed.
     */
    private int lifeTime = 200; // 最大存活时间（ticks）
    
    private final ItemStack itemStack;
    /**
     * Entities already struck by this projectile's lightning; the normal tick, the enhanced impact
     * and the delayed strike after a normal hit all read it, so each entity is struck once per
     * list pass. It holds strong references for the life of the projectile.
     */
    private final Set<LivingEntity> struckEntities = new HashSet<>();
    /**
     * Used only to jitter client particles.
     */
    private final Random random = new Random();

    /** 第一个构造函数 - 实体类型注册用 */
    public ThunderTridentEntity(EntityType<? extends ThrownTrident> entityType, Level level) {
        // The registry constructor has no owner and always carries a fresh stack of the mod's
        // trident item.
        super(entityType, level);
        this.itemStack = new ItemStack(MyMod.THUNDER_TRIDENT.get());
    }

    /** 第二个构造函数 - 支持模式选择 */
    public ThunderTridentEntity(Level level, Player player, ItemStack stack, boolean isEnhanced) {
        // The entity type comes from the mod registry and the owner is set from the thrower;
        // synced data is defined by the parent constructor, so the enhanced flag can be set right
        // after.
        super(ModEntityTypes.THUNDER_TRIDENT_ENTITY.get(), level);
        this.m_5602_(player);
        this.itemStack = stack;
        this.m_20242_(true); // 无重力
        // 设置模式标记
        this.f_19804_.m_135381_(DATA_ENHANCED_MODE, isEnhanced);
    }

    /**
     * 返回空ItemStack以防止拾取
     */
    @Override
    public ItemStack m_7941_() { return ItemStack.f_41583_; }
    /**
     * Gives back the thrown stack as the carried item, while the pickup item above stays empty.
     */
    @Override
    public ItemStack m_7846_() { return itemStack; }

    // === 同步数据定义 ===
    @Override
    protected void m_8097_() {
        // Every accessor declared above must get a default here before any read or write; the
        // direction default (0,-1,0) matches the fallback in getGrandDirection.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SILENCE_FROZEN, false);
        this.f_19804_.m_135372_(DATA_GRAND_JUDGMENT, false);
        this.f_19804_.m_135372_(DATA_GRAND_DISPELLED, false);
        this.f_19804_.m_135372_(DATA_GRAND_PHASE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DISSOLVE, 0);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Y, -1.0F);
        this.f_19804_.m_135372_(DATA_GRAND_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_TARGET_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_X, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_GRAND_ORIGIN_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_ENHANCED_MODE, false);
    }

    // === 主更新逻辑 ===
    @Override
    public void m_8119_() {
        // An undispelled grand judgment skips the parent tick completely, so it has no movement,
        // collision, particles or phase advance in this method.
        if (this.isGrandJudgment() && !this.isGrandProjectionDispelled()) {
            this.tickGrandJudgment();
            return;
        }
        // The parent tick moves the projectile and runs collision, which can call onHit and
        // discard the entity before the lines below.
        super.m_8119_();

        if (!this.m_9236_().f_46443_) {
            // The countdown is server-only; clients rely on the server removing the entity.
            if (--this.lifeTime <= 0) {
                this.m_146870_();
                return;
            }
        }

        // Mode-specific tick: enhanced keeps a constant speed and forced chunks, normal does the
        // staged speed-ups and area lightning.
        if (this.isEnhanced()) {
            // === 强化模式 ===
            handleEnhancedTick();
        } else {
            // === 普通模式 ===
            handleNormalTick();
        }

        // 客户端粒子
        if (this.m_9236_().f_46443_) {
            // Particles are spawned only on the client, using the synced mode and grand state.
            handleClientParticles();
        }
        // 普通物理结束后推进仪式（服务端权威，客户端由同步数据驱动视觉）
        if (!this.m_9236_().f_46443_ && this.isGrandJudgment() && !this.m_213877_()) {
            // At this point the entity is either not grand or grand and dispelled, so for a grand
            // entity this raises the dissolve counter; the removed check keeps it from writing
            // after a lifetime or hit discard earlier in the tick.
            this.advanceGrandJudgmentPhase();
        }
    }

    /**
     * Keeps the entity pinned each tick by re-setting no-physics and no-gravity and zeroing
     * motion. It counts down the lifetime on the server and moves the entity to the owner's eye
     * position whenever the owner is alive and in the same level; otherwise it stays where it is.
     */
    private void tickGrandJudgment() {
        this.m_36790_(true);
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        if (!this.m_9236_().f_46443_ && --this.lifeTime <= 0) {
            this.m_146870_();
            return;
        }
        net.minecraft.world.entity.Entity owner = this.m_19749_();
        if (owner != null && owner.m_6084_() && owner.m_9236_() == this.m_9236_()) {
            Vec3 pos = owner.m_146892_();
            this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
    }

    /**
     * 客户端监测大审判阶段是否停止推进。
     */
    private void updateClientGrandVisualWatchdog() {
        // Counts ticks with no change in the synced phase; isGrandVisualStalled reads the count.
        int phase = this.getGrandPhase();
        if (phase != this.clientLastGrandPhase) {
            this.clientLastGrandPhase = phase;
            this.clientGrandPhaseStallTicks = 0;
        } else {
            this.clientGrandPhaseStallTicks++;
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        // An undispelled grand judgment ignores all hits, including the parent's handling.
        if (this.isGrandJudgment() && !this.isGrandProjectionDispelled()) return;
        // 让原版逻辑处理方块/实体命中和归属，但我们自定义所有伤害
        super.m_6532_(hitResult);
        
        // Effects and removal run only on the server; the parent hit handling above runs on both
        // sides.
        if (!this.m_20193_().f_46443_) {
            if (this.isEnhanced()) {
                // 强化模式：锁定到撞击位置
                Vec3 hitLocation = hitResult.m_82450_();
                // The entity is discarded before the effects, but its fields stay readable, so
                // triggerEnhancedEffects can still use its motion, previous position, owner and
                // persistent data.
                this.m_146870_(); // 移除实体
                triggerEnhancedEffects(hitLocation);
            } else {
                // 普通模式：直接在命中点触发效果然后移除
                triggerNormalHitEffects(hitResult);
                // Normal mode applies its effects first and discards afterwards.
                this.m_146870_();
            }
        }
    }

    /**
     * 普通模式命中效果：范围伤害与击退、直接命中伤害、延迟雷击。
     */
    private void triggerNormalHitEffects(HitResult hitResult) {
        // The owner is cast to Player; with no owner there are no effects, but the entity is still
        // discarded by the caller.
        Player owner = (Player) this.m_19749_();
        if (owner == null) return;
        net.minecraft.server.level.ServerPlayer trainingOwner =
                owner instanceof net.minecraft.server.level.ServerPlayer serverPlayer ? serverPlayer : null;
        if (trainingOwner != null)
            com.example.mymod.kingarmor.boss.training.TrainingGroundManager.recordCast(
                    trainingOwner, "thunder_trident.impact");

        Vec3 hitPos = hitResult.m_82450_();
        // Direct-hit damage is a fixed 20 plus whatever BaoshiRuntime.originalHealth returns for
        // the owner; for example a return of 20 gives 40.
        float baseDamage = 20f;
        float bonusDamage = com.example.mymod.baoshi.BaoshiRuntime.originalHealth(owner) * 1.0F;
        float totalDamage = baseDamage + bonusDamage;
        
        // AOE 伤害 + 击退
        AABB area = new AABB(hitPos, hitPos).m_82400_(4.0);
		// Everything alive within 4 blocks of the hit point, except the owner and the owner's
		// allies, takes the impact wave.
		List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, area,
			e -> e.m_6084_() && e != owner
					&& !com.example.mymod.kingarmor.boss.EmberThroneTeamRules.areAllied(owner, e));
		for (LivingEntity target : targets) {
			// A target that the sanctuary rules refuse is skipped for both the wave damage and the
			// knockback.
			if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(
					owner, this, target).allowed()) continue;
		if (trainingOwner != null) {
			try (var ignored = com.example.mymod.kingarmor.boss.training.TrainingDamageContext.push(
					trainingOwner, "thunder_trident.impact.wave")) {
				// The wave deals 1 damage as a player attack; in the training case it runs inside
				// a pushed context so the hit is attributed to the wave.
				target.m_6469_(owner.m_269291_().m_269075_(owner), 1f);
			}
		} else target.m_6469_(owner.m_269291_().m_269075_(owner), 1f);
			// The offset runs from the target toward the hit point, and knockback pushes against
			// that offset, so targets are thrown away from the impact.
			target.m_147240_(1.0, hitPos.f_82479_ - target.m_20185_(), hitPos.f_82481_ - target.m_20189_());
        }
        
        // 直接命中实体
        LivingEntity directHitTarget = null;
        // Only an entity hit on a living entity gets the full damage, as a trident hit owned by
        // the player.
        if (hitResult.m_6662_() == HitResult.Type.ENTITY) {
            net.minecraft.world.entity.Entity hitEntity = ((EntityHitResult) hitResult).m_82443_();
            if (hitEntity instanceof LivingEntity le) {
                // A refused direct target ends the method at once, so sound, particles and the
                // delayed lightning are all skipped too.
                if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(
                        owner, this, le).allowed()) return;
                directHitTarget = le;
                if (trainingOwner != null) {
                    try (var ignored = com.example.mymod.kingarmor.boss.training.TrainingDamageContext.push(
                            trainingOwner, "thunder_trident.impact.direct")) {
                        directHitTarget.m_6469_(owner.m_269291_().m_269525_(this, owner), totalDamage);
                    }
                } else directHitTarget.m_6469_(owner.m_269291_().m_269525_(this, owner), totalDamage);
            }
        }
        
        // 声音 + 粒子
        m_9236_().m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 1.0f);
        // One particle burst at the hit point, sent from the server to clients.
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123812_,
                    hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 1, 0, 0, 0, 0);
        }
        
        // 延迟对已被雷击的实体再次召唤闪电
        if (directHitTarget != null) {
            LivingEntity finalTarget = directHitTarget;
            // Thirty ticks after a direct hit, every entity in struckEntities that is still alive
            // and allowed at its current position gets a lightning bolt. Only the normal tick
            // fills that set, after tick 30, so an early hit can find it empty and spawn nothing;
            // the direct target itself is used only to get its level.
            DelayedTaskScheduler.scheduleTask(30L, () -> {
                // The level check runs when the task fires, and the cast below relies on it.
                if (!finalTarget.m_9236_().m_5776_()) {
                    ServerLevel world = (ServerLevel) finalTarget.m_9236_();
                    for (LivingEntity struckEntity : struckEntities) {
                        if (struckEntity != null && struckEntity.m_6084_()
                                && com.example.mymod.doria.DoriaSanctuaryRules.checkEntityFromPosition(
                                owner, world, struckEntity.m_20182_(), struckEntity).allowed()) {
                            net.minecraft.world.entity.LightningBolt lightning =
                                    EntityType.f_20465_.m_20615_(world);
                            if (lightning != null) {
                                lightning.m_20219_(struckEntity.m_20182_());
                                com.example.mymod.kingarmor.boss.training.TrainingDamageContext.markEntity(
                                        lightning, "thunder_trident.lightning");
                                if (owner instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                                    // Crediting the bolt to the owner lets its damage count as the
                                    // player's.
                                    com.example.mymod.combat.CombatOwner.assign(lightning, serverPlayer);
                                    lightning.m_20879_(serverPlayer);
                                }
                                world.m_7967_(lightning);
                            }
                        }
                    }
                }
            });
        }
    }

    // =====================================================================
    //  普通模式：第30刻加速并触发音爆，之后对范围内目标施加雷击
    // =====================================================================
    private void handleNormalTick() {
        // 第29刻预告音效
        if (this.f_19797_ == 29) {
            // A warning sound one tick before the speed-up.
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_215772_, SoundSource.PLAYERS,
                    1.5f, 1.0f);
        }
        // 第30刻：加速十倍并播放音效
        if (this.f_19797_ == 30) {

            // Velocity is multiplied by ten at tick 30: for example a speed of 2.5 becomes 25.
            this.m_20256_(this.m_20184_().m_82490_(10.0));
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12519_,
                    SoundSource.PLAYERS, 2.0f, 0.8f);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.0f, 1.5f);
            
            // 音爆效果 — 让附近玩家也能听到/看到
            if (!this.m_9236_().m_5776_()) {
                // The effect packet goes to clients within 64 blocks, with the unit motion
                // direction and a size of 3.
                com.example.mymod.networking.ModMessages.sendToAllAround(
                    com.example.mymod.networking.PlayEffectPacket.createSonicBoom(
                        this.m_20182_(), this.m_20184_().m_82541_(), 3.0f),
                    this.m_9236_().m_46472_(),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                );
            }
            
            // 5刻后再次加速并播放音爆
            com.example.mymod.server.DelayedTaskScheduler.scheduleTask(5L, () -> {
                // Five ticks later the velocity is doubled again, even if the entity has since
                // been removed; sound and packet need it to still be alive. Continuing the
                // example, 25 becomes 50.
                this.m_20256_(this.m_20184_().m_82490_(2.0));
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7f, 1.8f);
                    
                    // 音爆 — 网络同步
                    com.example.mymod.networking.ModMessages.sendToAllAround(
                        com.example.mymod.networking.PlayEffectPacket.createSonicBoom(
                            this.m_20182_(), this.m_20184_().m_82541_(), 2.0f),
                        this.m_9236_().m_46472_(),
                        this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                    );
                }
            });
            
            // 10刻后再次加速并播放音爆
            com.example.mymod.server.DelayedTaskScheduler.scheduleTask(10L, () -> {
                // Ten ticks after tick 30 there is a last 1.5× step, so the example reaches 75,
                // thirty times the starting speed in total.
                this.m_20256_(this.m_20184_().m_82490_(1.5));
                if (!this.m_9236_().m_5776_() && this.m_6084_()) {
                    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5f, 2.0f);
                    
                    // 音爆 — 网络同步
                    com.example.mymod.networking.ModMessages.sendToAllAround(
                        com.example.mymod.networking.PlayEffectPacket.createSonicBoom(
                            this.m_20182_(), this.m_20184_().m_82541_(), 1.0f),
                        this.m_9236_().m_46472_(),
                        this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0
                    );
                }
            });
        }
        
        // 速度保持
        if (this.f_19797_ > 41) {
            Vec3 currentVel = this.m_20184_();
            if (currentVel.m_82556_() > 0) {
                this.m_20256_(currentVel.m_82541_().m_82490_(currentVel.m_82553_()));
            }
        }
        
        // 雷电效果：30格范围内的实体失明并被雷击
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 30) {
            // From tick 31 onward the server scans a box 30 blocks around the entity's block every
            // tick; there is no alive filter here, unlike the impact wave.
            Player owner = (Player) this.m_19749_();
            AABB lightningArea = new AABB(this.m_20183_()).m_82400_(30.0D);
            List<LivingEntity> entities = this.m_9236_().m_6443_(LivingEntity.class, lightningArea,
                    e -> e != owner
                            && !com.example.mymod.kingarmor.boss.EmberThroneTeamRules.areAllied(owner, e));
            for (LivingEntity entity : entities) {
                if (!struckEntities.contains(entity) && com.example.mymod.doria.DoriaSanctuaryRules
                        .checkEntities(owner, this, entity).allowed()) {
                    // Applies a 400-tick effect before the bolt; being in struckEntities stops
                    // both from repeating on later ticks.
                    entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19619_, 400));
                        
                        if (this.m_9236_() instanceof ServerLevel serverLevel) {
                            net.minecraft.world.entity.LightningBolt lightning =
                                    EntityType.f_20465_.m_20615_(serverLevel);
                            if (lightning != null) {
                                lightning.m_6027_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                                com.example.mymod.kingarmor.boss.training.TrainingDamageContext.markEntity(
                                        lightning, "thunder_trident.lightning");
                                if (owner instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                                    com.example.mymod.combat.CombatOwner.assign(lightning, serverPlayer);
                                    lightning.m_20879_(serverPlayer);
                                }
                            serverLevel.m_7967_(lightning);
                        }
                    }
                    // The entity is recorded even when no bolt could be created, so it is not
                    // retried.
                    struckEntities.add(entity);
                }
            }
        }
    }

    /**
     * 推进大审判投影一步；命中方块或到达最大距离时引爆，返回是否已引爆。
     */
    private boolean prepareGrandJudgmentTick() {
        // A dispelled projection only turns physics back on and reports no detonation.
        if (this.isGrandProjectionDispelled()) {
            this.m_36790_(false);
            return false;
        }
        int phase = this.getGrandPhase();
        Vec3 direction = this.getGrandDirection();
        // This reads a persistent-data key, not the synced silence flag; if the key is set, the
        // projection is dispelled where it stands.
        if (this.getPersistentData().m_128471_("mymod:silence_frozen")) {
            this.dispelGrandProjection();
            return false;
        }
        // During the windup the projection holds still and does not step.
        if (phase < GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            return false;
        }
        // Exactly at the end of the windup it plays a launch sound at the owner, or at itself if
        // there is no owner, and a loud weather sound at the origin.
        if (phase == GRAND_JUDGMENT_WINDUP_TICKS) {
            this.m_20256_(Vec3.f_82478_);
            this.f_19864_ = true;
            Entity owner = this.m_19749_();
            BlockPos soundOrigin = owner == null ? this.m_20183_() : owner.m_20183_();
            this.m_9236_().m_5594_(null, soundOrigin, SoundEvents.f_12519_, SoundSource.PLAYERS, 4.0F, 0.62F);
            this.m_9236_().m_5594_(null, BlockPos.m_274446_(this.getGrandOrigin()), SoundEvents.f_12090_,
                    SoundSource.WEATHER, 12.0F, 0.72F);
        }
        // Once the cap is reached it detonates at the path end. For example max 100 with 96
        // travelled gives a final step of 4, and the next call finds 0 left and explodes at origin
        // + direction × 100.
        double remainingTravel = this.grandJudgmentMaxTravelDistance - this.grandJudgmentTravelDistance;
        if (remainingTravel <= 0.0D) {
            Vec3 endpoint = this.getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
            this.m_146870_();
            triggerEnhancedEffects(endpoint);
            return true;
        }
        double stepLength = Math.min(GRAND_JUDGMENT_SPEED, remainingTravel);
        Vec3 step = direction.m_82490_(stepLength);
        // Current and next points come from the origin and travelled distance, not from the
        // entity's position, which stays pinned elsewhere.
        Vec3 currentPosition = this.getGrandOrigin().m_82549_(direction.m_82490_(this.grandJudgmentTravelDistance));
        Vec3 nextPosition = currentPosition.m_82549_(step);
        // 预先加载下一段路径所在区块
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            ChunkPos nextChunk = new ChunkPos(BlockPos.m_274446_(nextPosition));
            serverLevel.m_6325_(nextChunk.f_45578_, nextChunk.f_45579_);
            this.forceTravelChunk(serverLevel, nextChunk);
        }
        // The ray test uses collision shapes and ignores fluids, so water does not stop the
        // projection.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(currentPosition, nextPosition,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hitLocation = blockHit.m_82450_();
            this.m_146870_();
            triggerEnhancedEffects(hitLocation);
            return true;
        }
        this.m_20256_(Vec3.f_82478_);
        this.f_19864_ = true;
        // Distance grows only after a step that hit no block.
        this.grandJudgmentTravelDistance += stepLength;
        return false;
    }

    /**
     * Dispelled projections run the fade counter up to 12 and stop there; otherwise the phase
     * rises by one each call.
     */
    private void advanceGrandJudgmentPhase() {
        if (this.isGrandProjectionDispelled()) {
            int next = Math.min(GRAND_JUDGMENT_DISSOLVE_TICKS, this.getGrandDissolveTicks() + 1);
            this.f_19804_.m_135381_(DATA_GRAND_DISSOLVE, next);
            return;
        }
        this.f_19804_.m_135381_(DATA_GRAND_PHASE, this.getGrandPhase() + 1);
    }

    /**
     * 客户端粒子：强化模式沿本刻路径绘制电火花尾迹，普通模式在周围随机生成粒子。
     */
    private void handleClientParticles() {
        // A zero velocity normalizes to the zero vector, so particles in that case get no drift.
        Vec3 direction = this.isGrandJudgment() ? this.getGrandDirection() : this.m_20184_().m_82541_();
        if (this.isEnhanced()) {
            // In grand mode the trail spans one tick of visual travel, partial −1 to 0; otherwise
            // it spans last tick's position to the current one.
            Vec3 last = this.isGrandJudgment() ? this.getGrandVisualPosition(-1.0F)
                    : new Vec3(this.f_19790_, this.f_19791_, this.f_19792_);
            Vec3 here = this.isGrandJudgment() ? this.getGrandVisualPosition(0.0F) : this.m_20182_();
            double length = last.m_82554_(here);
            // One sample roughly every 0.65 blocks, held between 2 and 12: a 24-block step gives
            // ceil(36.9) = 37, clamped to 12, and a 1-block step gives 2. The loop is inclusive,
            // so there are samples + 1 points.
            int samples = Mth.m_14045_(Mth.m_14165_(length / 0.65D), 2, 12);
            for (int sample = 0; sample <= samples; sample++) {
                Vec3 point = last.m_165921_(here, (double) sample / samples);
                this.m_9236_().m_6493_(ParticleTypes.f_175830_, true,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        -direction.f_82479_ * 0.04D, -direction.f_82480_ * 0.04D, -direction.f_82481_ * 0.04D);
                // The second particle type is added only on every third point, starting with the
                // first.
                if (sample % 3 == 0) {
                    this.m_9236_().m_6493_(ParticleTypes.f_123810_, true,
                            point.f_82479_, point.f_82480_, point.f_82481_,
                            -direction.f_82479_ * 0.015D, -direction.f_82480_ * 0.015D,
                            -direction.f_82481_ * 0.015D);
                }
            }
            return;
        }
        // Normal mode spawns two still particles and three that drift along the motion, each
        // jittered within ±0.4 or ±0.25 blocks.
        for (int i = 0; i < 2; i++) {
            // 随机偏移的闪烁粒子
            double rx = (random.nextDouble() - 0.5) * 0.8;
            double ry = (random.nextDouble() - 0.5) * 0.8;
            double rz = (random.nextDouble() - 0.5) * 0.8;
            this.m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123809_,
                    this.m_20185_() + rx, this.m_20186_() + ry, this.m_20189_() + rz, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 3; i++) {
            double rx = (random.nextDouble() - 0.5) * 0.5;
            double ry = (random.nextDouble() - 0.5) * 0.5;
            double rz = (random.nextDouble() - 0.5) * 0.5;
            this.m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    this.m_20185_() + rx, this.m_20186_() + ry, this.m_20189_() + rz,
                    direction.f_82479_ * 0.1, direction.f_82480_ * 0.1, direction.f_82481_ * 0.1);
        }
    }

    /**
     * Keeps one chunk forced: the new chunk is forced before the old one is released, so there is
     * no gap, and asking for the chunk already held does nothing.
     */
    private void forceTravelChunk(ServerLevel serverLevel, ChunkPos chunkPos) {
        if (chunkPos.equals(this.lastKnownChunkPos)) return;
        ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
                chunkPos.f_45578_, chunkPos.f_45579_, true, true);
        if (this.lastKnownChunkPos != null) {
            ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
                    this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
        }
        this.lastKnownChunkPos = chunkPos;
    }

    // =====================================================================
    //  强化模式物理
    // =====================================================================
    private void handleEnhancedTick() {
        // === 保持无重力 ===
        if (!this.m_20068_()) {
            // Gravity is switched off again each tick in case something else turned it back on.
            this.m_20242_(true);
        }

        if (!this.isGrandJudgment()) {
            // 记录初始速度并保持匀速飞行
            if (!this.getPersistentData().m_128441_("InitialSpeed")) {
                this.getPersistentData().m_128347_("InitialSpeed", this.m_20184_().m_82553_());
            }
            double initialSpeed = this.getPersistentData().m_128459_("InitialSpeed");
            
            Vec3 currentVelocity = this.m_20184_();
            if (currentVelocity.m_82556_() > 0) {
                this.m_20256_(currentVelocity.m_82541_().m_82490_(initialSpeed));
            }
        }
        
        // === 强制加载所在区块 ===
        if (!this.m_9236_().f_46443_ && !this.isGrandJudgment()) {
            ServerLevel serverLevel = (ServerLevel) this.m_9236_();
            ChunkPos currentChunkPos = this.m_146902_();
            // The same force-then-release order as forceTravelChunk, applied to the chunk the
            // entity is in now.
            if (!currentChunkPos.equals(this.lastKnownChunkPos)) {
				ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
						currentChunkPos.f_45578_, currentChunkPos.f_45579_, true, true);
                if (this.lastKnownChunkPos != null) {
					ForgeChunkManager.forceChunk(serverLevel, "fantasyweapons", this,
							this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false,
							false);
                }
                this.lastKnownChunkPos = currentChunkPos;
            }
        }
	}

	// 实体移除时取消区块强制加载
	@Override
	public void m_142687_(Entity.RemovalReason reason) {
        // On removal the last forced chunk is released only when the entity is enhanced and holds
        // one; it is also taken out of the active set before the parent removal runs.
        if (!this.m_9236_().f_46443_ && this.isEnhanced() && this.lastKnownChunkPos != null) {
			ForgeChunkManager.forceChunk((ServerLevel) this.m_9236_(), "fantasyweapons", this,
					this.lastKnownChunkPos.f_45578_, this.lastKnownChunkPos.f_45579_, false, false);
        }
        ACTIVE_GRAND_JUDGMENTS.remove(this);
		super.m_142687_(reason);
    }

    /**
     * Returns the synced enhanced flag.
     */
    public boolean m_142389_() {
        return this.isEnhanced();
    }

    // =====================================================================
    //  撞击效果
    // =====================================================================
    private void triggerEnhancedEffects(Vec3 hitCenter) {
        // A grand judgment explodes along its stored direction; anything else uses its current
        // motion.
        Vec3 impactDirection = this.isGrandJudgment() ? this.getGrandDirection() : this.m_20184_();
        triggerEnhancedEffects(hitCenter, impactDirection);
    }

    /**
     * Runs the enhanced impact at a given point: a ledger check, a broadcast effect and sounds,
     * lightning within 50 blocks, then a 125-radius center blast, four 100-radius blasts 10 blocks
     * around it, and four 125-radius blasts along the impact line. A failed first ledger check
     * skips everything.
     */
    void triggerEnhancedEffects(Vec3 hitCenter, Vec3 impactDirection) {
        Level level = this.m_20193_();
        BlockPos hitPos = BlockPos.m_274446_(hitCenter);
        Player owner = (Player) this.m_19749_();
        net.minecraft.server.level.ServerPlayer trainingOwner =
                owner instanceof net.minecraft.server.level.ServerPlayer serverPlayer ? serverPlayer : null;
        // The cast id is optional; without the key it is null, and the ledger calls still receive
        // it.
        UUID doriaCastId = this.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? this.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast") : null;
        // A refused check at the center still closes the cast in the ledger before returning.
        if (level instanceof ServerLevel serverLevel && !com.example.mymod.doria.DoriaGrandJudgmentLedger
                .checkExplosion(doriaCastId, owner, this, serverLevel, hitCenter).allowed()) {
            com.example.mymod.doria.DoriaGrandJudgmentLedger.finish(doriaCastId);
            return;
        }
        Vec3 forwardVec = impactDirection;
        // The direction falls back in turn to the last tick's displacement, then to straight down,
        // so a stopped projectile still has a forward vector.
        if (forwardVec.m_82556_() < 1.0e-8) {
            forwardVec = this.m_20182_().m_82546_(new Vec3(this.f_19790_, this.f_19791_, this.f_19792_));
        }
        if (forwardVec.m_82556_() < 1.0e-8) {
            forwardVec = new Vec3(0, -1, 0);
        }
        forwardVec = forwardVec.m_82541_();

        // 冲击特效由服务端广播给附近客户端
        if (level instanceof ServerLevel serverLevel) {
            // The impact effect goes to clients within 192 blocks, along with one particle burst
            // at the center.
            com.example.mymod.networking.ModMessages.sendToAllAround(
                    com.example.mymod.networking.PlayEffectPacket.createJudgmentfallImpact(
                            hitCenter, forwardVec),
                    level.m_46472_(), hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_, 192.0D);
            serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123747_,
                    hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_,
                SoundEvents.f_12521_, SoundSource.PLAYERS, 5.0f, 0.72f);
        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_,
                SoundEvents.f_12090_, SoundSource.WEATHER, 3.2f, 0.62f);
        level.m_6263_(null, hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.58f);
        
        // AOE: 50格范围雷电+失明
        AABB lightningArea = new AABB(hitPos).m_82400_(50.0);
        // The lightning area is the hit block grown by 50 blocks each way, without the owner and
        // the owner's allies.
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, lightningArea,
                e -> e != owner
                        && !com.example.mymod.kingarmor.boss.EmberThroneTeamRules.areAllied(owner, e));
        
        for (LivingEntity entity : entities) {
            if (!com.example.mymod.doria.DoriaSanctuaryRules
                    .checkEntities(owner, this, entity).allowed()) continue;
            // An entity already in struckEntities gets neither the effect nor a bolt.
            if (!struckEntities.contains(entity)) {
                entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19619_, 400));
                
                if (level instanceof ServerLevel serverLevel) {
                    net.minecraft.world.entity.LightningBolt lightning =
                            EntityType.f_20465_.m_20615_(serverLevel);
                    if (lightning != null) {
                        lightning.m_6027_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                        com.example.mymod.kingarmor.boss.training.TrainingDamageContext.markEntity(
                                lightning, "thunder_trident.lightning");
                        if (owner instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                            com.example.mymod.combat.CombatOwner.assign(lightning, serverPlayer);
                            lightning.m_20879_(serverPlayer);
                        }
                        serverLevel.m_7967_(lightning);
                    }
                }
                struckEntities.add(entity);
            }
        }
        
        // 5次大型爆炸
        if (level instanceof ServerLevel serverLevel) {
            // The central blast, with radius 125.
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    hitCenter.f_82479_, hitCenter.f_82480_, hitCenter.f_82481_,
                    125.0F);
            // 4个次爆炸中心：撞击点上、下、左、右各10格
            // Left and right are worked out from the horizontal part of the forward direction. A
            // near-vertical impact, with squared length under 1e-4, uses +Z, so the cross product
            // with up still gives a unit sideways vector.
            Vec3 horizontal = new Vec3(forwardVec.f_82479_, 0, forwardVec.f_82481_);
            if (horizontal.m_82556_() < 1e-4) {
                horizontal = new Vec3(0, 0, 1);
            } else {
                horizontal = horizontal.m_82541_();
            }
            Vec3 upVec = new Vec3(0, 1, 0);
            // The cross product of the horizontal forward vector and up gives the sideways vector:
            // forward (1,0,0) gives left (0,0,1) and right (0,0,−1).
            Vec3 left = horizontal.m_82537_(upVec).m_82541_();
            Vec3 right = left.m_82490_(-1);
            double offset = 10.0;
            // The up and down blast points are always vertical, whatever the impact direction.
            Vec3 upPos = hitCenter.m_82520_(0, offset, 0);
            Vec3 downPos = hitCenter.m_82520_(0, -offset, 0);
            Vec3 leftPos = hitCenter.m_82549_(left.m_82490_(offset));
            Vec3 rightPos = hitCenter.m_82549_(right.m_82490_(offset));
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    upPos.f_82479_, upPos.f_82480_, upPos.f_82481_, 100.0F);
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    downPos.f_82479_, downPos.f_82480_, downPos.f_82481_, 100.0F);
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    leftPos.f_82479_, leftPos.f_82480_, leftPos.f_82481_, 100.0F);
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    rightPos.f_82479_, rightPos.f_82480_, rightPos.f_82481_, 100.0F);
        }
        
        // 沿冲击方向 +25、+45、+65、+85 格的爆炸
        Vec3 secondaryVec = hitCenter.m_82549_(forwardVec.m_82490_(25.0));
        // The int casts round toward zero, unlike the floor used for hitPos; for example x = −0.5
        // becomes 0 here but −1 there.
        BlockPos secondaryPos = new BlockPos((int)secondaryVec.f_82479_, (int)secondaryVec.f_82480_, (int)secondaryVec.f_82481_);
        Vec3 tertiaryVec = hitCenter.m_82549_(forwardVec.m_82490_(45.0));
        BlockPos tertiaryPos = new BlockPos((int)tertiaryVec.f_82479_, (int)tertiaryVec.f_82480_, (int)tertiaryVec.f_82481_);
        Vec3 fourthVec = hitCenter.m_82549_(forwardVec.m_82490_(65.0));
        BlockPos fourthPos = new BlockPos((int)fourthVec.f_82479_, (int)fourthVec.f_82480_, (int)fourthVec.f_82481_);
        Vec3 fifthVec = hitCenter.m_82549_(forwardVec.m_82490_(85.0));
        BlockPos fifthPos = new BlockPos((int)fifthVec.f_82479_, (int)fifthVec.f_82480_, (int)fifthVec.f_82481_);
        
        // Each blast along the impact line has radius 125, placed 25, 45, 65 and 85 blocks ahead
        // of the center.
        if (level instanceof ServerLevel serverLevel) {
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    secondaryPos.m_123341_(), secondaryPos.m_123342_(), secondaryPos.m_123343_(), 125.0f);
        }
        if (level instanceof ServerLevel serverLevel) {
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    tertiaryPos.m_123341_(), tertiaryPos.m_123342_(), tertiaryPos.m_123343_(), 125.0f);
        }
        if (level instanceof ServerLevel serverLevel) {
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    fourthPos.m_123341_(), fourthPos.m_123342_(), fourthPos.m_123343_(), 125.0f);
        }
        if (level instanceof ServerLevel serverLevel) {
            explodeWithTrainingSource(serverLevel, trainingOwner,
                    fifthPos.m_123341_(), fifthPos.m_123342_(), fifthPos.m_123343_(), 125.0f);
        }

        // The ledger entry is closed after all blasts, just as on the early return.
        com.example.mymod.doria.DoriaGrandJudgmentLedger.finish(doriaCastId);
    }

    /**
     * Checks the ledger for each explosion at its exact point and skips any that are refused; the
     * projectile is the explosion source, and a server-player owner wraps the blast in a training
     * damage context.
     */
    private void explodeWithTrainingSource(ServerLevel level, net.minecraft.server.level.ServerPlayer owner,
                                           double x, double y, double z, float radius) {
        // The cast id is read from persistent data again for each blast, so a missing key gives
        // null every time.
        UUID castId = this.getPersistentData().m_128403_("fantasyweapons:doria_grand_judgment_cast")
                ? this.getPersistentData().m_128342_("fantasyweapons:doria_grand_judgment_cast") : null;
        // Without a server-player owner, the projectile's owner, possibly null, is passed to the
        // ledger as the one responsible.
        Entity responsible = owner == null ? this.m_19749_() : owner;
        if (!com.example.mymod.doria.DoriaGrandJudgmentLedger.checkExplosion(
                castId, responsible, this, level, new Vec3(x, y, z)).allowed()) return;
        if (owner == null) {
            // Without a server-player owner the blast still happens, but with no training context.
            level.m_254849_(this, x, y, z, radius, Level.ExplosionInteraction.MOB);
            return;
        }
        try (var ignored = com.example.mymod.kingarmor.boss.training.TrainingDamageContext.push(
                owner, "thunder_trident.explosion")) {
            level.m_254849_(this, x, y, z, radius, Level.ExplosionInteraction.MOB);
        }
    }


}
