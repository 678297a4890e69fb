// Stand-in for Minecraft's Projectile: just what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    public void m_5602_(@Nullable Entity owner) {
        if (owner != null) {
            this.ownerUUID = owner.m_20148_();
            this.cachedOwner = owner;
        }
    }

    @Nullable
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null) {
            this.cachedOwner = m_9236_().entityByUuidStandIn(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
        if (leftOwner) tag.m_128379_("LeftOwner", true);
        tag.m_128379_("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            this.ownerUUID = tag.m_128342_("Owner");
            this.cachedOwner = null;
        }
        this.leftOwner = tag.m_128471_("LeftOwner");
        this.hasBeenShot = tag.m_128471_("HasBeenShot");
    }

    @Override
    public void m_8119_() {
        this.hasBeenShot = true;
        if (!leftOwner) {
            Entity owner = m_19749_();
            // Checks only the owner's own box; the game's check treats any entity riding the same
            // root vehicle as the owner as still in the way, and the game also emits a shoot game
            // event on the first tick.
            this.leftOwner = owner == null || !owner.m_20191_().m_82400_(1.0D).m_82381_(m_20191_());
        }
        super.m_8119_();
    }

    /** Aims along the given direction at the given speed, with the game's gaussian spread. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0172275D * inaccuracy;
        Vec3 dir = new Vec3(x, y, z).m_82541_().m_82520_(f_19796_.m_188583_() * spread, f_19796_.m_188583_() * spread,
                f_19796_.m_188583_() * spread).m_82490_(velocity);
        m_20256_(dir);
        double horizontal = dir.m_165924_();
        m_146922_((float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * (180F / Math.PI)));
        m_146926_((float) (Mth.m_14136_(dir.f_82480_, horizontal) * (180F / Math.PI)));
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        float rad = (float) Math.PI / 180F;
        float x = -Mth.m_14031_(yRot * rad) * Mth.m_14089_(xRot * rad);
        float y = -Mth.m_14031_((xRot + roll) * rad);
        float z = Mth.m_14089_(yRot * rad) * Mth.m_14089_(xRot * rad);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(shooterMotion.f_82479_, shooter.m_20096_() ? 0.0D : shooterMotion.f_82480_, shooterMotion.f_82481_));
    }

    /** Forge's ProjectileImpactEvent first; a hit it does not skip reaches onHit. */
    protected void standInImpact(HitResult hit) {
        if (hit.m_6662_() != HitResult.Type.MISS && !ForgeEventFactory.onProjectileImpact(this, hit)) m_6532_(hit);
    }

    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }

    protected void m_5790_(EntityHitResult hit) {
    }

    /**
     * Empty here; the game's version hands the hit to the struck block's onProjectileHit.
     */
    protected void m_8060_(BlockHitResult hit) {
    }

    protected boolean m_5603_(Entity target) {
        if (!target.m_6084_() || !target.m_6087_() || target.m_5833_()) return false;
        Entity owner = m_19749_();
        return owner == null || leftOwner || !owner.m_20365_(target);
    }

    protected void m_37283_() {
        Vec3 motion = m_20184_();
        double horizontal = motion.m_165924_();
        m_146926_(m_37273_(f_19860_, (float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / Math.PI))));
        m_146922_(m_37273_(f_19859_, (float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / Math.PI))));
    }

    protected static float m_37273_(float old, float now) {
        while (now - old < -180.0F) old -= 360.0F;
        while (now - old >= 180.0F) old += 360.0F;
        return Mth.m_14179_(0.2F, old, now);
    }
}
