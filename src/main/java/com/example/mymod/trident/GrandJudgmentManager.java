/*
 * Runs delayed strike casts on the server, one static map of Cast records shared by every method
 * here. start registers a cast, tells the ledger and sends a start visual to the cast's dimension.
 * Each server tick then advances every cast: it waits WINDUP_TICKS ticks, then moves up to
 * FLIGHT_SPEED blocks per tick along a fixed direction and sweeps that segment for block and
 * entity hits. A hit, or a used-up travel budget, calls impact, which spawns a short-lived
 * ThunderTridentEntity to run the enhanced effects. Casts also end when their owner or level
 * checks fail, when MAX_LIFETIME passes, or when releaseInside turns them into thrown projectiles.
 */
package com.example.mymod.trident;

import com.example.mymod.doria.DoriaGrandJudgmentLedger;
import com.example.mymod.networking.GrandJudgmentVisualPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GrandJudgmentManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int WINDUP_TICKS = 20;
    public static final double FLIGHT_SPEED = 18.0D;
    private static final double COLLISION_RADIUS = 0.8D;
    /**
     * Counted in ticks. Windup ends at age 20, so a cast can fly for ages 20 to 200, which is 181
     * steps or about 3258 blocks at 18 blocks per step.
     */
    private static final int MAX_LIFETIME = 200;
    /**
     * Keyed by cast id. LinkedHashMap makes tick processing follow start order.
     */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();

    private GrandJudgmentManager() {
    }

    /**
     * Any earlier cast by the same owner is cancelled before the new one is put. CASTS is only
     * filled here, so each owner has at most one entry. The travel budget is never below one step:
     * a maxTravelDistance of 5 becomes 18.
     */
    public static UUID start(ServerPlayer owner, ItemStack weaponStack, Vec3 origin, Vec3 direction, Vec3 targetHint, double maxTravelDistance) {
        cancelOwnedCast(owner.m_20148_());
        UUID castId = UUID.randomUUID();
        Cast cast = new Cast(
                castId,
                owner.m_20148_(),
                owner.m_9236_().m_46472_(),
                weaponStack.m_41777_(),
                origin,
                normalize(direction),
                targetHint,
                Math.max(FLIGHT_SPEED, maxTravelDistance)
        );
        CASTS.put(castId, cast);
        // The ledger learns of the cast before the start packet goes out, and impact or cancelCast
        // later call finish with the same id.
        DoriaGrandJudgmentLedger.begin(castId, owner.f_8924_.m_129783_().m_46467_());
        DoriaGrandJudgmentLedger.markCastInside(owner);
        LOGGER.info(
                "Grand judgment {} started by {} in {} from {} toward {} (max {} blocks)",
                castId,
                owner.m_36316_().getName(),
                cast.dimension.m_135782_(),
                cast.origin,
                cast.direction,
                cast.maxTravelDistance
        );
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.start(castId, cast.origin, cast.direction, cast.targetHint,
                cast.maxTravelDistance), cast.dimension);
        return castId;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each cast advances exactly once per server tick.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) {
            return;
        }
        // Iterates over a snapshot because the map is changed during the pass. The containsKey
        // check skips casts removed after the snapshot was taken.
        for (Cast cast : new ArrayList<>(CASTS.values())) {
            if (!CASTS.containsKey(cast.castId)) {
                continue;
            }
            if (tickCast(event.getServer(), cast)) {
                // The two-argument remove deletes the entry only while the id still maps to this
                // same Cast object.
                CASTS.remove(cast.castId, cast);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
    }

    /**
     * Removes every cast in this level whose current position lies inside the box grown by
     * COLLISION_RADIUS, and sends each one's end visual. A projectile is launched only if the
     * owner is online and in this level; otherwise the cast just disappears. A cast still in
     * windup is released at its origin, because travelDistance is still 0. Only projectiles that
     * m_7967_ accepted are returned.
     */
    public static List<ThunderTridentEntity> releaseInside(ServerLevel level, AABB area) {
        List<ThunderTridentEntity> released = new ArrayList<>();
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (!cast.dimension.equals(level.m_46472_())) {
                continue;
            }
            Vec3 position = cast.currentPosition();
            if (!area.m_82400_(COLLISION_RADIUS).m_82390_(position)) {
                continue;
            }
            endVisual(cast, position);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cast.ownerId);
            if (owner != null && owner.m_9236_() == level) {
                ThunderTridentEntity projectile = createProjectile(level, owner, cast, position);
                projectile.releaseGrandAnchor(position, cast.direction.m_82490_(FLIGHT_SPEED));
                if (level.m_7967_(projectile)) {
                    released.add(projectile);
                }
            }
            iterator.remove();
        }
        return released;
    }

    /**
     * Returns true when the cast is finished and should leave CASTS. age is incremented inside the
     * lifetime test, so the first call sees 0 and leaves age at 1.
     */
    private static boolean tickCast(MinecraftServer server, Cast cast) {
        ServerLevel level = server.m_129880_(cast.dimension);
        if (level == null || cast.age++ >= MAX_LIFETIME) {
            cancelCast(cast);
            return true;
        }
        ServerPlayer owner = server.m_6846_().m_11259_(cast.ownerId);
        if (owner == null || !owner.m_6084_() || !owner.m_9236_().m_46472_().equals(cast.dimension)) {
            cancelCast(cast);
            return true;
        }
        if (cast.age < WINDUP_TICKS) {
            return false;
        }
        if (cast.age == WINDUP_TICKS) {
            LOGGER.info("Grand judgment {} entered flight phase", cast.castId);
        }
        // Steps are clamped to the remaining budget, so travel lands exactly on the maximum and
        // the next tick impacts there. With a max of 40, the steps are 18, 18 and 4, then impact
        // comes at 40.
        double remaining = cast.maxTravelDistance - cast.travelDistance;
        if (remaining <= 0.0D) {
            impact(level, owner, cast, cast.currentPosition());
            return true;
        }
        double stepLength = Math.min(FLIGHT_SPEED, remaining);
        Vec3 start = cast.currentPosition();
        Vec3 end = start.m_82549_(cast.direction.m_82490_(stepLength));
        // Chunks along the segment are passed to m_6325_ before the ray tests, so that those tests
        // run against chunks the server has been asked for.
        loadFlightChunks(level, cast, start, end);
        HitResult hit = findNearestHit(level, cast, owner, start, end);
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) {
            cast.travelDistance += stepLength;
            return false;
        }
        impact(level, owner, cast, hit.m_82450_());
        return true;
    }

    /**
     * Tests blocks and entities separately and returns whichever hit is nearer to start, by
     * squared distance. When the distances are equal, the block hit wins. The owner is never a
     * candidate.
     */
    private static HitResult findNearestHit(ServerLevel level, Cast cast, ServerPlayer owner, Vec3 start, Vec3 end) {
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner
        ));
        AABB sweptArea = new AABB(start, end).m_82400_(COLLISION_RADIUS);
        EntityHitResult entityHit = ProjectileUtil.m_150175_(
                level,
                owner,
                start,
                end,
                sweptArea,
                entity -> isValidCollisionTarget(entity, owner),
                (float) COLLISION_RADIUS
        );
        if (entityHit == null) {
            return blockHit;
        }
        if (blockHit.m_6662_() == HitResult.Type.MISS) {
            return entityHit;
        }
        return start.m_82557_(entityHit.m_82450_()) < start.m_82557_(blockHit.m_82450_()) ? entityHit : blockHit;
    }

    private static boolean isValidCollisionTarget(Entity entity, ServerPlayer owner) {
        return entity != owner && entity.m_6084_() && entity.m_6087_() && !entity.m_5833_();
    }

    /**
     * Samples the segment about every 8 blocks, endpoints included. An 18-block step gives
     * ceil(2.25) = 3 intervals, so 4 points 6 blocks apart. Only the last chunk is remembered, and
     * it persists across ticks. Points in the same chunk as the previous one skip the call, while
     * returning to an older chunk calls it again. The Integer.MIN_VALUE defaults make the first
     * point always trigger the call.
     */
    private static void loadFlightChunks(ServerLevel level, Cast cast, Vec3 start, Vec3 end) {
        double length = start.m_82554_(end);
        int samples = Math.max(1, (int) Math.ceil(length / 8.0D));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = start.m_165921_(end, sample / (double) samples);
            BlockPos blockPos = BlockPos.m_274446_(point);
            int chunkX = blockPos.m_123341_() >> 4;
            int chunkZ = blockPos.m_123343_() >> 4;
            if (chunkX != cast.lastLoadedChunkX || chunkZ != cast.lastLoadedChunkZ) {
                level.m_6325_(chunkX, chunkZ);
                cast.lastLoadedChunkX = chunkX;
                cast.lastLoadedChunkZ = chunkZ;
            }
        }
    }

    /**
     * The cast is removed first so later lookups in this tick no longer see it. The finally block
     * discards the temporary entity and finishes the ledger entry even if the effects throw.
     */
    private static void impact(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        CASTS.remove(cast.castId, cast);
        LOGGER.info("Grand judgment {} impacted at {} after travelling {} blocks", cast.castId, position, cast.travelDistance);
        endVisual(cast, position);
        ThunderTridentEntity effectSource = createProjectile(level, owner, cast, position);
        try {
            effectSource.triggerEnhancedEffects(position, cast.direction);
        } finally {
            effectSource.m_146870_();
            DoriaGrandJudgmentLedger.finish(cast.castId);
        }
    }

    /**
     * Uses the iterator's remove so that entries can be deleted during the loop.
     */
    private static void cancelOwnedCast(UUID ownerId) {
        Iterator<Cast> iterator = CASTS.values().iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (cast.ownerId.equals(ownerId)) {
                cancelCast(cast);
                iterator.remove();
            }
        }
    }

    private static void cancelCast(Cast cast) {
        LOGGER.debug("Grand judgment {} cancelled at {}", cast.castId, cast.currentPosition());
        endVisual(cast, cast.currentPosition());
        DoriaGrandJudgmentLedger.finish(cast.castId);
    }

    /**
     * Each projectile receives its own m_41777_ result of the stored stack, plus the Enhanced flag
     * and the cast id in its persistent data.
     */
    private static ThunderTridentEntity createProjectile(ServerLevel level, ServerPlayer owner, Cast cast, Vec3 position) {
        ThunderTridentEntity projectile = new ThunderTridentEntity(level, owner, cast.weaponStack.m_41777_(), true);
        projectile.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        projectile.getPersistentData().m_128379_("Enhanced", true);
        projectile.getPersistentData().m_128362_("fantasyweapons:doria_grand_judgment_cast", cast.castId);
        return projectile;
    }

    private static void endVisual(Cast cast, Vec3 position) {
        ModMessages.sendToDimension(GrandJudgmentVisualPacket.end(cast.castId, position, cast.direction), cast.dimension);
    }

    /**
     * A direction with squared length under 1e-8 cannot be normalized, so it falls back to
     * straight down.
     */
    private static Vec3 normalize(Vec3 direction) {
        return direction.m_82556_() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D) : direction.m_82541_();
    }

    private static final class Cast {
        private final UUID castId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final ItemStack weaponStack;
        private final Vec3 origin;
        private final Vec3 direction;
        private final Vec3 targetHint;
        private final double maxTravelDistance;
        private int age;
        private double travelDistance;
        private int lastLoadedChunkX = Integer.MIN_VALUE;
        private int lastLoadedChunkZ = Integer.MIN_VALUE;

        private Cast(UUID castId, UUID ownerId, ResourceKey<Level> dimension, ItemStack weaponStack, Vec3 origin, Vec3 direction, Vec3 targetHint, double maxTravelDistance) {
            this.castId = castId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.weaponStack = weaponStack;
            this.origin = origin;
            this.direction = direction;
            this.targetHint = targetHint;
            this.maxTravelDistance = maxTravelDistance;
        }

        /**
         * Position is derived rather than stored: origin plus direction scaled by travelDistance.
         * During windup it is therefore the origin.
         */
        private Vec3 currentPosition() {
            return origin.m_82549_(direction.m_82490_(travelDistance));
        }
    }
}
