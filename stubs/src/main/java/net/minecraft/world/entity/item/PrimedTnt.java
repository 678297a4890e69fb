// Stand-in for Minecraft's PrimedTnt: just what this mod calls.
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;
    /**
     * Never assigned in this stub, so m_19749_ gives null; Minecraft's TNT records who lit it.
     */
    @Nullable private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    @Nullable public LivingEntity m_19749_() { return owner; }
    public int m_32100_() { return fuse; }
    public void m_32085_(int fuse) { this.fuse = fuse; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        standInApplyMotion(0.04D, 0.98D);
        if (--this.fuse <= 0) {
            m_146870_();
            if (!m_9236_().m_5776_()) {
                m_9236_().m_254849_(this, m_20185_(), m_20227_(0.0625D), m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
            }
        }
    }

    @Override protected void m_8097_() { }
    /**
     * Fuse is an int here; Minecraft stores it as a short.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Fuse", fuse); }
    @Override protected void m_7378_(CompoundTag tag) { this.fuse = tag.m_128451_("Fuse"); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
