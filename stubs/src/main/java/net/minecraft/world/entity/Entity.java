// Stand-in for Minecraft's Entity: just what this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowingTag;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private float maxUpStep;
    @Nullable private Component customName;
    private boolean customNameVisible;
    protected boolean firstTick = true;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public float f_19867_;
    public float f_19787_;
    public float f_19789_;
    public int f_19797_;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19794_;

    /**
     * Forge's EntityConstructing event is not posted here, unlike in the game's constructor.
     */
    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
        gatherCapabilities();
    }

    // ---- identity, level, type

    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public String m_20149_() { return uuid.toString(); }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level m_20193_() { return level; }
    protected void m_284127_(Level level) { this.level = level; }
    @Nullable public MinecraftServer m_20194_() { return level.m_7654_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public SynchedEntityData m_20088_() { return f_19804_; }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public abstract Packet<ClientGamePacketListener> m_5654_();

    /**
     * Empty here, while the game refreshes dimensions when the synced pose changes.
     */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public boolean m_7306_(Entity other) { return this == other; }

    // ---- position, rotation, motion

    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double m_20227_(double scale) { return position.f_82480_ + m_20206_() * scale; }
    public double m_20188_() { return position.f_82480_ + eyeHeight; }
    public BlockPos m_20183_() { return blockPosition; }
    public ChunkPos m_146902_() { return new ChunkPos(blockPosition); }
    public int m_146903_() { return blockPosition.m_123341_(); }
    public int m_146904_() { return blockPosition.m_123342_(); }
    public int m_146907_() { return blockPosition.m_123343_(); }

    public final void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        this.bb = dimensions.m_20384_(x, y, z);
    }

    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.m_274561_(x, y, z);
        }
        // Unlike the game's raw position setter, this also rebuilds the box once one exists.
        if (bb != null) this.bb = dimensions.m_20384_(x, y, z);
    }

    public void m_146867_() {
        this.f_19854_ = this.f_19790_ = m_20185_();
        this.f_19855_ = this.f_19791_ = m_20186_();
        this.f_19856_ = this.f_19792_ = m_20189_();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_20219_(Vec3 pos) { m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }

    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_20359_(Entity other) { m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_()); }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, f_19854_, m_20185_()), Mth.m_14139_(partialTick, f_19855_, m_20186_()),
                Mth.m_14139_(partialTick, f_19856_, m_20189_()));
    }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float m_6080_() { return 0.0F; }
    public void m_5616_(float rot) { }
    public void m_5618_(float rot) { }
    public float m_5686_(float partialTick) { return partialTick == 1.0F ? xRot : Mth.m_14179_(partialTick, f_19860_, xRot); }
    public float m_5675_(float partialTick) { return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot); }
    public Vec3 m_20154_() { return m_20171_(m_146909_(), m_146908_()); }
    public Vec3 m_20252_(float partialTick) { return m_20171_(m_5686_(partialTick), m_5675_(partialTick)); }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(yaw);
        float sy = Mth.m_14031_(yaw);
        float cp = Mth.m_14089_(pitch);
        float sp = Mth.m_14031_(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_(Mth.m_14177_((float) (-(Mth.m_14136_(dy, horizontal) * (180F / Math.PI)))));
        m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F));
        m_5616_(m_146908_());
        this.f_19860_ = m_146909_();
        this.f_19859_ = m_146908_();
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_();
        double dz = other.m_20189_() - m_20189_();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max) * 0.05D;
            dx *= scale;
            dz *= scale;
            if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0D, -dz);
            if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0D, dz);
        }
    }

    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /** Moves by the given motion; the level's block collision shapes stop the box, axis by axis (y, x, z). */
    public void m_6478_(MoverType moverType, Vec3 motion) {
        // This only clips against block shapes, axis by axis. Unlike the game, it does no stepping
        // up by m_274421_, no fluid handling and no block callbacks.
        if (f_19794_) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            return;
        }
        AABB box = m_20191_();
        List<AABB> hits = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(this, box.m_82369_(motion))) hits.addAll(shape.m_83299_());
        double dy = motion.f_82480_;
        for (AABB h : hits) dy = clip(dy, h.f_82289_, h.f_82292_, box.f_82289_, box.f_82292_, overlaps(h.f_82288_, h.f_82291_, box.f_82288_, box.f_82291_) && overlaps(h.f_82290_, h.f_82293_, box.f_82290_, box.f_82293_));
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx = motion.f_82479_;
        for (AABB h : hits) dx = clip(dx, h.f_82288_, h.f_82291_, box.f_82288_, box.f_82291_, overlaps(h.f_82289_, h.f_82292_, box.f_82289_, box.f_82292_) && overlaps(h.f_82290_, h.f_82293_, box.f_82290_, box.f_82293_));
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = motion.f_82481_;
        for (AABB h : hits) dz = clip(dz, h.f_82290_, h.f_82293_, box.f_82290_, box.f_82293_, overlaps(h.f_82288_, h.f_82291_, box.f_82288_, box.f_82291_) && overlaps(h.f_82289_, h.f_82292_, box.f_82289_, box.f_82292_));
        boolean hitX = dx != motion.f_82479_;
        boolean hitZ = dz != motion.f_82481_;
        this.f_19862_ = hitX || hitZ;
        this.f_19863_ = dy != motion.f_82480_;
        this.onGround = f_19863_ && motion.f_82480_ < 0.0D;
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        m_7840_(dy, onGround);
        if (hitX) m_20334_(0.0D, m_20184_().f_82480_, m_20184_().f_82481_);
        if (hitZ) m_20334_(m_20184_().f_82479_, m_20184_().f_82480_, 0.0D);
        if (f_19863_) m_20334_(m_20184_().f_82479_, 0.0D, m_20184_().f_82481_);
        this.f_19787_ += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
    }

    private static boolean overlaps(double minA, double maxA, double minB, double maxB) {
        return maxA > minB + 1.0E-7D && minA < maxB - 1.0E-7D;
    }

    private static double clip(double d, double hMin, double hMax, double bMin, double bMax, boolean facing) {
        if (!facing) return d;
        if (d > 0.0D && hMin >= bMax - 1.0E-7D) return Math.min(d, hMin - bMax);
        if (d < 0.0D && hMax <= bMin + 1.0E-7D) return Math.max(d, hMax - bMin);
        return d;
    }

    protected void m_7840_(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            this.f_19789_ = 0.0F;
        } else if (m_20184_().f_82480_ < 0.0D) {
            // Fall distance grows from the current velocity here, while the game subtracts the dy
            // argument, which this stub ignores.
            this.f_19789_ -= (float) m_20184_().f_82480_;
        }
    }

    /**
     * Returns false without passing the fall on to passengers, which the game's base method does.
     */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) { return false; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20068_() { return noGravity; }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }

    // ---- size

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }

    /**
     * Unlike the game, no Forge size event is fired and there is no collision nudge after the
     * entity grows.
     */
    public void m_6210_() {
        EntityDimensions next = m_6972_(pose);
        this.dimensions = next;
        this.eyeHeight = m_6380_(pose, next);
        this.bb = next.m_20393_(position);
    }

    public final float m_20205_() { return dimensions.f_20377_; }
    public final float m_20206_() { return dimensions.f_20378_; }
    public final AABB m_20191_() { return bb; }
    public final void m_20011_(AABB box) { this.bb = box; }
    public float m_20192_() { return eyeHeight; }
    public final Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    public final Vec3 m_20299_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, f_19854_, m_20185_()), Mth.m_14139_(partialTick, f_19855_, m_20186_()) + eyeHeight,
                Mth.m_14139_(partialTick, f_19856_, m_20189_()));
    }

    public Pose m_20089_() { return pose; }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20280_(Entity other) { return m_20182_().m_82557_(other.m_20182_()); }
    public double m_20238_(Vec3 pos) { return m_20182_().m_82557_(pos); }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- ticking

    public void m_8119_() {
        standInSyncFields();
        m_6075_();
        standInSyncFields();
    }

    public void m_6075_() {
        // Riders are ticked from their vehicle's m_6075_ here, while in the game the level ticks
        // passengers.
        if (m_20159_() && vehicle.m_213877_()) m_8127_();
        if (remainingFireTicks > 0) {
            if (type.m_20672_()) {
                m_7311_(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0 && !m_20077_()) m_6469_(m_269291_().m_269549_(), 1.0F);
                m_7311_(remainingFireTicks - 1);
            }
        }
        // A fixed floor of -128 is used here, while the game uses the level's minimum build height
        // less 64.
        if (m_20186_() < -128.0D) m_6088_();
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_146867_();
            passenger.f_19797_++;
            passenger.m_6083_();
        }
        this.firstTick = false;
    }

    protected void m_6088_() { m_146870_(); }

    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (m_20159_()) vehicle.m_7332_(this);
    }

    /** Applies this tick's motion with gravity and drag, for entities that move themselves. */
    protected void standInApplyMotion(double gravity, double drag) {
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -gravity, 0.0D));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(drag));
    }

    // ---- removal, life

    public boolean m_6084_() { return !m_213877_(); }
    public final boolean m_213877_() { return removalReason != null; }
    @Nullable public RemovalReason m_146911_() { return removalReason; }

    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) this.removalReason = reason;
        // Unlike the game, a destroyed entity does not dismount itself and the level is not
        // notified.
        if (reason.m_146965_() && !(this instanceof Player)) invalidateCaps();
        for (Entity passenger : List.copyOf(passengers)) passenger.m_8127_();
    }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_146912_() { this.removalReason = null; }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    public void m_5834_() { this.f_19864_ = true; }

    public boolean m_5837_(ServerLevel level, LivingEntity killed) { return true; }

    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        m_7311_(remainingFireTicks + 1);
        if (remainingFireTicks == 0) m_20254_(8);
        m_6469_(m_269291_().m_269548_(), 5.0F);
    }

    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(standInTag("bypasses_invulnerability")) && !source.m_7986_()
                || source.m_269533_(standInTag("is_fire")) && type.m_20672_();
    }

    protected static net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> standInTag(String path) {
        return net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_268580_, new ResourceLocation(path));
    }

    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_6097_() { return true; }
    public boolean m_7313_(Entity attacker) { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_142389_() { return false; }
    /**
     * Only the removal reason counts here. The game also refuses to save passengers, and vehicles
     * carrying exactly one player.
     */
    public boolean m_142391_() { return removalReason == null || removalReason.m_146966_(); }
    public boolean m_5833_() { return false; }
    public void m_6123_(Player player) { }
    public net.minecraft.world.InteractionResult m_6096_(Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    public boolean m_7307_(Entity other) {
        return m_5647_() != null && m_5647_() == other.m_5647_();
    }

    @Nullable
    public net.minecraft.world.scores.Team m_5647_() {
        return level.m_6188_().m_83500_(m_6302_());
    }

    public int m_19876_() {
        net.minecraft.world.scores.Team team = m_5647_();
        return team != null && team.m_7414_().m_126665_() != null ? team.m_7414_().m_126665_() : 16777215;
    }

    // ---- fire, air, flags

    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { this.remainingFireTicks = ticks; }

    public boolean m_6128_() { return false; }

    /**
     * The game lowers this time for living entities with fire protection, and no such reduction
     * happens here.
     */
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }

    public void m_20095_() { m_7311_(0); }
    public boolean m_6060_() { return !type.m_20672_() && remainingFireTicks > 0; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { this.airSupply = air; }
    public int m_6062_() { return 300; }
    /**
     * These fluid checks are always false here, while the game tracks contact with water and lava.
     */
    public boolean m_20077_() { return false; }
    public boolean m_20072_() { return false; }
    public boolean m_20069_() { return false; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /**
     * There is no team check here. In the game, teammates whose team can see friendly invisibles
     * still see this entity.
     */
    public boolean m_20177_(Player player) {
        return !player.m_5833_() && m_20145_();
    }

    public boolean m_142038_() { return glowingTag; }
    public void m_146915_(boolean glowing) { this.glowingTag = glowing; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return swimming; }
    public void m_20282_(boolean swimming) { this.swimming = swimming; }

    // ---- names, messages, sounds

    public Component m_7755_() { return customName != null ? customName : type.m_20676_(); }
    /**
     * Here this is the plain name. The game formats it for the entity's team and adds a hover
     * event.
     */
    public Component m_5446_() { return m_7755_(); }
    @Nullable public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(@Nullable Component name) { this.customName = name; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public boolean m_20151_() { return customNameVisible; }
    public boolean m_6052_() { return customNameVisible && customName != null; }
    public String m_6302_() { return m_20149_(); }

    @Override
    public void m_213846_(Component message) { }

    @Override
    public boolean m_6999_() { return false; }

    @Override
    public boolean m_7028_() { return false; }

    @Override
    public boolean m_6102_() { return false; }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()),
                level instanceof ServerLevel server ? server : null, m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    /** Official name, as the start calls it. */
    public CommandSourceStack createCommandSourceStack() { return m_20203_(); }

    protected int m_8088_() { return 0; }

    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }
    /**
     * Sounds are dropped here, while the game plays them through the level unless the entity is
     * silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) { }
    protected void m_7355_(BlockPos pos, BlockState state) { }

    // ---- tags and data

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** Forge: data the mods keep on the entity, saved under ForgeData. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isAddedToWorld() { return level.m_6815_(id) == this; }

    public Iterable<ItemStack> m_6168_() { return List.of(); }
    public Iterable<ItemStack> m_6167_() { return List.of(); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { }

    // ---- riding

    public boolean m_7998_(Entity vehicle, boolean force) {
        // force is ignored and the game's canRide and canAddPassenger checks never run, so any
        // mount the event does not veto succeeds.
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
        EntityMountEvent event = new EntityMountEvent(this, vehicle, level, true);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        if (m_20159_()) m_8127_();
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }

    public void m_8127_() {
        if (vehicle == null) return;
        Entity old = vehicle;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) return;
        this.vehicle = null;
        old.passengers.remove(this);
    }

    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    @Nullable public Entity m_20202_() { return vehicle; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    @Nullable public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    @Nullable
    public LivingEntity m_6688_() {
        // The game's base method returns null and only subclasses pick a controlling rider, but
        // this stub returns the first living passenger.
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    /** Forge: whether a rider is drawn seated. */
    public boolean shouldRiderSit() { return true; }

    public double m_6048_() { return m_20206_() * 0.75D; }
    public double m_6049_() { return 0.0D; }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) {
            move.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
        }
    }

    // ---- save and load

    public CompoundTag m_20240_(CompoundTag tag) {
        // These keys differ from the game's, which stores Pos, Motion and Rotation as lists, Fire
        // and Air as shorts and CustomName as JSON, so a tag written by one does not load in the
        // other.
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowingTag) tag.m_128379_("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    public boolean m_20223_(CompoundTag tag) {
        // The game also refuses to save passengers and entities whose type has no id. Here the tag
        // is written without an id and true is returned.
        if (m_213877_() && !m_142391_()) return false;
        ResourceLocation key = type.standInId();
        if (key != null) tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }

    public void m_20258_(CompoundTag tag) {
        this.deltaMovement = new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) this.airSupply = tag.m_128451_("Air");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        // CustomName is read as literal text, not parsed as JSON as the game does.
        if (tag.m_128425_("CustomName", 8)) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowingTag = tag.m_128471_("Glowing");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    public void m_20361_(Entity old) {
        CompoundTag tag = old.m_20240_(new CompoundTag());
        m_20258_(tag);
    }

    // ---- dimensions

    @Nullable
    public Entity m_5489_(ServerLevel destination) {
        // The copy lands at the same coordinates. There is no portal search and no dismount, both
        // of which the game does.
        if (!(level instanceof ServerLevel) || m_213877_()) return null;
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        Entity copy = type.m_20615_(destination);
        if (copy == null) return null;
        copy.m_20361_(this);
        copy.m_7678_(m_20185_(), m_20186_(), m_20189_(), yRot, xRot);
        destination.m_7967_(copy);
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_()
                + ", z=" + m_20189_() + "]";
    }

    // ---- Official names, as victory/VictoryCombatHandler calls them

    public Level level() { return m_9236_(); }
    public boolean isAlive() { return m_6084_(); }
    public Vec3 getLookAngle() { return m_20154_(); }
    public UUID getUUID() { return m_20148_(); }
    public DamageSources damageSources() { return m_269291_(); }
    public float getBbHeight() { return m_20206_(); }
    public float getBbWidth() { return m_20205_(); }
    public AABB getBoundingBox() { return m_20191_(); }
    public int getId() { return m_19879_(); }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public boolean isNoGravity() { return m_20068_(); }
    public boolean isSpectator() { return m_5833_(); }
    public Vec3 position() { return m_20182_(); }
    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public boolean isPickable() { return m_6087_(); }
    public void push(double x, double y, double z) { m_5997_(x, y, z); }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }

    // The game's fields under their official names too (VictoryCombatHandler and doria/* use them): each pair is reconciled,
    // the one written since the last reconcile winning, before the host reads them.
    public float fallDistance;
    public boolean hurtMarked;
    public int invulnerableTime;
    public int tickCount;
    private int syncedTicks;
    private float syncedFall;
    private boolean syncedMarked;
    private int syncedInvul;

    /**
     * In the game each pair is one field. Here a write under one name reaches the other only when
     * this runs, before and after m_6075_ in m_8119_.
     */
    protected final void standInSyncFields() {
        if (fallDistance != syncedFall) f_19789_ = fallDistance;
        if (hurtMarked != syncedMarked) f_19864_ = hurtMarked;
        if (invulnerableTime != syncedInvul) f_19802_ = invulnerableTime;
        if (tickCount != syncedTicks) f_19797_ = tickCount;
        syncedTicks = tickCount = f_19797_;
        syncedFall = fallDistance = f_19789_;
        syncedMarked = hurtMarked = f_19864_;
        syncedInvul = invulnerableTime = f_19802_;
    }
}
