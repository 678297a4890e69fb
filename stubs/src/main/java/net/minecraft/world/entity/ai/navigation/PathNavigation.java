// Stand-in for Minecraft's PathNavigation: just what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Heads straight for the path's end (or the followed entity), turning the mob and setting its walking speed. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable protected Path f_26496_;
    protected double f_26497_;
    @Nullable private Entity followed;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** A straight line of nodes from the mob to the target; it is always reachable in the stand-in's open world. */
    @Nullable
    public Path m_7864_(BlockPos target, int accuracy) {
        BlockPos from = f_26494_.m_20183_();
        double ddx = target.m_123341_() - from.m_123341_(), ddy = target.m_123342_() - from.m_123342_(), ddz = target.m_123343_() - from.m_123343_();
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            nodes.add(new Node(from.m_123341_() + (target.m_123341_() - from.m_123341_()) * i / steps,
                    from.m_123342_() + (target.m_123342_() - from.m_123342_()) * i / steps,
                    from.m_123343_() + (target.m_123343_() - from.m_123343_()) * i / steps));
        }
        return new Path(nodes, target, true);
    }

    @Nullable
    public Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }

    @Nullable
    public Path m_6570_(Entity entity, int accuracy) { return m_7864_(entity.m_20183_(), accuracy); }

    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_26524_(x, y, z, 1), speed); }

    /**
     * Here the entity is remembered, and steering heads for its live position; the game keeps no
     * link to the entity and only follows the path it computed.
     */
    public boolean m_5624_(Entity entity, double speed) {
        Path path = m_6570_(entity, 1);
        if (!m_26536_(path, speed)) return false;
        this.followed = entity;
        return true;
    }

    public boolean m_26536_(@Nullable Path path, double speed) {
        this.followed = null;
        if (path == null || path.m_77398_() == 0) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.f_26497_ = speed;
        return true;
    }

    @Nullable public Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public boolean m_26572_() { return !m_26571_(); }
    public void m_26517_(double speed) { this.f_26497_ = speed; }

    /**
     * This stub also zeroes the mob's speed; the game's stop only drops the path.
     */
    public void m_26573_() {
        this.f_26496_ = null;
        this.followed = null;
        f_26494_.m_7910_(0.0F);
    }

    /**
     * The mob is steered directly here; the game passes each path node to the mob's move control,
     * which turns the mob, sets its speed and makes it jump.
     */
    public void m_7638_() {
        if (m_26571_()) return;
        Vec3 goal = followed != null && followed.m_6084_() ? followed.m_20182_() : Vec3.m_82539_(f_26496_.m_77406_());
        double dx = goal.f_82479_ - f_26494_.m_20185_();
        double dz = goal.f_82481_ - f_26494_.m_20189_();
        double reach = followed != null ? (f_26494_.m_20205_() + followed.m_20205_()) / 2.0D + 0.5D : Math.max(0.5D, f_26494_.m_20205_() / 2.0D);
        if (dx * dx + dz * dz <= reach * reach) {
            f_26496_.m_77393_(f_26496_.m_77398_());
            f_26494_.m_7910_(0.0F);
            return;
        }
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / Math.PI)) - 90.0F;
        f_26494_.m_146922_(Mth.m_14148_(f_26494_.m_146908_(), yaw, 90.0F));
        f_26494_.m_5618_(f_26494_.m_146908_());
        f_26494_.m_7910_((float) (f_26497_ * f_26494_.m_21133_(Attributes.f_22279_)));
        if (goal.f_82480_ > f_26494_.m_20186_() + 0.5D && f_26494_.m_20096_() && f_26494_.f_19862_) f_26494_.standInJump();
    }
}
