/*
 * Keeps each client's time-shield HUD state up to date and sends one-off visual cues. At the end
 * of each server player tick it builds a bit set of flags, the causality deadline, the cooldown
 * length and a health ratio. It compares these with the last snapshot sent to that player. A state
 * packet goes out only when something has changed or a heartbeat interval has passed. Login,
 * logout, dimension change, clone and server stop all clear the snapshot, so the next visible tick
 * sends again.
 */
package com.example.mymod.shield;

import com.example.mymod.MyMod;
import com.example.mymod.networking.KersainStatePacket;
import com.example.mymod.networking.KersainVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class KersainPresentation {
    /**
     * The last state sent to a player. sentAt lets the heartbeat resend even when nothing has
     * changed.
     */
    private record Snapshot(int flags, long until, int duration, float health, long sentAt) {
    }

    /**
     * Holds entries only for players whose last packet was visible.
     */
    private static final Map<UUID, Snapshot> SENT = new HashMap<>();

    private KersainPresentation() {
    }

    /**
     * Aims the cue at the same point 0.9 above the player that is used as its origin.
     */
    public static void cue(ServerPlayer player, KersainPresentationRules.Cue cue) {
        cue(player, cue, player.m_20182_().m_82520_(0.0, 0.9, 0.0));
    }

    public static void cue(ServerPlayer player, KersainPresentationRules.Cue cue, Vec3 target) {
        // Goes to the player and to everyone tracking them, with the dimension id so clients can
        // match the world.
        ModMessages.sendToTrackingAndSelf(
                new KersainVisualPacket(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), cue,
                                        player.m_20182_().m_82520_(0.0, 0.9, 0.0), target, player.m_146908_()),
                player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only on the server side.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }
        CompoundTag d = TimeShieldHandler.persistent(p);
        long now = TimeShieldHandler.now(p);
        long until = d.m_128454_("causality_until");
        boolean held = p.m_21205_().m_150930_(MyMod.TIME_SHIELD.get()) ||
                       p.m_21206_().m_150930_(MyMod.TIME_SHIELD.get());
        boolean active = p.m_6084_() && d.m_128471_("active");
        boolean spare = d.m_128471_("spare") && TimeShieldHandler.attuned(p, 1);
        boolean owned = held;
        // The slot scan runs only when it could change visibility: when the shield is not held and
        // there is a spare charge or causality still running.
        if (!owned && (spare || until > now)) {
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
                if (p.m_150109_().m_8020_(i).m_150930_(MyMod.TIME_SHIELD.get())) {
                    owned = true;
                    break;
                }
            }
            owned |= p.f_36096_.m_142621_().m_150930_(MyMod.TIME_SHIELD.get());
        }
        // Because && binds tighter than ||, owned counts toward VISIBLE only when a spare charge
        // or a running causality is also present.
        int flags = (p.m_6084_() && (held || active || owned && (spare || until > now)) ? KersainPresentationRules.VISIBLE :
                0) | (active ? KersainPresentationRules.ACTIVE : 0) | (spare ? KersainPresentationRules.SPARE : 0) |
                    (held ? KersainPresentationRules.HELD : 0) |
                    (active && !d.m_128471_("fourth_used") && TimeShieldHandler.attuned(p, 4) ?
                            KersainPresentationRules.FOURTH : 0);
        // A stored cooldown_duration takes priority. Otherwise it is 1000 ticks with attunement
        // level 5, or 1200 without.
        int duration = d.m_128441_("cooldown_duration") ? d.m_128451_("cooldown_duration") :
                KersainRules.cooldown(TimeShieldHandler.attuned(p, 5));
        // The divisor is at least 1, so a zero maximum cannot make it divide by zero. When not
        // active the ratio is fixed at 1 so it does not cause resends.
        float health = active ? p.m_21223_() / Math.max(1F, p.m_21233_()) : 1F;
        Snapshot previous = SENT.get(p.m_20148_());
        // A player who is not visible and has no snapshot gets no packet at all.
        if (previous == null && (flags & KersainPresentationRules.VISIBLE) == 0) {
            return;
        }
        if (previous == null || previous.flags != flags || previous.until != until ||
            previous.duration != duration || previous.health != health || now - previous.sentAt >=
                                                                          KersainPresentationRules.HEARTBEAT_TICKS) {
            ModMessages.sendToPlayer(
                    new KersainStatePacket(p.m_20148_(), p.m_9236_().m_46472_().m_135782_(), now, flags,
                                           Math.max(0L, until - now), duration, health), p);
            // One packet that clears VISIBLE is still sent. After that the snapshot is dropped, so
            // nothing more is sent until the player becomes visible again.
            if ((flags & KersainPresentationRules.VISIBLE) == 0) {
                SENT.remove(p.m_20148_());
            } else {
                SENT.put(p.m_20148_(), new Snapshot(flags, until, duration, health, now));
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // With no snapshot, the next visible tick sends the full state again.
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Snapshots are keyed by UUID, so they are cleared here so that none survive into the next
        // server run.
        SENT.clear();
    }
}
