package com.example.mymod.gentleman;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.kingarmor.boss.MeteorFallContext;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Binds the reusable meteor ability to one gentleman attempt: its field
 * center, its hostile targets and its player-placed blocks.
 */
public record GentlemanMeteorContext(UUID id, ServerLevel level) implements MeteorFallContext {

    /** Margin kept between landings and the field boundary. */
    private static final double LANDING_MARGIN = 12.0D;

    @Override public Vec3 anchorCenter() {
        // With no known center the anchor falls back to the world origin rather than failing.
        return GentlemanManager.centerOf(id).orElse(Vec3.f_82478_);
    }

    /**
     * Meteors stay within 36 blocks of the anchor, while clampToField allows 45, leaving a margin
     * of about nine blocks before the field edge.
     */
    @Override public double anchorLimit() { return 36.0D; }

    @Override public boolean canHarm(LivingEntity actor, LivingEntity target) {
        // Only living, non-spectator, non-creative targets that the dungeon factions mark hostile
        // can be hit, so allies and creative players take no damage.
        return target.m_6084_()
                && !target.m_5833_()
                && !(target instanceof Player player && player.m_7500_())
                && DungeonAffiliations.relation(actor, target) == DungeonFaction.Relation.HOSTILE;
    }

    @Override public void destroyPlayerPlacedBlocks(Vec3 origin, double horizontalRadius, double height) {
        GentlemanManager.destroyPlaced(id, origin, horizontalRadius, height);
    }

    @Override public DamageSource magicSource(LivingEntity actor) {
        return actor.m_269291_().m_269104_(actor, actor);
    }

    @Override public void tagMount(Horse horse) {
        GentlemanManager.tagAttempt(horse, id);
    }

    /**
     * Pulls a point horizontally back inside the attempt's field, keeping its
     * height. Points of an unknown attempt are returned unchanged.
     */
    public static Vec3 clampToField(Level level, UUID attempt, Vec3 point) {
        // An unknown attempt has no center, so the point is returned as given.
        Vec3 c = GentlemanManager.centerOf(attempt).orElse(null);
        if (c == null) return point;
        // Only the horizontal offset is measured, so height never affects the clamp.
        Vec3 offset = new Vec3(point.f_82479_ - c.f_82479_, 0.0D, point.f_82481_ - c.f_82481_);
        double limit = 45.0D;
        // Squared lengths are compared to avoid a square root. For example, an offset of (30, 0,
        // 40) has length 50, which is over 45, so it is scaled back to (27, 0, 36).
        if (offset.m_82556_() <= limit * limit) return point;
        Vec3 inside = c.m_82549_(offset.m_82541_().m_82490_(limit));
        // The original y is kept; only x and z are pulled inward.
        return new Vec3(inside.f_82479_, point.f_82480_, inside.f_82481_);
    }
}
