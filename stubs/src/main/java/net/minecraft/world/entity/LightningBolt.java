// Stand-in for Minecraft's LightningBolt: just what this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Strikes once on its first tick: entities within 3 blocks take lightning damage and catch fire (unless visual only). */
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    @Nullable private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public void m_20879_(@Nullable ServerPlayer cause) { this.cause = cause; }
    @Nullable public ServerPlayer m_147158_() { return cause; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This stub hits only on the first tick, posts no Forge struck-by-lightning event and
        // lights no fire blocks; Minecraft's bolt hits on each tick its flash lasts and starts
        // fires.
        if (life == 2 && !visualOnly && m_9236_() instanceof ServerLevel level) {
            for (Entity e : level.m_6249_(this, m_20191_().m_82377_(3.0D, 6.0D, 3.0D), Entity::m_6084_)) {
                e.m_8038_(level, this);
            }
        }
        if (--this.life < 0) m_146870_();
    }

    @Override protected void m_8097_() { }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }
}
