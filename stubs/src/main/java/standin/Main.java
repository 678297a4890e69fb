// The stand-in host's start: loads the mod, starts a server with one player and a client for it, and runs each line
// of standard input as that player's command, printing what the game says back.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        ModLoader.loadMods(Dist.CLIENT);
        MinecraftServer server = MinecraftServer.startStandIn();
        ServerPlayer player = server.m_6846_().joinStandInPlayer("Player");
        Minecraft.startStandIn(player);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.strip());
            server.tickStandIn();
            Minecraft.getInstance().tickStandIn();
        }
        server.stopStandIn();
    }
}
