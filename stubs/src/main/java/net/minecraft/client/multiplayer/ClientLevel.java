// Stand-in for Minecraft's ClientLevel: just what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * The client's view of one dimension in single-player: its blocks, time and entities are the server level's (the
 * server player standing in for the local player is replaced by it), plus the players and the client-only entities
 * added here.
 */
public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    private final ClientLevelData levelData;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<Integer, Entity> clientEntities = new LinkedHashMap<>();

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
        this.levelData = new ClientLevelData(serverLevel);
    }

    /** Adds a client player (the local one, or another shown here). */
    public void addPlayerStandIn(AbstractClientPlayer player) {
        players.add(player);
    }

    @Override
    public Level worldStandIn() {
        return serverLevel;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return players;
    }

    @Override
    public ClientLevelData m_6106_() {
        return levelData;
    }

    @Override
    public long m_46467_() {
        return serverLevel.m_46467_();
    }

    @Override
    public long m_46468_() {
        return serverLevel.m_46468_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return serverLevel.m_8055_(pos);
    }

    @Override
    public LevelChunk m_6325_(int x, int z) {
        return serverLevel.m_6325_(x, z);
    }

    private Entity clientPlayer(UUID uuid) {
        for (AbstractClientPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Entity m_6815_(int id) {
        for (AbstractClientPlayer player : players) {
            if (player.m_19879_() == id && !player.m_213877_()) {
                return player;
            }
        }
        Entity own = clientEntities.get(id);
        if (own != null && !own.m_213877_()) {
            return own;
        }
        Entity entity = serverLevel.m_6815_(id);
        // A server player found by id gives the client player with its UUID, or null when none was
        // added, so this level never returns a ServerPlayer.
        return entity instanceof ServerPlayer player ? clientPlayer(player.m_20148_()) : entity;
    }

    @Override
    public Entity entityByUuidStandIn(UUID uuid) {
        Entity player = clientPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (Entity entity : clientEntities.values()) {
            if (entity.m_20148_().equals(uuid) && !entity.m_213877_()) {
                return entity;
            }
        }
        Entity entity = serverLevel.entityByUuidStandIn(uuid);
        return entity instanceof ServerPlayer ? null : entity;
    }

    @Override
    public Iterable<Entity> allEntitiesStandIn() {
        List<Entity> live = new ArrayList<>();
        for (AbstractClientPlayer player : players) {
            if (!player.m_213877_()) {
                live.add(player);
            }
        }
        for (Entity entity : clientEntities.values()) {
            if (!entity.m_213877_()) {
                live.add(entity);
            }
        }
        for (Entity entity : serverLevel.allEntitiesStandIn()) {
            if (!(entity instanceof ServerPlayer)) {
                live.add(entity);
            }
        }
        return live;
    }

    public Iterable<Entity> m_104735_() {
        return allEntitiesStandIn();
    }

    /** An entity spawned on the client lives only here, beside the server's. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        clientEntities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Adds an entity that exists only on the client, under the given id. */
    public void m_104627_(int id, Entity entity) {
        Entity old = clientEntities.put(id, entity);
        if (old != null && old != entity) {
            old.m_146870_();
        }
        entity.m_20234_(id);
    }

    /** One client tick of the client-only entities (the server's tick on the server). */
    @Override
    public void tickStandIn() {
        for (Entity entity : List.copyOf(clientEntities.values())) {
            if (entity.m_213877_()) {
                // A removed client-only entity leaves the map only here, on the next tick; until
                // then the lookups skip it.
                clientEntities.values().remove(entity);
            } else {
                entity.f_19797_++;
                entity.m_8119_();
            }
        }
    }

    @Override
    public void m_7462_() {
        players.clear();
        clientEntities.clear();
    }

    /** What the client knows of the world's settings. */
    public static class ClientLevelData implements LevelData {
        private final Level source;

        ClientLevelData(Level source) {
            this.source = source;
        }

        @Override
        public boolean m_5466_() {
            return source.m_6106_().m_5466_();
        }

        @Override
        public long m_6793_() {
            return source.m_46467_();
        }

        @Override
        public long m_6792_() {
            return source.m_46468_();
        }
    }
}
