/*
 * At the end of each client tick, reads the stack on the cursor in any open container screen and
 * stores it as the shared client cursor state. If no container screen is open, the stored stack is
 * empty. For a player passing the check in this file, it sends the carried charm's instance id to
 * the server. A packet goes out when the id changes, including a change to none, and again every
 * 20 player ticks while a charm stays carried.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharmCursorState;
import com.example.mymod.charm.GuardianCharmIdentity;
import com.example.mymod.networking.GuardianCharmCursorPacket;
import com.example.mymod.networking.ModMessages;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuardianCharmCursorTracker {
    /**
     * This is the id seen on the previous tick. It is updated whether or not a packet was sent,
     * and reset to null when there is no player or level.
     */
    private static UUID last;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ItemStack carried = mc.f_91080_ instanceof AbstractContainerScreen<?> screen
                ? screen.m_6262_().m_142621_() : ItemStack.f_41583_;
        // The shared state is set before the null checks, so it stays current even when no player
        // is present.
        GuardianCharmCursorState.clientCarried = carried;
        UUID id = GuardianCharmIdentity.readInstanceId(carried).orElse(null);
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            last = null;
            return;
        }
        if (mc.f_91074_.m_7500_() && (!Objects.equals(last, id) || (id != null && mc.f_91074_.f_19797_ % 20 == 0))) {
            ModMessages.sendToServer(new GuardianCharmCursorPacket(id));
        }
        last = id;
    }
}
