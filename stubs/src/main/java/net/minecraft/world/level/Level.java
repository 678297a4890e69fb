// Stand-in for Minecraft's Level: just what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A level of the stand-in: entities by id and UUID, a sparse block map (air where nothing was set) kept in
 * chunk columns, game and day time, its random source and game rules.
 */
public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    public static final ResourceKey<Level> NETHER = f_46429_;
    public static final ResourceKey<Level> END = f_46430_;

    private static final ResourceKey<net.minecraft.core.Registry<Biome>> BIOME_REGISTRY = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));

    public final boolean f_46443_;
    public final boolean isClientSide;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules ownGameRules = new GameRules();
    private final net.minecraft.world.scores.Scoreboard ownScoreboard = new net.minecraft.world.scores.Scoreboard();
    private DamageSources damageSources;
    private ChunkSource chunkSource;
    private long gameTime;
    private long dayTime;
    private BlockPos sharedSpawnPos = BlockPos.f_121853_;
    private final Holder<Biome> biome;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = DimensionType.forLevel(dimension.m_135782_());
        this.f_46443_ = isClientSide;
        this.isClientSide = isClientSide;
        ResourceLocation biomeId = DimensionType.generatorBiome(dimension.m_135782_());
        this.biome = new Holder.Reference<>(ResourceKey.m_135785_(BIOME_REGISTRY, biomeId != null ? biomeId : new ResourceLocation("plains")), new Biome());
    }

    // --- identity and time ---

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public DimensionType m_6042_() { return dimensionType; }
    public boolean m_5776_() { return f_46443_; }
    public boolean isClientSide() { return m_5776_(); }
    public RandomSource m_213780_() { return f_46441_; }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return dayTime; }
    public void m_8615_(long time) { this.dayTime = time; }

    @Nullable
    public abstract MinecraftServer m_7654_();

    public GameRules m_46469_() {
        MinecraftServer server = m_7654_();
        return server != null ? server.m_129900_() : ownGameRules;
    }

    public Difficulty m_46791_() {
        MinecraftServer server = m_7654_();
        // With no server the difficulty is fixed at NORMAL, where Minecraft reads it from the
        // level's data.
        return server != null ? server.difficultyStandIn() : Difficulty.NORMAL;
    }

    public LevelData m_6106_() {
        return new LevelData() {
            @Override public boolean m_5466_() { return m_7654_() != null && m_7654_().m_7035_(); }
            @Override public long m_6793_() { return gameTime; }
            @Override public long m_6792_() { return dayTime; }
        };
    }

    public RegistryAccess m_9598_() { return RegistryAccess.STANDIN; }

    public DamageSources m_269111_() {
        if (damageSources == null) {
            damageSources = new DamageSources(m_9598_());
        }
        return damageSources;
    }

    public WorldBorder m_6857_() { return worldBorder; }

    public net.minecraft.world.scores.Scoreboard m_6188_() {
        MinecraftServer server = m_7654_();
        return server != null ? server.m_129896_() : ownScoreboard;
    }
    public BlockPos m_220360_() { return sharedSpawnPos; }
    /** The stand-in generates no terrain: a flat level's biome is its generator's, any other level is plains. */
    public Holder<Biome> m_204166_(BlockPos pos) { return biome; }

    /** One game tick of the level: time moves on, entities tick, removed ones leave. */
    public void tickStandIn() {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) {
            dayTime++;
        }
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            Entity vehicle = entity.m_20202_();
            if (vehicle != null && (vehicle.m_213877_() || !vehicle.m_20363_(entity))) {
                // a rider whose vehicle is gone (or no longer holds it) gets off and ticks on its own
                entity.m_8127_();
            } else if (vehicle != null) {
                continue;
            }
            if (!entity.m_213877_()) {
                entity.m_146867_();
                entity.f_19797_++;
                entity.m_8119_();
            }
        }
        removeRemovedEntities();
    }

    protected void removeRemovedEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_()) {
                removeEntityStandIn(entity);
            }
        }
    }

    // --- entities ---

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Takes the entity out of the level's tables and posts EntityLeaveLevelEvent. */
    public boolean removeEntityStandIn(Entity entity) {
        if (!entitiesById.remove(entity.m_19879_(), entity)) {
            return false;
        }
        entitiesByUuid.remove(entity.m_20148_());
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        return true;
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    @Nullable
    public Entity getEntity(int id) { return m_6815_(id); }

    @Nullable
    public Entity entityByUuidStandIn(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** The world this level shows: itself (a client level shows the server level's). */
    public Level worldStandIn() {
        return this;
    }

    public Iterable<Entity> allEntitiesStandIn() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.m_213877_()) {
                live.add(entity);
            }
        }
        return live;
    }

    public abstract List<? extends Player> m_6907_();

    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : allEntitiesStandIn()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntitiesStandIn()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) { return m_6443_(type, box, predicate); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }

    // --- blocks ---

    public int m_141937_() { return dimensionType.minY(); }
    public int m_141928_() { return dimensionType.height(); }
    public int m_151558_() { return m_141937_() + m_141928_(); }
    public int m_151559_() { return m_141928_() >> 4; }
    public int m_151568_(int index) { return (m_141937_() >> 4) + index; }
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    public LevelChunk m_6325_(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        // A missing chunk is created empty on first request and posts ChunkEvent.Load marked new;
        // Minecraft would load or generate it instead.
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    public ChunkSource m_7726_() {
        if (chunkSource == null) {
            chunkSource = new ChunkSource(this);
        }
        return chunkSource;
    }

    public LevelChunk m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /**
     * Reports every column as present, where Minecraft answers from which chunks are loaded.
     */
    public boolean m_7232_(int x, int z) { return true; }
    /**
     * Only the height range is checked, never whether the chunk is loaded.
     */
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) {
            return null;
        }
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * The flags are ignored, so no neighbour updates or client sync follow as they would in
     * Minecraft; any position inside the height range succeeds.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) {
            return false;
        }
        m_46865_(pos).setBlockState(pos, state);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        // A block holding fluid is left unchanged here, where Minecraft swaps in the fluid's own
        // block, and isMoving is ignored.
        return m_7731_(pos, m_6425_(pos).m_76178_() ? Blocks.f_50016_.m_49966_() : m_8055_(pos), 3);
    }

    /**
     * dropBlock is ignored and nothing drops; the cell turns to air even where it held fluid,
     * unlike Minecraft.
     */
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        if (m_8055_(pos).m_60795_()) {
            return false;
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Does nothing here; Minecraft uses it to send the change on to clients.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Scans the column top down on every call instead of reading a stored heightmap, and the
        // types other than the two surface ones share one test (a collision shape or any fluid),
        // so leaf-ignoring and ocean-floor types are not told apart as in Minecraft; a column
        // whose only block is at y=64 gives 65, an empty one gives the minimum Y.
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            boolean counts = switch (type) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.m_60795_();
                default -> !state.m_60812_(this, pos).m_83281_() || !state.m_60819_().m_76178_();
            };
            if (counts) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    public boolean m_46855_(AABB box) {
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14165_(box.f_82291_) - 1, Mth.m_14165_(box.f_82292_) - 1, Mth.m_14165_(box.f_82293_) - 1)) {
            if (!m_6425_(pos).m_76178_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entity is ignored: shapes come without its collision context, unlike Minecraft.
     */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14165_(box.f_82291_) - 1, Mth.m_14165_(box.f_82292_) - 1, Mth.m_14165_(box.f_82293_) - 1)) {
            VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            if (!shape.m_83281_()) {
                List<AABB> moved = new ArrayList<>();
                for (AABB part : shape.m_83299_()) {
                    AABB placed = part.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                    if (placed.m_82381_(box)) {
                        moved.add(placed);
                    }
                }
                if (!moved.isEmpty()) {
                    shapes.add(new VoxelShape(moved));
                }
            }
        }
        return shapes;
    }

    /**
     * Only block shapes count here: entities and the world border never block, unlike Minecraft.
     */
    public boolean m_45756_(@Nullable Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }
    public boolean m_45772_(AABB box) { return m_45756_(null, box); }

    /** Block light flood-filled from emitting blocks through blocks that don't fill their cube; sky light 15 above the highest solid block. */
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light is only 15 or 0: it neither spreads sideways nor fades under cover as in
            // Minecraft, and fluids in the column count as cover.
            return dimensionType.f_223549_() && pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 15 : 0;
        }
        int best = 0;
        Map<Long, Integer> seen = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(pos.m_7949_());
        seen.put(pos.m_121878_(), 0);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            int distance = seen.get(at.m_121878_());
            BlockState state = m_8055_(at);
            best = Math.max(best, state.m_60791_() - distance);
            if (best >= 15 - distance - 1 || (distance > 0 && state.m_60804_(this, at))) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = at.m_121945_(direction);
                if (!seen.containsKey(next.m_121878_())) {
                    seen.put(next.m_121878_(), distance + 1);
                    queue.add(next);
                }
            }
        }
        return best;
    }

    /** Steps the ray from block to block and stops at the first block (or fluid, as asked) its shape fills. */
    @Override
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45693_();
        Vec3 to = context.m_45702_();
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        BlockPos start = BlockPos.m_274446_(from);
        if (blocks(context, start)) {
            return new BlockHitResult(from, Direction.m_122366_(-delta.f_82479_, -delta.f_82480_, -delta.f_82481_), start, true);
        }
        if (length < 1.0E-7D) {
            return BlockHitResult.m_82426_(to, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_), BlockPos.m_274446_(to));
        }
        int x = start.m_123341_();
        int y = start.m_123342_();
        int z = start.m_123343_();
        int stepX = (int) Math.signum(delta.f_82479_);
        int stepY = (int) Math.signum(delta.f_82480_);
        int stepZ = (int) Math.signum(delta.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82479_);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82480_);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.f_82481_);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        while (true) {
            double t;
            Direction face;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) {
                return BlockHitResult.m_82426_(to, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_), BlockPos.m_274446_(to));
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (blocks(context, pos)) {
                // The hit point is where the ray enters the block's cell, not its shape, so a slab
                // is struck at its cell face, unlike Minecraft.
                return new BlockHitResult(from.m_82549_(delta.m_82490_(t)), face, pos, false);
            }
        }
    }

    public BlockHitResult clip(ClipContext context) { return m_45547_(context); }

    private boolean blocks(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        // Every Block mode uses the collision shape, and any fluid stops the ray unless Fluid is
        // NONE, so SOURCE_ONLY, ANY and WATER act alike, unlike Minecraft.
        if (!state.m_60812_(this, pos).m_83281_()) {
            return true;
        }
        return context.fluid() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_();
    }

    // --- explosions, sounds, particles ---

    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        // The interaction argument is ignored and blocks never break; on a server level, unless
        // the event is cancelled, only entities are hurt and pushed.
        if (!MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)) && !f_46443_) {
            explosion.m_46061_();
        }
        return explosion;
    }

    /**
     * Particles, sounds and level events are dropped in this stub.
     */
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { }
    public void m_46796_(int type, BlockPos pos, int data) { }
    public void m_7462_() { }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
