package com.example.mymod.kingarmor.boss;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Decisions of an NPC rider during the iron cavalry charge: read the field around the horse, then
 * pick a strike, a stomp, a new route or a plain charge.
 */
final class IronCavalryTactics {
    /** Enemies are read out to this horizontal radius around the horse. */
    private static final double SCAN_RADIUS = 24.0D;
    /** Reach of a glaive slash, as IronCavalryHandler's GLAIVE_RADIUS. */
    private static final double STRIKE_RADIUS = 6.5D;
    /** Enemies this close to the horse count as pressing it. */
    private static final double PRESS_RADIUS = 3.5D;

    private IronCavalryTactics() {}

    enum Action { CHARGE, SLASH_LEFT, SLASH_RIGHT, RE_STOMP, REROUTE, HOLD }

    /**
     * The field around the horse. attackDirection points from the horse towards whoever struck the
     * rider in the last 40 ticks, or is zero.
     */
    record Snapshot(Vec3 position, Vec3 forward, double speed, int blockedTicks, int enemyCount,
                    int pressing, LivingEntity nearest, int leftInReach, int rightInReach,
                    boolean incomingProjectile, Vec3 attackDirection) {
        boolean hasEnemies() {
            return enemyCount > 0;
        }

        /** A rider returning to formation turns back when an enemy is close or it is shot at. */
        boolean shouldInterruptReturn() {
            // The && binds first, so an incoming projectile interrupts the return even with no
            // enemy. The 12 blocks are measured in full 3D.
            return nearest != null && nearest.m_20182_().m_82554_(position) <= 12.0D || incomingProjectile;
        }
    }

    /** routePoint is null when the current route is kept; strikeVariant is 0 for left, 1 for right. */
    record Decision(Action action, int strikeVariant, Vec3 routePoint) {}

    static Snapshot capture(ServerLevel level, LivingEntity actor, Horse horse, Predicate<LivingEntity> candidate,
                            Vec3 forward, double speed, int blockedTicks) {
        Vec3 position = horse.m_20182_();
        // The vertical reach is 6 blocks up and down, against 24 across.
        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class,
                horse.m_20191_().m_82377_(SCAN_RADIUS, 6.0D, SCAN_RADIUS),
                target -> target != actor && target != horse && candidate.test(target));
        // In Minecraft's axes this points to the rider's right.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        int pressing = 0;
        int left = 0;
        int rightCount = 0;
        for (LivingEntity enemy : enemies) {
            // Flattened to the horizontal plane, so height never changes the reach.
            Vec3 offset = enemy.m_20182_().m_82546_(position).m_82542_(1.0D, 0.0D, 1.0D);
            double distance = offset.m_82553_();
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = enemy;
            }
            if (distance <= PRESS_RADIUS) pressing++;
            // The slash arc reaches sideways and forwards, never far behind the horse.
            if (distance <= STRIKE_RADIUS && distance > 0.05D && forward.m_82526_(offset.m_82541_()) >= -0.22D) {
                // The distance floor of 0.05 avoids normalising a zero offset. A dot of -0.22
                // admits up to about 103 degrees from forward. An enemy on the centre line counts
                // as right.
                if (right.m_82526_(offset) >= 0.0D) rightCount++; else left++;
            }
        }
        // Counts moving projectiles within 10 blocks that are closing on the horse. The rider's
        // own shots, and shots from living owners the candidate test rejects, are ignored. Shots
        // with no living owner still count.
        boolean incoming = !level.m_6443_(Projectile.class, horse.m_20191_().m_82400_(10.0D), projectile -> {
            Entity owner = projectile.m_19749_();
            if (owner == actor || owner instanceof LivingEntity living && !candidate.test(living)) return false;
            // Heading towards the horse: its motion points at the horse's position.
            Vec3 toHorse = position.m_82546_(projectile.m_20182_());
            return projectile.m_20184_().m_82556_() > 0.01D && projectile.m_20184_().m_82526_(toHorse) > 0.0D;
        }).isEmpty();
        Vec3 attackDirection = Vec3.f_82478_;
        LivingEntity attacker = actor.m_21188_();
        // A dead attacker, or a hit older than 40 ticks, leaves the direction at zero.
        if (attacker != null && attacker.m_6084_() && actor.f_19797_ - actor.m_21213_() <= 40) {
            Vec3 toward = attacker.m_20182_().m_82546_(position).m_82542_(1.0D, 0.0D, 1.0D);
            // An offset shorter than 0.1 blocks keeps the zero direction.
            if (toward.m_82556_() > 0.01D) attackDirection = toward.m_82541_();
        }
        return new Snapshot(position, forward, speed, blockedTicks, enemies.size(), pressing, nearest, left, rightCount,
                incoming, attackDirection);
    }

    /**
     * In order: a blocked horse reroutes; three or more enemies pressing the horse, or a crowd in
     * reach while nearly stopped, get the re-stomp; an enemy in reach gets a slash on its side; a
     * projectile or an attacker with nobody to charge makes the rider turn towards it; otherwise the
     * rider charges through the nearest enemy, or holds its course when there is none.
     */
    static Decision decide(Snapshot snapshot) {
        // Checked first, so a stuck horse reroutes even with enemies in reach.
        if (snapshot.blockedTicks() > 8) {
            return new Decision(Action.REROUTE, -1, null);
        }
        int inReach = snapshot.leftInReach() + snapshot.rightInReach();
        // The && groups first. For example, two in reach at speed 0.3 fall through to a slash,
        // while three at speed 0.2 stomp.
        if (snapshot.pressing() >= 3 || inReach >= 3 && snapshot.speed() < 0.25D) {
            return new Decision(Action.RE_STOMP, -1, null);
        }
        if (inReach > 0) {
            // Ties go left, and variant 0 pairs with SLASH_LEFT.
            boolean left = snapshot.leftInReach() >= snapshot.rightInReach();
            return new Decision(left ? Action.SLASH_LEFT : Action.SLASH_RIGHT, left ? 0 : 1, null);
        }
        if (!snapshot.hasEnemies()) {
            // The turn aims at a point 12 blocks towards the attacker. A variant of -1 marks a
            // decision without a strike.
            if (snapshot.attackDirection().m_82556_() >= 0.01D) {
                return new Decision(Action.REROUTE, -1,
                        snapshot.position().m_82549_(snapshot.attackDirection().m_82490_(12.0D)));
            }
            // With no attacker direction, this reroute carries no route point.
            return new Decision(snapshot.incomingProjectile() ? Action.REROUTE : Action.HOLD, -1, null);
        }
        // Aim 6 blocks past the nearest enemy so the horse runs through it instead of stopping.
        Vec3 toward = snapshot.nearest().m_20182_().m_82546_(snapshot.position()).m_82542_(1.0D, 0.0D, 1.0D);
        // An enemy on the horse's own spot gives no direction, so the aim is the enemy itself.
        Vec3 through = toward.m_82556_() > 0.01D
                ? snapshot.nearest().m_20182_().m_82549_(toward.m_82541_().m_82490_(6.0D))
                : snapshot.nearest().m_20182_();
        return new Decision(Action.CHARGE, -1, through);
    }

    /**
     * The ground ahead is safe when, at every block along the route, there is footing within three
     * blocks below and no lava at or under the hooves.
     */
    static boolean routeSafe(ServerLevel level, Horse horse, Vec3 forward, double distance) {
        Vec3 start = horse.m_20182_();
        Vec3 direction = forward.m_82542_(1.0D, 0.0D, 1.0D);
        // A heading with no horizontal part gives no route to check and passes.
        if (direction.m_82556_() < 1.0E-4D) return true;
        direction = direction.m_82541_();
        // Starts one block out and samples whole blocks. For example, a distance of 4.5 checks
        // steps 1 to 4.
        for (double step = 1.0D; step <= distance; step += 1.0D) {
            BlockPos feet = BlockPos.m_274446_(start.m_82549_(direction.m_82490_(step)));
            boolean footing = false;
            // Depth 0 is the hoof block: lava there fails the route, but that block is never
            // footing. Lava below the first footing is not seen.
            for (int down = 0; down <= 3; down++) {
                BlockState state = level.m_8055_(feet.m_6625_(down));
                if (state.m_60713_(Blocks.f_49991_)) return false;
                if (down > 0 && !state.m_60795_()) {
                    footing = true;
                    break;
                }
            }
            // Three empty blocks under any single step fail the whole route.
            if (!footing) return false;
        }
        return true;
    }
}
