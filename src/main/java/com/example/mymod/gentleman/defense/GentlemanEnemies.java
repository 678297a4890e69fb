package com.example.mymod.gentleman.defense;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Builds besiegers from vanilla undead with an iron-sword template; armour rolls
 *  and stats scale with the wave segment. */
public final class GentlemanEnemies {

    /** The iron sword's own damage bonus, subtracted from each segment's damage
     *  (floored at zero) so the sword brings the total to the segment value. */
    private static final double SWORD_BONUS = 5.0;

    private GentlemanEnemies() {}

    /** Creates a besieger of {@code kind} at {@code at}, facing {@code centre},
     *  enlisted with the attempt's enemies, armour rolled by {@code rolls} and stats
     *  taken from {@code segment}. Null if it cannot be created. */
    public static Mob create(ServerLevel level, UUID attempt, UUID knight,
            GentlemanWaves.Kind kind, GentlemanWaves.Segment segment,
            GentlemanWaves rolls, Vec3 at, Vec3 centre) {
        EntityType<? extends Mob> type = switch (kind) {
            case SKELETON -> EntityType.f_20524_;
            case ZOMBIE -> EntityType.f_20501_;
            case HUSK -> EntityType.f_20458_;
            // Wither skeletons and the banner army share one entity type; the banner army differs
            // only in always wearing full armour.
            case WITHER_SKELETON, BANNER_ARMY -> EntityType.f_20497_;
        };
        Mob mob = type.m_20615_(level);
        // Creation can fail for the type, so callers must handle a null besieger.
        if (mob == null) return null;

        // Yaw from the offset towards the centre, in the entity convention where zero faces +Z: a
        // mob due north of the centre (z smaller) gets yaw 0, facing south towards it.
        float yaw = (float) Math.toDegrees(Math.atan2(at.f_82479_ - centre.f_82479_,
                centre.f_82481_ - at.f_82481_));
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        // Head rotation is set too, so the mob does not spawn looking off to one side.
        mob.m_5616_(yaw);

        // Enlisting comes before the target goal is installed, since the goal's hostility check
        // reads the mob's side.
        GentlemanManager.enlist(mob, attempt, "enemies");

        // Armour: the banner army always wears the full set; others roll each piece.
        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        boolean army = kind == GentlemanWaves.Kind.BANNER_ARMY;
        // Each piece is rolled separately, so at chance 0.30 a full set comes up about once in 123
        // besiegers.
        if (army || rolls.rollArmor(segment)) mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        if (army || rolls.rollArmor(segment)) mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        if (army || rolls.rollArmor(segment)) mob.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        if (army || rolls.rollArmor(segment)) mob.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));

        // Stats by segment.
        base(mob, Attributes.f_22276_, segment.health());
        // Base damage plus the sword gives the segment value: a segment damage of 7 sets base 2.0,
        // and a damage below 5 clamps to 0 rather than going negative.
        base(mob, Attributes.f_22281_, Math.max(0, segment.damage() - SWORD_BONUS));
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        // Speed scales the type's default rather than replacing it, so skeletons and zombies keep
        // their relative pace; the 1.30 segment makes a 0.25 base 0.325.
        if (speed != null) speed.m_22100_(speed.m_22115_() * segment.speed());
        // Long follow range, no knockback resistance.
        base(mob, Attributes.f_22277_, 72.0);
        base(mob, Attributes.f_22287_, 0.0);

        // Health is topped up after the max-health change; otherwise the mob would spawn with its
        // old current health.
        mob.m_21153_(mob.m_21233_());
        besiege(mob, knight);
        return mob;
    }

    /** Replaces every target goal of {@code mob} with the siege targeting goal. */
    public static void besiege(Mob mob, UUID knight) {
        // Every existing target goal is removed first, so vanilla targeting cannot pull besiegers
        // towards players outside the siege rules.
        mob.f_21346_.m_262460_(goal -> true);
        mob.f_21346_.m_25352_(1, new SiegeTargetGoal(mob, knight));
    }

    private static void base(Mob mob, Attribute attr, double value) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst != null) inst.m_22100_(value);
    }

    /** Targets only hostiles: a recent attacker, the nearest player close by, or
     *  else the knight. */
    static final class SiegeTargetGoal extends Goal {
        private final Mob mob;
        private final UUID knight;
        private int cooldown;

        SiegeTargetGoal(Mob mob, UUID knight) {
            this.mob = mob;
            this.knight = knight;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override public boolean m_8036_() { return true; }

        @Override public boolean m_8045_() { return true; }

        // Ticked every game tick so the cooldown counts real ticks.
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            // A valid target is kept until the cooldown runs out; an invalid one is replaced at
            // once, whatever the cooldown.
            if (--cooldown > 0 && valid(mob.m_5448_())) return; // retarget every 10 ticks
            cooldown = 10;
            mob.m_6710_(choose());
        }

        private LivingEntity choose() {
            // Fight back against an attacker within 16 blocks that hit it in the
            // last 100 ticks.
            LivingEntity revenge = mob.m_21188_();
            // Squared distance: 256 is 16 blocks.
            if (valid(revenge) && mob.m_20280_(revenge) < 256.0
                    && mob.f_19797_ - mob.m_21213_() < 100) return revenge;
            // Otherwise the nearest valid player within six blocks.
            double range = GentlemanRules.INTERCEPT_RANGE;
            Player nearest = null;
            // Compared squared, so the six-block range is 36.
            double best = range * range;
            for (Player player : mob.m_9236_().m_6907_()) {
                double d = mob.m_20280_(player);
                if (d < best && valid(player)) {
                    best = d;
                    nearest = player;
                }
            }
            if (nearest != null) return nearest;
            // Otherwise the castle's knight.
            if (mob.m_9236_() instanceof ServerLevel level
                    && level.m_8791_(knight) instanceof LivingEntity living && valid(living)) return living;
            return null;
        }

        private boolean valid(@org.jetbrains.annotations.Nullable LivingEntity target) {
            // Spectators, creative players and anything not hostile to the mob's faction are never
            // targets, which also rules out allies of the siege.
            return target != null && target.m_6084_() && !target.m_5833_()
                    && !(target instanceof Player player && player.m_7500_())
                    && DungeonAffiliations.relation(mob, target) == DungeonFaction.Relation.HOSTILE;
        }
    }
}
