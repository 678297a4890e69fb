// Stand-in for Minecraft's AreaEffectCloud: just what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.level.Level;

/**
 * There is no tick override, so unlike the game this cloud never shrinks, expires or applies
 * effects.
 */
public class AreaEffectCloud extends Entity {
    @Nullable private LivingEntity owner;
    @Nullable private UUID ownerUUID;
    private float radius = 3.0F;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void m_19718_(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    @Nullable
    public LivingEntity m_19749_() {
        if (owner == null && ownerUUID != null && m_9236_().entityByUuidStandIn(ownerUUID) instanceof LivingEntity living) owner = living;
        return owner;
    }

    public float m_19743_() { return radius; }

    public void m_19712_(float radius) {
        // The radius is stored unclamped, while the game clamps it to 0–32 and keeps it in synced
        // data.
        this.radius = radius;
        m_6210_();
    }

    @Override
    public void m_6210_() {
        super.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return EntityDimensions.m_20395_(radius * 2.0F, 0.5F); }

    @Override protected void m_8097_() { }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.radius = tag.m_128457_("Radius");
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Radius", radius);
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
