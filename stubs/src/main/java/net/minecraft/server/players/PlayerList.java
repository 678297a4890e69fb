// Stand-in for Minecraft's PlayerList: just what this mod calls.
package net.minecraft.server.players;

import com.example.mymod.baoshi.mixin.LootTokenPlayerListInvoker;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList implements LootTokenPlayerListInvoker {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, CompoundTag> savedPlayers = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player with an offline-mode profile joins the overworld at its spawn, as a login does. */
    public ServerPlayer joinStandInPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        BlockPos spawn = level.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        CompoundTag saved = savedPlayers.get(id);
        if (saved != null) {
            player.m_20258_(saved);
        }
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public List<ServerPlayer> getPlayers() { return m_11314_(); }

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            player.m_240418_(message, overlay);
        }
    }

    /** A new ServerPlayer takes the old one's place at the spawn (or where it was, when keepEverything), as vanilla's respawn does. */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_284548_().removeEntityStandIn(old);
        ServerLevel level = keepEverything ? old.m_284548_() : server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        player.m_20234_(old.m_19879_());
        player.f_8906_ = old.f_8906_;
        player.f_8906_.f_9743_ = player;
        player.m_9015_(old, keepEverything);
        if (keepEverything) {
            player.m_7678_(old.m_20185_(), old.m_20186_(), old.m_20189_(), old.m_146908_(), old.m_146909_());
        } else {
            // Always the level spawn; the game uses the player's bed or anchor spawn when it is
            // set.
            BlockPos spawn = level.m_220360_();
            player.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        }
        level.m_7967_(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_6765_(player);
        player.m_284548_().removeEntityStandIn(player);
        players.remove(player);
    }

    /** A player's save: its NBT kept in memory by UUID (the stand-in writes no files), read back when it joins again. */
    protected void m_6765_(ServerPlayer player) {
        savedPlayers.put(player.m_20148_(), player.m_20240_(new CompoundTag()));
    }

    /** What the mod's invoker mixin adds in the real host (nothing applies mixins here, so the stand-in carries it). */
    @Override
    public void fantasyweapons$savePlayer(ServerPlayer player) {
        m_6765_(player);
    }
}
