/*
 * Holds on the client the latest TianshuStatePacket per entity id, with the level time it arrived
 * and an estimated formation start time. update stores incoming packets. local, get and all expose
 * the map to other client code, and the two formation checks also require remaining ticks above 0.
 * onTick drops every entry when the level changes and expires stale ones.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuStatePacket;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientTianshuState {
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    private static ClientLevel lastLevel;
    private ClientTianshuState() {}
    // Keeps the start time of an ongoing formation; otherwise derives it from the remaining ticks of a 600-tick formation.
    public static void update(TianshuStatePacket packet) { long now = Minecraft.m_91087_().f_91073_ == null ? 0L : Minecraft.m_91087_().f_91073_.m_46467_(); Entry previous = ENTRIES.get(packet.entityId()); long formationStartedAt = -1L; if (packet.formationActive()) { if (previous == null || !previous.packet.formationActive() || !previous.packet.castId().equals(packet.castId())) { formationStartedAt = now - Math.max(0, 600 - packet.remainingTicks()); } else { formationStartedAt = previous.formationStartedAt; } } ENTRIES.put(packet.entityId(), new Entry(packet, now, formationStartedAt)); }
    public static Entry local() { Minecraft minecraft = Minecraft.m_91087_(); return minecraft.f_91074_ == null ? null : ENTRIES.get(minecraft.f_91074_.m_19879_()); }
    public static Entry get(int entityId) { return ENTRIES.get(entityId); }
    public static Collection<Entry> all() { return ENTRIES.values(); }
    public static boolean localFormationActive() { Entry entry = local(); return entry != null && entry.packet().formationActive() && entry.packet().remainingTicks() > 0; }
    public static boolean localFormationGuarding() { Entry entry = local(); return entry != null && entry.packet().formationActive() && entry.packet().formationGuarding() && entry.packet().remainingTicks() > 0; }
    /**
     * Comparing against lastLevel clears all entries whenever the client level object changes,
     * including to null, so entity ids from a previous level are not reused. Entries not refreshed
     * within 60 ticks, three times the server's 20-tick heartbeat, then expire.
     */
    @SubscribeEvent public static void onTick(TickEvent.ClientTickEvent event) { if (event.phase != TickEvent.Phase.END) { return; } ClientLevel level = Minecraft.m_91087_().f_91073_; if (level != lastLevel) { ENTRIES.clear(); lastLevel = level; } if (level == null) { return; } long now = level.m_46467_(); ENTRIES.values().removeIf(entry -> now - entry.receivedAt > 60L); }
    public record Entry(TianshuStatePacket packet, long receivedAt, long formationStartedAt) {}
}
