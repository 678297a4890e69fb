package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;

import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Shared boilerplate for the knight's set pieces. */
abstract class KnightSkillBase implements KnightSkill {
    protected final GentlemanKnightEntity knight;
    /**
     * Subclasses set this once they have finished or aborted.
     */
    protected boolean done;

    KnightSkillBase(GentlemanKnightEntity knight) {
        this.knight = knight;
    }

    @Override
    public boolean done() {
        return done;
    }

    /** True for a living, hostile enemy: not the knight, a spectator, a creative player or a steed. */
    protected boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_()
                && !(e instanceof Player pl && pl.m_7500_())
                // steeds are never targets
                && !(e instanceof GentlemanSteedEntity)
                && DungeonAffiliations.relation(knight, e)
                == DungeonFaction.Relation.HOSTILE;
    }

    /** Horizontal unit vector the yaw points along (Minecraft's south is +Z). */
    protected static Vec3 forward(float yaw) {
        float r = yaw * 0.017453292F;
        // Yaw 0 gives (0, 0, 1), and yaw 90 gives (−1, 0, 0).
        return new Vec3(-Mth.m_14031_(r), 0, Mth.m_14089_(r));
    }

    /** The yaw that points from {@code from} toward {@code to}. */
    protected static float yawTo(Vec3 from, Vec3 to) {
        // The inverse of forward(): atan2 measures from +X, so subtracting 90° moves the zero to
        // +Z.
        return (float) (Math.toDegrees(Math.atan2(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)) - 90.0);
    }

    /** Turn to face a yaw immediately, head and body both. */
    protected void face(float yaw) {
        knight.m_146922_(yaw);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
    }

    /** Turn toward a point by at most {@code rate} degrees. */
    protected void turnToward(Vec3 point, float rate) {
        // A point at the knight's own XZ has no defined yaw, so he keeps his facing.
        if (new Vec3(point.f_82479_ - knight.m_20185_(), 0, point.f_82481_ - knight.m_20189_()).m_82556_() < 1.0e-4) return;
        // Steps toward the target yaw by the shortest way, with at most rate degrees per call.
        face(Mth.m_14148_(knight.m_146908_(), yawTo(knight.m_20182_(), point), rate));
    }

    protected UUID attempt() {
        return knight.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }
}
