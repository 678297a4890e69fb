/*
 * Sends visual packets to the mark, trace, passage and mote systems, advances them at the end of
 * each unpaused client tick, and draws them after the weather stage through one brush per frame.
 * lastLevel records the level the effects belong to, and any tick or packet that sees a different
 * level clears every system first. Logout, or a tick with no level, also clears everything.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.networking.SuperlightVisualPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuperlightVisualRenderer {
    /**
     * Set to null by clear, so the next tick or packet takes on the current level.
     */
    private static ClientLevel lastLevel;

    private SuperlightVisualRenderer() {
    }

    /**
     * Packet type codes choose the handler, and unknown codes do nothing. resetForLevel runs
     * first; if it ran later, the next tick would clear an effect that a packet had just added
     * after a world change.
     */
    public static void accept(SuperlightVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        resetForLevel(level);
        long gameTime = level.m_46467_();
        switch (packet.type()) {
            case 0 -> SuperlightMarks.sync(packet.ownerId(), packet.targetId(), packet.profile(),
                    packet.seed(), packet.extra(), gameTime);
            case 1 -> SuperlightMarks.clear(packet.ownerId(), packet.extra(), gameTime);
            case 2 -> SuperlightTraces.chain(level, packet, gameTime);
            case 4 -> SuperlightTraces.impact(level, packet, gameTime);
            case 5 -> {
                SuperlightTraces.shot(level, packet, gameTime);
                // Type 5 adds both a shot trace and a strike on the marks.
                SuperlightMarks.strike(packet.ownerId(), packet.targetId(), gameTime);
            }
            case 3 -> SuperlightPassages.teleport(level, packet, gameTime);
            case 6 -> SuperlightPassages.anchor(packet, gameTime);
            case 7 -> SuperlightPassages.clearAnchor(packet.extra(), gameTime);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the systems advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        resetForLevel(level);
        // The level check runs before the pause check, so a world change still clears while
        // paused, but the effects don't advance.
        if (minecraft.m_91104_()) return;
        long gameTime = level.m_46467_();
        SuperlightMarks.tick(minecraft, level, gameTime);
        SuperlightTraces.tick(level, gameTime);
        SuperlightPassages.tick(minecraft, level, gameTime);
        SuperlightMotes.tick();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Draws nothing until a tick or packet has taken on this level.
        if (level == null || level != lastLevel || minecraft.f_91063_.m_109153_() == null) return;
        // Skips starting a brush when all four systems are idle.
        if (SuperlightMarks.idle() && SuperlightTraces.idle() && SuperlightPassages.idle() && SuperlightMotes.idle()) return;
        float partial = event.getPartialTick();
        double now = level.m_46467_() + partial;
        SuperlightBrush brush = SuperlightBrush.begin(event.getPoseStack(), minecraft.f_91063_.m_109153_().m_90583_());
        // All four systems draw into the same brush in this order, and finish is called once after
        // them.
        SuperlightMarks.render(brush, level, now, partial);
        SuperlightPassages.render(brush, minecraft, level, now, partial);
        SuperlightTraces.render(brush, minecraft, level, now, partial);
        SuperlightMotes.render(brush, partial);
        brush.finish();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void resetForLevel(ClientLevel level) {
        if (lastLevel == level) return;
        clear();
        lastLevel = level;
    }

    private static void clear() {
        SuperlightMarks.clearAll();
        SuperlightTraces.clearAll();
        SuperlightPassages.clearAll();
        SuperlightMotes.clear();
        // With lastLevel null, the next resetForLevel call sees a mismatch and adopts the new
        // level.
        lastLevel = null;
    }
}
