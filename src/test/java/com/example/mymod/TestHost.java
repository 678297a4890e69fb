package com.example.mymod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The stand-in host as the start joins it: the mod loaded once, one server, one player with its client. Tests share
 * it, as a single-player world would.
 */
final class TestHost {
    private static MinecraftServer server;
    private static ServerPlayer player;

    private TestHost() {
    }

    /**
     * The first caller loads the mods, starts the server, joins one player and starts the client
     * for that player. Later callers get the same objects. The order is fixed: the player needs
     * the server, and the client needs the player.
     */
    static synchronized MinecraftServer server() {
        if (server == null) {
            ModLoader.loadMods(Dist.CLIENT);
            server = MinecraftServer.startStandIn();
            player = server.m_6846_().joinStandInPlayer("Player");
            Minecraft.startStandIn(player);
        }
        return server;
    }

    /** The player whose client runs in this process. */
    static ServerPlayer player() {
        // Called only for its side effect, so that player is set before it is read.
        server();
        return player;
    }

    /** Server and client ticks, in the start's order. */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickStandIn();
            Minecraft.getInstance().tickStandIn();
        }
    }

    /** Runs a typed command as the player and returns what the game says back to it. */
    static List<String> command(String line) {
        ServerPlayer p = player();
        // Counted before the command runs, so only messages this command produced are returned and
        // earlier ones stay out.
        int before = p.standInMessages.size();
        server().getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
        // One tick, so replies that arrive on the following tick are included.
        tick(1);
        List<String> said = new ArrayList<>();
        for (Component c : p.standInMessages.subList(before, p.standInMessages.size())) {
            said.add(c.getString());
        }
        return said;
    }
}
