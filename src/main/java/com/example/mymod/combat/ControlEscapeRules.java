/*
 * Holds a registry of predicates that decide whether resistsPin reports true for a player; two are
 * registered when the class loads.
 */
package com.example.mymod.combat;

import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

public final class ControlEscapeRules {
    private static final CopyOnWriteArrayList<Predicate<ServerPlayer>> PROVIDERS =
            new CopyOnWriteArrayList<Predicate<ServerPlayer>>();

    static {
        register(PlayerMeteorFallHandler::isActive);
        register(IronCavalryHandler::isActive);
    }

    private ControlEscapeRules() {
    }

    public static void register(Predicate<ServerPlayer> provider) {
        // addIfAbsent skips a provider already present by equals; the copy-on-write list lets
        // iteration run while another thread registers.
        PROVIDERS.addIfAbsent(provider);
    }

    public static boolean resistsPin(ServerPlayer player) {
        // Returns at the first matching provider; with no providers the result is false.
        for (Predicate<ServerPlayer> provider : PROVIDERS) {
            if (provider.test(player)) {
                return true;
            }
        }
        return false;
    }
}
