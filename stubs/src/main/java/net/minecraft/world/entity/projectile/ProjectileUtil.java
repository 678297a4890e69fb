// Stand-in for Minecraft's ProjectileUtil: just what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** What the entity meets along this tick's motion: the nearest entity the filter allows, else the block, else a miss. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        HitResult entityHit = m_37304_(level, projectile, from, to, projectile.m_20191_().m_82369_(motion).m_82400_(1.0D), filter);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                            float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : level.m_6249_(projectile, box, filter)) {
            AABB bb = e.m_20191_().m_82400_(margin);
            Optional<Vec3> clip = bb.m_82371_(from, to);
            // Counts an entity whose box already holds the start point; the game's method counts
            // only boxes the segment clips.
            Vec3 point = clip.orElse(bb.m_82390_(from) ? from : null);
            if (point == null) continue;
            double d = from.m_82557_(point);
            if (d < best) {
                best = d;
                found = e;
                at = point;
            }
        }
        // Reports the clip point; the game's method builds the result from the entity alone, at
        // its position.
        return found == null ? null : new EntityHitResult(found, at);
    }
}
