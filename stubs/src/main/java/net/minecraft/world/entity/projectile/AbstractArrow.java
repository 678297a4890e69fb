// Stand-in for Minecraft's AbstractArrow: just what this mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Flies with gravity 0.05 and drag 0.99, hits the nearest entity on its path (else sticks in the block). */
public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup m_36808_(int ordinal) { return ordinal < 0 || ordinal > 2 ? DISALLOWED : values()[ordinal]; }
    }

    protected boolean f_36703_;
    protected int f_36704_;
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public int f_36706_;
    private int life;
    private double baseDamage = 2.0D;
    private int knockback;
    private boolean crit;
    private boolean noPhysicsFlag;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) this.f_36705_ = Pickup.ALLOWED;
    }

    /**
     * Registers no synched data, so crit and noPhysics flags never reach clients; the game's
     * AbstractArrow defines synched flags and a pierce level here.
     */
    @Override
    protected void m_8097_() {
    }

    protected abstract ItemStack m_7941_();

    public void m_36781_(double damage) { this.baseDamage = damage; }
    public double m_36789_() { return baseDamage; }
    public void m_36735_(int knockback) { this.knockback = knockback; }
    public int m_36796_() { return knockback; }
    public void m_36762_(boolean crit) { this.crit = crit; }
    public boolean m_36792_() { return crit; }

    public void m_36790_(boolean noPhysics) {
        this.f_19794_ = noPhysics;
        this.noPhysicsFlag = noPhysics;
    }

    public boolean m_36797_() { return noPhysicsFlag; }

    @Override
    public void m_5602_(@Nullable Entity owner) {
        super.m_5602_(owner);
        if (owner instanceof Player player) this.f_36705_ = player.m_150110_().f_35937_ ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        boolean noPhysics = m_36797_();
        if (f_36706_ > 0) --this.f_36706_;
        // A stuck arrow stays stuck even if its block is removed, unlike the game's arrow, which
        // starts falling again.
        if (f_36703_ && !noPhysics) {
            if (!m_9236_().m_5776_() && ++this.life >= 1200) m_146870_();
            ++this.f_36704_;
            return;
        }
        this.f_36704_ = 0;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        HitResult hit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        if (!m_213877_()) {
            EntityHitResult entityHit = m_6351_(from, to);
            if (entityHit != null) hit = entityHit;
            if (hit instanceof EntityHitResult eh && eh.m_82443_() instanceof Player target && m_19749_() instanceof Player owner
                    && !owner.m_7099_(target)) {
                hit = null;
            }
            if (hit != null && !noPhysics) {
                standInImpact(hit);
                this.f_19812_ = true;
            }
        }
        if (m_213877_() || f_36703_) return;
        Vec3 motion = m_20184_();
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_37283_();
        // Drag stays 0.99 even in water; the game's arrow slows to 0.6 there.
        Vec3 next = motion.m_82490_(0.99D);
        if (!m_20068_() && !noPhysics) next = next.m_82520_(0.0D, -0.05D, 0.0D);
        m_20256_(next);
    }

    @Override
    public void m_6478_(MoverType type, Vec3 motion) {
        super.m_6478_(type, motion);
    }

    @Nullable
    protected EntityHitResult m_6351_(Vec3 from, Vec3 to) {
        return ProjectileUtil.m_37304_(m_9236_(), this, from, to, m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), this::m_5603_);
    }

    @Override
    protected boolean m_5603_(Entity target) { return super.m_5603_(target); }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        float speed = (float) m_20184_().m_82553_();
        int damage = Mth.m_14165_(Mth.m_14008_((double) speed * baseDamage, 0.0D, 2.147483647E9D));
        if (crit) damage = (int) Math.min((long) f_19796_.m_188503_(damage / 2 + 2) + damage, 2147483647L);
        Entity owner = m_19749_();
        DamageSource source = m_269291_().m_269418_(this, owner == null ? this : owner);
        if (owner instanceof LivingEntity living) living.m_21335_(target);
        if (target.m_6469_(source, (float) damage)) {
            if (target instanceof LivingEntity living) {
                if (knockback > 0) {
                    // Knockback resistance is ignored here; the game's arrow scales this push down
                    // by the target's knockback resistance.
                    Vec3 push = m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(knockback * 0.6D);
                    if (push.m_82556_() > 0.0D) living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                }
                m_7761_(living);
            }
            m_146870_();
        } else {
            // Only bounces back; the game's arrow also discards itself on the server once nearly
            // still, first dropping its item if pickup is ALLOWED.
            m_20256_(m_20184_().m_82490_(-0.1D));
            m_146922_(m_146908_() + 180.0F);
            this.f_19859_ += 180.0F;
        }
    }

    protected void m_7761_(LivingEntity target) {
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        Vec3 offset = hit.m_82450_().m_82546_(m_20182_());
        m_20256_(offset);
        Vec3 back = offset.m_82541_().m_82490_(0.05D);
        m_6034_(m_20185_() - back.f_82479_, m_20186_() - back.f_82480_, m_20189_() - back.f_82481_);
        this.f_36703_ = true;
        this.f_36706_ = 7;
        m_36762_(false);
    }

    @Override
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || !f_36703_ && !m_36797_() || f_36706_ > 0) return;
        boolean picked = f_36705_ == Pickup.ALLOWED && player.m_150109_().m_36054_(m_7941_())
                || f_36705_ == Pickup.CREATIVE_ONLY && player.m_150110_().f_35937_;
        // Discards without calling player.take, which the game's arrow calls for the pickup
        // animation.
        if (picked) m_146870_();
    }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Does not save the despawn counter, so it restarts after a reload; the game's arrow saves
        // "life" and more.
        super.m_7380_(tag);
        tag.m_128379_("inGround", f_36703_);
        tag.m_128405_("pickup", f_36705_.ordinal());
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("crit", crit);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_36703_ = tag.m_128471_("inGround");
        this.f_36705_ = Pickup.m_36808_(tag.m_128451_("pickup"));
        if (tag.m_128441_("damage")) this.baseDamage = tag.m_128459_("damage");
        this.crit = tag.m_128471_("crit");
    }
}
