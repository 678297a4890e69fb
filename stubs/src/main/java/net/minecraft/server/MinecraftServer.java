// Stand-in for Minecraft's MinecraftServer: just what this mod calls, plus the stand-in's start, tick and stop.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Thread serverThread = Thread.currentThread();
    private final GameRules gameRules = new GameRules();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private PlayerList playerList;
    private Commands commands;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;

    protected MinecraftServer() {
        super("Server");
    }

    /** Starts the stand-in's server: the overworld and the levels the mod's data declares, the player list and the commands. */
    public static MinecraftServer startStandIn() {
        Bootstrap.m_135870_();
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        server.levels.put(Level.f_46428_, new ServerLevel(server, Level.f_46428_));
        ResourceManager.classpath("data").m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).keySet().forEach(file -> {
            String path = file.m_135815_();
            ResourceLocation name = new ResourceLocation(file.m_135827_(), path.substring("dimension/".length(), path.length() - ".json".length()));
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, name);
            server.levels.computeIfAbsent(key, k -> new ServerLevel(server, k));
        });
        server.playerList = new PlayerList(server);
        server.commands = new Commands();
        for (ServerLevel level : server.levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        MinecraftForge.EVENT_BUS.post(new WandererTradesEvent(new java.util.ArrayList<>(), new java.util.ArrayList<>()));
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        return server;
    }

    /** One server tick: queued tasks, ServerTickEvent START, every level (LevelTickEvent START, entities, END), ServerTickEvent END. */
    public void tickStandIn() {
        m_18699_();
        tickCount++;
        // The has-time check always answers true here; in the game it depends on the time left in
        // the tick.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
            level.tickStandIn();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    public void stopStandIn() {
        ServerLifecycleHooks.handleServerStopping(this);
        for (ServerPlayer player : java.util.List.copyOf(playerList.m_11314_())) {
            playerList.m_11286_(player);
        }
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }

    @Override
    protected Thread m_6304_() { return serverThread; }

    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }
    public Commands m_129892_() { return commands; }
    public Commands getCommands() { return m_129892_(); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return m_129880_(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public ServerScoreboard m_129896_() { return scoreboard; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public GameRules m_129900_() { return gameRules; }
    public int m_129921_() { return tickCount; }
    /** Whether this world is hardcore (a world setting; false unless a test or start sets it). */
    public boolean standInHardcore;
    public boolean m_7035_() { return standInHardcore; }
    public boolean m_129799_() { return true; }

    /**
     * Just stores the value and ignores the forced flag; the game ignores a change to a locked
     * difficulty unless forced, keeps a hardcore world at hard and tells the players.
     */
    public void m_129827_(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public Difficulty difficultyStandIn() { return difficulty; }
}
