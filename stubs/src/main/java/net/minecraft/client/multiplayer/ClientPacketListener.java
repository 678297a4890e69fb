// Stand-in for Minecraft's ClientPacketListener: just what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The client's connection: in single-player its player list is the server's; its advancements its own, as sent. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final ClientAdvancements advancements;
    private final Map<UUID, PlayerInfo> playerInfos = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.advancements = new ClientAdvancements(minecraft);
    }

    public ClientAdvancements m_105145_() {
        return advancements;
    }

    /** The tab-list entry of a player on the server, or null when none is online with that UUID. */
    public PlayerInfo m_104949_(UUID uuid) {
        // Unlike the game, which keeps a packet-filled list, this asks the integrated server; none
        // running gives null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(uuid);
        if (player == null) {
            playerInfos.remove(uuid);
            return null;
        }
        return playerInfos.computeIfAbsent(uuid, id -> new PlayerInfo(player.m_36316_()));
    }

    /** A title or subtitle is shown on the screen: printed as the player's chat and action bar are. */
    @Override
    public void titleStandIn(Component text, boolean subtitle) {
        String name = minecraft.f_91074_.m_36316_().getName();
        System.out.println("[" + name + (subtitle ? " subtitle" : " title") + "] " + text.getString());
    }
}
