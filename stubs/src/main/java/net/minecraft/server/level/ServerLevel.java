// Stand-in for Minecraft's ServerLevel: just what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }
    public MinecraftServer getServer() { return m_7654_(); }

    public ServerLevel m_6018_() { return this; }

    /** In the one-process stand-in every player sees every entity of its level: joining starts Forge's tracking events both ways. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) {
            return false;
        }
        for (ServerPlayer player : m_6907_()) {
            if (player != entity) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
        if (entity instanceof ServerPlayer joined) {
            for (Entity other : allEntitiesStandIn()) {
                if (other != joined) {
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(joined, other));
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeEntityStandIn(Entity entity) {
        if (!super.removeEntityStandIn(entity)) {
            return false;
        }
        for (ServerPlayer player : m_6907_()) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
        }
        return true;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : allEntitiesStandIn()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> players() { return m_6907_(); }

    @Nullable
    public Entity m_8791_(UUID uuid) { return entityByUuidStandIn(uuid); }

    @Nullable
    public Entity getEntity(UUID uuid) { return m_8791_(uuid); }

    public Iterable<Entity> m_8583_() { return allEntitiesStandIn(); }

    public ServerChunkCache m_7726_() { return chunkSource; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    public boolean m_8602_(int chunkX, int chunkZ, boolean add) { return chunkSource.setForced(chunkX, chunkZ, add); }

    /**
     * Sends nothing and returns 0; the game sends the particles to each player of the level in
     * range and returns how many it sent to.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * Always false here; the game sends to this one player when in range and returns whether it
     * did.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }
}
