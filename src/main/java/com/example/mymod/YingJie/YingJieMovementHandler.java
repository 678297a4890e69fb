package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.SyncAscendedStatePacket;
import com.example.mymod.networking.UpdateGlideStatePacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The glide window after the Luo dash ({@link YingJie#CAN_GLIDE_KEY}) and its fall immunity
 * ({@link YingJie#FALL_IMMUNITY_KEY}). Holding jump while falling inside the window glides: the
 * client slows the descent and tells the server, which keeps the fall from hurting. Also keeps the
 * client's ascended flag in step with the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class YingJieMovementHandler {
    /** Slowest sink while gliding, in blocks per tick. */
    private static final double GLIDE_FALL_SPEED = -0.12D;
    /**
     * This is the PlayerSyncTracker key. A packet goes out only when the value stored under it
     * changes.
     */
    private static final String ASCENDED_SYNC_CHANNEL = "ying_jie_ascended";
    /**
     * Server-side set of gliding players by UUID. Entries leave on landing, when the window
     * expires, on a stop request, or on logout.
     */
    private static final Set<UUID> GLIDING = new HashSet<>();

    private YingJieMovementHandler() {
    }

    /** Starting is allowed only inside the glide window; stopping always is. */
    public static void setPlayerGliding(ServerPlayer player, boolean gliding) {
        // The window is checked against the server's copy of the data, so a client cannot start a
        // glide outside it.
        if (gliding && windowOpen(player, YingJie.CAN_GLIDE_KEY)) {
            GLIDING.add(player.m_20148_());
        } else {
            GLIDING.remove(player.m_20148_());
        }
    }

    private static boolean windowOpen(Player player, String key) {
        CompoundTag data = player.getPersistentData();
        // The key holds the game time at which the window ends. It is open while the level's time
        // is below that value, and closed when the key is absent.
        return data.m_128441_(key) && player.m_9236_().m_46467_() < data.m_128454_(key);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the server copy of the player runs this, once per tick after movement.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The ascended flag is read every 20 ticks, and a packet is sent only when it differs from
        // the last value sent.
        if (player.f_19797_ % 20 == 0) {
            boolean ascended = YingJieAscension.isAscended(player);
            if (PlayerSyncTracker.changed(player.m_20148_(), ASCENDED_SYNC_CHANNEL, ascended)) {
                ModMessages.sendToPlayer(new SyncAscendedStatePacket(ascended), player);
            }
        }
        if (!GLIDING.contains(player.m_20148_())) {
            return;
        }
        // Landing or the window running out ends the glide.
        if (player.m_20096_() || !windowOpen(player, YingJie.CAN_GLIDE_KEY)) {
            GLIDING.remove(player.m_20148_());
            return;
        }
        // Fall distance is cleared on every gliding tick, so the eventual landing has nothing to
        // add up.
        player.f_19789_ = 0.0F;
        Vec3 motion = player.m_20184_();
        // Only a faster descent is clamped. Rising or slower sinking is left alone, and -0.5
        // becomes -0.12.
        if (motion.f_82480_ < GLIDE_FALL_SPEED) {
            player.m_20334_(motion.f_82479_, GLIDE_FALL_SPEED, motion.f_82481_);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The separate immunity window cancels fall damage even when the player is not gliding.
        if (GLIDING.contains(player.m_20148_()) || windowOpen(player, YingJie.FALL_IMMUNITY_KEY)) {
            player.f_19789_ = 0.0F;
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so the set does not keep players who have left.
        GLIDING.remove(event.getEntity().m_20148_());
    }

    /** The local side: holding jump while falling inside the window glides. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Client {
        private static boolean gliding;

        private Client() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            LocalPlayer player = minecraft.f_91074_;
            // This needs the jump key held while airborne and moving down inside the window.
            // Standing or rising never counts.
            boolean wants = player != null && !player.m_20096_() && player.m_20184_().f_82480_ < 0.0D
                    && minecraft.f_91066_.f_92089_.m_90857_() && windowOpen(player, YingJie.CAN_GLIDE_KEY);
            if (wants) {
                Vec3 motion = player.m_20184_();
                if (motion.f_82480_ < GLIDE_FALL_SPEED) {
                    player.m_20334_(motion.f_82479_, GLIDE_FALL_SPEED, motion.f_82481_);
                }
                player.f_19789_ = 0.0F;
            }
            // Only changes go to the server.
            if (wants != gliding && player != null) {
                ModMessages.sendToServer(new UpdateGlideStatePacket(wants));
            }
            gliding = wants;
        }
    }
}
