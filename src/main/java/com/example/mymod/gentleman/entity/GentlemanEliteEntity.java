/*
 * Runs an elite wither-skeleton fighter that picks between three skills: a meteor fall, a forward
 * spear thrust and a leap. dress must run first, because it stores the knight partner's UUID and
 * sets the first cooldown deadlines, and no skill starts unless an attempt UUID is present in
 * persistent data. The thrust is a local state machine driven by thrustAge through windup, dash
 * and recovery. The meteor and leap are handed to DungeonMeteorFallAbility and
 * BlazingSunLeapHandler. busy() combines all three so that no new skill or melee hit starts while
 * one is running.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanMeteorContext;
import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.kingarmor.boss.DungeonMeteorFallAbility;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GentlemanEliteEntity extends WitherSkeleton {
    public static final String KNIGHT_KEY = "fantasyweapons:gentleman_knight";

    /**
     * Phase lengths are counted in thrustAge steps: windup covers ages 0 to 15, dash 16 to 22 and
     * recovery 23 onward, for 16+7+12=35 steps in all.
     */
    private static final int THRUST_WINDUP = 16;
    /** The Gentleman tracks its target until this age, then commits to the line. */
    private static final int THRUST_LOCK = 10;

    private static final int THRUST_DASH = 7;
    private static final int THRUST_RECOVER = 12;

    /**
     * Absolute level game times before which each skill may not start; they are set in dress and
     * pushed forward whenever a skill succeeds.
     */
    private long nextMeteor;
    private long nextThrust;
    private long nextLeap;
    /**
     * A value of -1 means no thrust is running; any value from 0 up selects a phase in tickThrust.
     */
    private int thrustAge = -1;
    /**
     * Set by forceMeteor, it skips the random roll once and is cleared at the next meteor check
     * even if the cast then fails.
     */
    private boolean meteorForced;
    private Vec3 thrustDirection;
    /**
     * Holds the UUIDs already struck in the current dash so each victim is hit at most once per
     * thrust; startThrust clears it.
     */
    private final Set<UUID> thrustHits = new HashSet<>();

    public GentlemanEliteEntity(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    /**
     * Starts from the AbstractSkeleton defaults and overrides attributes with GentlemanRules
     * values and three fixed numbers.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return AbstractSkeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.ELITE_HEALTH)
                .m_22268_(Attributes.f_22284_, GentlemanRules.ELITE_ARMOR)
                .m_22268_(Attributes.f_22285_, GentlemanRules.ELITE_TOUGHNESS)
                .m_22268_(Attributes.f_22281_, GentlemanRules.ELITE_DAMAGE)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22278_, 0.5D)
                .m_22268_(Attributes.f_22277_, 72.0D);
    }

    /** Equip the cosmetic Blazing Sun and bind the knight partner. */
    public void dress(UUID knight, long now) {
        // Persists the partner UUID under KNIGHT_KEY so that knight() can resolve it on later
        // steps.
        this.getPersistentData().m_128362_(KNIGHT_KEY, knight);
        this.m_8061_(EquipmentSlot.HEAD, cosmetic(new ItemStack(Items.f_42728_)));
        this.m_8061_(EquipmentSlot.CHEST, cosmetic(new ItemStack(Items.f_42481_)));
        this.m_8061_(EquipmentSlot.LEGS, cosmetic(new ItemStack(Items.f_42482_)));
        this.m_8061_(EquipmentSlot.FEET, cosmetic(new ItemStack(Items.f_42483_)));
        this.m_8061_(EquipmentSlot.MAINHAND, cosmetic(new ItemStack(MyMod.BLAZING_SUN.get())));
        this.m_8061_(EquipmentSlot.OFFHAND, cosmetic(new ItemStack(Items.f_42740_)));
        // Meteor waits ELITE_FIRST_METEOR, while thrust and leap wait a fixed 60 and 100 ticks
        // after dressing.
        this.nextMeteor = now + GentlemanRules.ELITE_FIRST_METEOR;
        this.nextThrust = now + 60L;
        this.nextLeap = now + 100L;
    }

    /**
     * Mutates the given stack in place, replacing its AttributeModifiers tag with an empty list
     * and marking it Unbreakable, then returns the same stack.
     */
    private static ItemStack cosmetic(ItemStack stack) {
        stack.m_41784_().m_128365_("AttributeModifiers", new ListTag());
        stack.m_41784_().m_128379_("Unbreakable", true);
        return stack;
    }

    public boolean busy() {
        return thrustAge >= 0
                || DungeonMeteorFallAbility.isActive(this)
                || BlazingSunLeapHandler.isActive(this);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel sl)) return;

        // A running thrust takes the whole step and bypasses the ten-tick cadence below, so it
        // advances on every step.
        if (thrustAge >= 0) {
            tickThrust(sl);
            return;
        }
        // Skill selection only happens on every tenth value of f_19797_, and never while another
        // skill is active.
        if (busy() || f_19797_ % 10 != 0) return;
        long now = sl.m_46467_();
        UUID attempt = attempt();
        if (attempt == null) return;

        LivingEntity knight = knight(sl);
        LivingEntity target = m_5448_();

        // The meteor is tried first; if it does not start, the same step falls through to the
        // thrust and then the leap.
        if (now >= nextMeteor && (meteorForced || m_217043_().m_188501_() < GentlemanRules.ELITE_METEOR_CHANCE)) {
            meteorForced = false;
            // The knight is preferred over the target. For example, with the knight beyond
            // ELITE_METEOR_RANGE and the target inside it, the target is chosen; with neither in
            // range, no meteor is cast.
            LivingEntity desired = knight != null && m_20270_(knight) <= GentlemanRules.ELITE_METEOR_RANGE ? knight
                    : target != null && m_20270_(target) <= GentlemanRules.ELITE_METEOR_RANGE ? target : null;
            if (desired != null && DungeonMeteorFallAbility.startInContext(
                    new GentlemanMeteorContext(attempt, sl), this, desired)) {
                nextMeteor = now + GentlemanRules.ELITE_METEOR_COOLDOWN;
                return;
            }
        }

        if (target instanceof Player p && now >= nextThrust && hostile(p)) {
            double d = m_20270_(p);
            // The thrust needs a distance from 3.5 to 10 and the m_142582_ check on the player to
            // pass.
            if (d >= 3.5 && d <= 10.0 && m_142582_(p)) {
                startThrust(sl, p);
                nextThrust = now + GentlemanRules.ELITE_THRUST_COOLDOWN;
                return;
            }
        }
        if (target instanceof Player p && now >= nextLeap && hostile(p)) {
            double d = m_20270_(p);
            // The leap needs a distance from 7 to 18, and the handler receives canHarm as its
            // victim filter and clampToField to bound its landing point.
            if (d >= 7.0 && d <= 18.0 && BlazingSunLeapHandler.tryStartDungeon(this, p, attempt,
                    (self, t) -> canHarm(t), this::clampToField)) {
                nextLeap = now + GentlemanRules.ELITE_LEAP_COOLDOWN;
                // After a leap, the meteor is held back by at least ELITE_SKILL_GAP so the two do
                // not follow each other at once.
                nextMeteor = Math.max(nextMeteor, now + GentlemanRules.ELITE_SKILL_GAP);
            }
        }
    }

    /** Lock a line, then dash as an unmistakable forward spear. */
    private void startThrust(ServerLevel sl, LivingEntity target) {
        thrustAge = 0;
        thrustHits.clear();
        // An initial horizontal heading is taken here; tickThrust keeps re-aiming it until
        // THRUST_LOCK.
        thrustDirection = horizontal(target.m_20182_().m_82546_(m_20182_()));
        m_21573_().m_26573_();
        sl.m_5594_(null, m_20183_(), SoundEvents.f_12516_, SoundSource.HOSTILE, 1.6F, 0.6F);
    }

    private void tickThrust(ServerLevel sl) {
        // The post-increment means age is the pre-step value, so the first call sees 0.
        int age = thrustAge++;
        m_21573_().m_26573_();
        LivingEntity target = m_5448_();
        // For ages 0 to 9 the heading follows the target, and from age 10 it is frozen.
        if (age < THRUST_LOCK && target != null) {
            thrustDirection = horizontal(target.m_20182_().m_82546_(m_20182_()));
        }
        face(thrustDirection);

        if (age < THRUST_WINDUP) {
            // Draw the spear back: stay planted, gather a line of flame, then expose the exact path.
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
            // On even ages, 8 particles are placed evenly along the reach, and the particle type
            // switches once the line is locked so the committed path looks different.
            if (age % 2 == 0) {
                double reach = GentlemanRules.ELITE_THRUST_REACH;
                for (int i = 1; i <= 8; i++) {
                    Vec3 p = m_20182_().m_82549_(thrustDirection.m_82490_(reach * i / 8.0D));
                    sl.m_8767_(age >= THRUST_LOCK ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                            p.f_82479_, p.f_82480_ + 0.15D, p.f_82481_, 1, 0.05D, 0.0D, 0.05D, 0.0D);
                }
            }
            // This sound plays once, at age 15, the last windup step.
            if (age == THRUST_WINDUP - 1) {
                sl.m_5594_(null, m_20183_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 1.8F, 0.7F);
            }
            return;
        }

        if (age < THRUST_WINDUP + THRUST_DASH) {
            // Each dash step covers reach/7, so the full dash travels ELITE_THRUST_REACH over 7
            // steps if it is not blocked.
            Vec3 step = thrustDirection.m_82490_(GentlemanRules.ELITE_THRUST_REACH / THRUST_DASH);
            Vec3 before = m_20182_();
            m_6478_(MoverType.SELF, step);
            this.f_19864_ = true;
            m_6674_(InteractionHand.MAIN_HAND);
            // The current box is inflated by 0.9 horizontally and 0.3 vertically, then stretched
            // back to the position before the move, so the swept lane is tested rather than only
            // the end point.
            AABB lane = m_20191_().m_82377_(0.9, 0.3, 0.9).m_82369_(before.m_82546_(m_20182_()));
            for (LivingEntity victim : sl.m_6443_(LivingEntity.class, lane,
                    e -> !(e instanceof GentlemanKnightEntity) && canHarm(e)
                            && !thrustHits.contains(e.m_20148_()))) {
                thrustHits.add(victim.m_20148_());
                victim.f_19802_ = 0;
                victim.m_6469_(m_269291_().m_269333_(this), 10.0F);
                // The heading is rotated 90 degrees in the horizontal plane and flipped toward the
                // victim's side. For example, heading (0,0,1) gives side (-1,0,0); a victim with a
                // greater x makes the dot product negative, so side becomes (1,0,0), and the push
                // is 1.1 sideways plus 0.3 forward with 0.35 upward.
                Vec3 side = new Vec3(-thrustDirection.f_82481_, 0.0D, thrustDirection.f_82479_);
                if (side.m_82526_(victim.m_20182_().m_82546_(m_20182_())) < 0.0D) side = side.m_82490_(-1.0D);
                victim.m_5997_(side.f_82479_ * 1.1D + thrustDirection.f_82479_ * 0.3D, 0.35D,
                        side.f_82481_ * 1.1D + thrustDirection.f_82481_ * 0.3D);
                victim.f_19864_ = true;
            }
            sl.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 6, 0.3D, 0.4D, 0.3D, 0.02D);
            // Blocked mid-dash: skip straight to recovery.
            if (m_20182_().m_82557_(before.m_82549_(step)) > 0.25D) thrustAge = THRUST_WINDUP + THRUST_DASH;
            return;
        }

        m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        // Recovery zeroes horizontal speed each step; the step that sees age 35 resets to -1, so
        // recovery spans ages 23 to 35.
        if (age >= THRUST_WINDUP + THRUST_DASH + THRUST_RECOVER) thrustAge = -1;
    }

    public void forceMeteor() { meteorForced = true; }

    @Override
    public void m_6667_(DamageSource source) {
        // GentlemanManager is told of the death before the inherited handling runs, and only on
        // the server side.
        if (!m_9236_().f_46443_ && !m_213877_() && !f_20890_) GentlemanManager.eliteFell(this);
        super.m_6667_(source);
    }

    /**
     * Clears only the thrust; the external meteor and leap abilities are left running.
     */
    public void interrupt() {
        thrustAge = -1;
    }

    private boolean canHarm(LivingEntity victim) {
        // A victim must pass the m_6084_ check, fail the m_5833_ check, not be a player passing
        // m_7500_, and be HOSTILE by dungeon affiliation.
        return victim.m_6084_() && !victim.m_5833_()
                && (!(victim instanceof Player p) || !p.m_7500_())
                && hostile(victim);
    }

    private boolean hostile(Entity other) {
        return DungeonAffiliations.relation(this, other) == DungeonFaction.Relation.HOSTILE;
    }

    private Vec3 clampToField(Vec3 desired) {
        UUID attempt = attempt();
        // Without an attempt UUID, the desired point is returned unchanged.
        return attempt == null
                ? desired
                : GentlemanMeteorContext.clampToField(m_9236_(), attempt, desired);
    }

    private UUID attempt() {
        return getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }

    private LivingEntity knight(ServerLevel sl) {
        if (!getPersistentData().m_128403_(KNIGHT_KEY)) return null;
        // Returns null when the key is missing or the UUID resolves to nothing, to a non-living
        // entity or to one failing m_6084_.
        return sl.m_8791_(getPersistentData().m_128342_(KNIGHT_KEY)) instanceof LivingEntity knight
                && knight.m_6084_() ? knight : null;
    }

    private void face(Vec3 direction) {
        // atan2 in degrees minus 90. For example, heading (0,0,1) gives 90-90, a yaw of 0.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        m_146922_(yaw);
        m_5616_(yaw);
        m_5618_(yaw);
    }

    private static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0.0D, v.f_82481_);
        // A near-zero horizontal vector falls back to +Z so that normalizing never divides by
        // zero.
        return h.m_82556_() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : h.m_82541_();
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Melee is refused while any skill is active.
        return !busy() && super.m_7327_(target);
    }

    /**
     * Always returns false for this entity.
     */
    protected boolean m_8028_() {
        return false;
    }

    /**
     * Always returns false whatever the distance.
     */
    public boolean m_6785_(double distanceSquared) {
        return false;
    }
}
