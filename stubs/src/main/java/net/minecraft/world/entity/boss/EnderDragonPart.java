// Stand-in for Minecraft's EnderDragonPart: just what this mod calls.
package net.minecraft.world.entity.boss;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** A hit box of the dragon: damage to it goes to the dragon. */
public class EnderDragonPart extends Entity {
    public final EnderDragon f_31010_;
    public final String f_31011_;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.m_6095_(), parent.m_9236_());
        this.f_31010_ = parent;
        this.f_31011_ = name;
        this.size = EntityDimensions.m_20395_(width, height);
        m_6210_();
    }

    @Override public boolean m_6087_() { return true; }
    /**
     * Damage goes straight to the dragon's own m_6469_ here; Minecraft routes it per part, cutting
     * body hits to a quarter plus at most one.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source) && f_31010_.m_6469_(source, amount); }
    @Override public boolean m_7306_(Entity other) { return this == other || f_31010_ == other; }
    @Override public boolean m_142391_() { return false; }
    @Override public EntityDimensions m_6972_(Pose pose) { return size == null ? super.m_6972_(pose) : size; }
    @Override protected void m_8097_() { }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() { throw new UnsupportedOperationException(); }
}
