// Stand-in for Minecraft's Explosion: just what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** Hurts and pushes the entities in range, as vanilla's explode() does (blocks are left standing). */
    public void m_46061_() {
        double reach = radius * 2.0F;
        AABB area = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> entities = level.m_45933_(source, area);
        // The Detonate event always gets an empty block list, where Minecraft passes the blocks
        // the blast would destroy.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities, toBlow));
        Vec3 centre = new Vec3(x, y, z);
        for (Entity entity : entities) {
            if (entity.m_6128_()) {
                continue;
            }
            double distance = Math.sqrt(entity.m_20238_(centre)) / reach;
            if (distance > 1.0D) {
                continue;
            }
            double dx = entity.m_20185_() - x;
            double dy = (entity instanceof PrimedTnt ? entity.m_20186_() : entity.m_20188_()) - y;
            double dz = entity.m_20189_() - z;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length == 0.0D) {
                continue;
            }
            dx /= length;
            dy /= length;
            dz /= length;
            double impact = (1.0D - distance) * seenPercent(centre, entity);
            entity.m_6469_(level.m_269111_().m_269093_(m_253049_(), m_252906_()), (float) ((int) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D)));
            entity.m_20256_(entity.m_20184_().m_82520_(dx * impact, dy * impact, dz * impact));
        }
    }

    /** The share of points across the entity's box that the centre sees past blocks. */
    private float seenPercent(Vec3 centre, Entity entity) {
        AABB box = entity.m_20191_();
        int seen = 0;
        int total = 0;
        // A fixed grid of 27 sample points whatever the box size, where Minecraft spaces its
        // samples by the box's size.
        for (double fx = 0; fx <= 1; fx += 0.5) {
            for (double fy = 0; fy <= 1; fy += 0.5) {
                for (double fz = 0; fz <= 1; fz += 0.5) {
                    Vec3 point = new Vec3(box.f_82288_ + (box.f_82291_ - box.f_82288_) * fx, box.f_82289_ + (box.f_82292_ - box.f_82289_) * fy, box.f_82290_ + (box.f_82293_ - box.f_82290_) * fz);
                    if (level.m_45547_(new ClipContext(point, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).m_6662_() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / total;
    }

    public List<BlockPos> m_46081_() { return toBlow; }

    public Vec3 getPosition() { return new Vec3(x, y, z); }

    @Nullable
    public Entity m_253049_() { return source; }

    @Nullable
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) {
            return living;
        }
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }
}
