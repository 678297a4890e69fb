// Stand-in for Minecraft's ServerPlayer: just what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public final ServerPlayerGameMode f_8941_;
    private final PlayerAdvancements advancements;
    @Nullable
    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        this.camera = this;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }

    public PlayerAdvancements m_8960_() { return advancements; }

    public boolean m_143403_(GameType gameType) {
        // No Forge game-mode change event is posted here, unlike Forge's game.
        if (!f_8941_.m_143473_(gameType)) {
            return false;
        }
        if (gameType == GameType.SPECTATOR) {
            m_8127_();
        } else {
            m_9213_(this);
        }
        return true;
    }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public void m_9213_(@Nullable Entity entity) { this.camera = entity == null ? this : entity; }

    public void m_240418_(Component message, boolean overlay) {
        if (overlay) {
            m_5661_(message, true);
        } else {
            m_213846_(message);
        }
    }

    /**
     * Sends nothing here, unlike the game, which sends the player's abilities to its client.
     */
    @Override
    public void m_6885_() { }

    /** Closes the open menu and, as the game's close packet does, the client's container screen of this player. */
    @Override
    public void m_6915_() {
        super.m_6915_();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(m_20148_())
                && mc.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
            mc.f_91074_.f_36096_ = mc.f_91074_.f_36095_;
            mc.m_91152_(null);
        }
    }

    /** The client moves its player by the motion the server sends and reports the position back: here the server player moves as that client would. */
    @Override
    protected boolean m_21515_() { return !m_20159_(); }

    // command feedback: the single-player owner gets every answer and runs at permission level 4
    @Override
    public boolean m_6999_() { return true; }

    @Override
    public boolean m_7028_() { return true; }

    @Override
    public boolean m_6102_() { return true; }

    @Override
    protected int m_8088_() { return 4; }

    /** Moves the player into another level (same object, as the game does for players), posting Forge's events. */
    @Override
    @Nullable
    public Entity m_5489_(ServerLevel destination) {
        ServerLevel from = m_284548_();
        if (destination == from || MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()))) {
            return null;
        }
        from.removeEntityStandIn(this);
        m_284127_(destination);
        destination.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), destination.m_46472_()));
        return this;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            if (m_5489_(level) == null) {
                return;
            }
        }
        f_8906_.m_9774_(x, y, z, yRot, xRot);
    }

    /** Copies what a respawned or returning player keeps from the old one, then posts Forge's Clone event. */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        boolean keepInventory = keepEverything || m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_) || old.m_5833_();
        if (keepInventory) {
            m_150109_().m_36006_(old.m_150109_());
        }
        if (keepEverything) {
            m_21153_(old.m_21223_());
        }
        net.minecraft.nbt.CompoundTag persisted = old.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128456_()) {
            getPersistentData().m_128365_("PlayerPersisted", persisted.m_6426_());
        }
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }
}
