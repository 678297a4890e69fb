/*
 * Keeps at most one pin per player in ACTIVE, keyed by UUID with its cast id, expiry tick and
 * dimension, and mirrors it with a ROYAL_SPEAR_PIN effect. apply starts a pin, release ends it
 * only for the matching cast, and the tick, login, logout, dimension-change and server-stop
 * handlers drop pins that no longer hold.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.combat.ControlEscapeRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authoritative short pin for the king's heavy spear impact. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RoyalSpearPin {
    private RoyalSpearPin() {}

    static void apply(ServerPlayer player, UUID cast, long expires) {
        // An existing pin is never replaced, even by another cast, and players who resist pins are
        // skipped.
        if (ACTIVE.containsKey(player.m_20148_()) || ControlEscapeRules.resistsPin(player)) return;
        long now = player.m_9236_().m_46467_();
        // Expiry is capped 240 ticks ahead: at tick 1000 a requested 1500 becomes 1240 and the
        // effect lasts 240 ticks.
        expires = Math.min(expires, now + 240L);
        if (expires <= now) return;
        ACTIVE.put(player.m_20148_(), new Pin(cast, expires, player.m_9236_().m_46472_()));
        player.m_7292_(new MobEffectInstance(MyMod.ROYAL_SPEAR_PIN.get(),
                (int)(expires - now), 0, false, false, false));
    }

    static void release(ServerPlayer player, UUID cast) {
        Pin pin = ACTIVE.get(player.m_20148_());
        // A release from an earlier cast leaves a later pin in place.
        if (pin != null && pin.cast.equals(cast)) clear(player);
    }

    private static void clear(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        player.m_21195_(MyMod.ROYAL_SPEAR_PIN.get());
    }

    public static void onEscapeStarted(ServerPlayer player) {
        if (ControlEscapeRules.resistsPin(player)) clear(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Pin pin = ACTIVE.get(player.m_20148_());
        if (pin == null) return;
        // Clears when any of the first three player checks flags it, the dimension differs, the
        // player resists pins, expiry is reached, or the pin effect check fails.
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()
                || player.m_9236_().m_46472_() != pin.dimension
                || ControlEscapeRules.resistsPin(player)
                || player.m_9236_().m_46467_() >= pin.expires
                || !player.m_21023_(MyMod.ROYAL_SPEAR_PIN.get())) clear(player);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }
    /**
     * ACTIVE is static, so it is emptied when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); }

    private record Pin(UUID cast, long expires, ResourceKey<Level> dimension) {}
    private static final Map<UUID, Pin> ACTIVE = new HashMap<>();
}
