package com.example.mymod.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * What item names and tooltips may ask of the client: the local player and the shift key. Items
 * build names on the server too, so off the client both answer as if there were none.
 */
public final class ClientTooltipContext {
    private ClientTooltipContext() {
    }

    /** The local player; null on a dedicated server or while no world is loaded. */
    @Nullable
    public static Player getPlayer() {
        // The dist check runs first, so Client and the client-only classes it reads are never
        // touched off the client.
        return FMLEnvironment.dist.isClient() ? Client.player() : null;
    }

    /** Whether shift is held, which switches tooltips from their summary to their details. */
    public static boolean hasShiftDown() {
        return FMLEnvironment.dist.isClient() && Screen.m_96638_();
    }

    /**
     * Holds the reads of client-only classes, so this class still loads where they are absent.
     */
    private static final class Client {
        @Nullable
        private static Player player() {
            Minecraft minecraft = Minecraft.m_91087_();
            // A missing game instance reads as no player rather than failing.
            return minecraft == null ? null : minecraft.f_91074_;
        }
    }
}
