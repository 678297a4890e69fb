/*
 * Keeps a return anchor for players sent into the arena. remember records dimension, position,
 * view angles and game mode in the player's persistent data, and refuses to overwrite an existing
 * anchor. restore teleports the player back through transfer, then reapplies the mode and deletes
 * the anchor. transfer is also used for the trip in, and it wraps each teleport in the manager's
 * authorization set.
 */
package com.example.mymod.gentleman;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Stores where a player entered the arena and teleports them back there. */
final class GentlemanReturn {
    private static final String KEY = "fantasyweapons:gentleman_return";

    private GentlemanReturn() {}

    /**
     * Creates the PlayerPersisted compound on first use so every read and write shares one tag;
     * Forge copies that sub-tag to the new player entity on respawn, so the anchor outlives death.
     */
    private static CompoundTag root(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND)) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    static boolean present(ServerPlayer player) {
        return root(player).m_128425_(KEY, Tag.TAG_COMPOUND);
    }

    static void remember(ServerPlayer player) {
        if (present(player)) throw new IllegalStateException("Unrestored dungeon return anchor");
        if (player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) throw new IllegalStateException("Already in arena");
        CompoundTag saved = new CompoundTag();
        saved.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        saved.m_128347_("x", player.m_20185_());
        saved.m_128347_("y", player.m_20186_());
        saved.m_128347_("z", player.m_20189_());
        saved.m_128350_("yaw", player.m_146908_());
        saved.m_128350_("pitch", player.m_146909_());
        saved.m_128405_("mode", player.f_8941_.m_9290_().m_46392_());
        root(player).m_128365_(KEY, saved);
    }

    /**
     * With no anchor this yields survival, so callers always get a mode.
     */
    static GameType mode(ServerPlayer player) {
        return present(player)
                ? GameType.m_46393_(root(player).m_128469_(KEY).m_128451_("mode"))
                : GameType.SURVIVAL;
    }

    static boolean restore(ServerPlayer player) {
        try {
            return restoreAnchor(player);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().error("Gentleman return failed; recovery anchor retained for {}", player.m_20148_(), ex);
            return false;
        }
    }

    /**
     * Never throws out of restore; any runtime failure is logged there and the anchor stays.
     */
    private static boolean restoreAnchor(ServerPlayer player) {
        // A player outside the arena with no anchor needs no move and counts as restored.
        if (!present(player) && !player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return true;
        CompoundTag saved = root(player).m_128469_(KEY);
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("dimension"));
        ServerLevel destination = id == null ? null :
                player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        // A dimension that can't be resolved, or one that leads back into the arena, sends the
        // player to the server's fallback level at a spot by its spawn position instead.
        boolean fallback = destination == null || destination.m_46472_().equals(GentlemanArena.DIMENSION);
        if (fallback) destination = player.f_8924_.m_129783_();
        BlockPos spawn = destination.m_220360_();
        Vec3 pos = fallback ? Vec3.m_82539_(spawn.m_7494_())
                : new Vec3(saved.m_128459_("x"), saved.m_128459_("y"), saved.m_128459_("z"));
        // Non-finite saved coordinates, such as NaN from a damaged tag, fall back the same way
        // rather than teleporting to an invalid spot.
        if (!Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_) || !Double.isFinite(pos.f_82481_)) {
            destination = player.f_8924_.m_129783_();
            pos = Vec3.m_82539_(destination.m_220360_().m_7494_());
        }
        // The anchor key is removed only after a successful transfer and mode change, so a failed
        // attempt keeps it for a later retry.
        GameType mode = mode(player);
        if (!transfer(player, destination, pos, saved.m_128457_("yaw"), saved.m_128457_("pitch"))) return false;
        player.m_143403_(mode);
        root(player).m_128473_(KEY);
        return true;
    }

    static boolean transfer(ServerPlayer player, ServerLevel level, Vec3 pos, float yaw, float pitch) {
        if (!Float.isFinite(yaw)) yaw = 0.0F;
        if (!Float.isFinite(pitch)) pitch = 0.0F;
        player.m_8127_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        level.m_46865_(BlockPos.m_274446_(pos));
        // The finally block removes the id even when the teleport throws, so authorization covers
        // only this one move.
        GentlemanManager.AUTHORIZED.add(player.m_20148_());
        try {
            player.m_8999_(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        } finally {
            GentlemanManager.AUTHORIZED.remove(player.m_20148_());
        }
        // Success means the player is now in the target level and within 2 blocks of pos; landing
        // 1.5 blocks off gives a squared distance of 2.25 and still passes.
        return player.m_284548_() == level && player.m_20182_().m_82557_(pos) < 4.0;
    }
}
