// Stand-in for Minecraft's AbstractClientPlayer: just what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.server.ServerLifecycleHooks;

/** A player as the client sees it: its game mode is the one the server has for it, its skin the default for its UUID. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // The spawn angle is fixed at 0 here; the game passes the level's.
        super(level, level.m_220360_(), 0.0F, profile);
    }

    /** The server's player with this UUID, or null. */
    protected ServerPlayer serverPlayerStandIn() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(m_20148_());
    }

    private GameType gameType() {
        ServerPlayer player = serverPlayerStandIn();
        return player == null ? null : player.f_8941_.m_9290_();
    }

    @Override
    public boolean m_5833_() {
        return gameType() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return gameType() == GameType.CREATIVE;
    }

    public ResourceLocation m_108560_() {
        return DefaultPlayerSkin.m_118627_(m_20148_());
    }
}
