// Stand-in for Minecraft's IntegratedServer: just what this mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server run inside the client for single-player. */
public class IntegratedServer extends MinecraftServer {
    protected IntegratedServer() {
    }
}
