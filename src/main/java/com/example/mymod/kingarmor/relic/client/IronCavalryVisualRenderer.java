package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.boss.client.KingCavalryFx;
import com.example.mymod.networking.IronCavalryVisualPacket;

/** Client entry for Iron Cavalry ride visuals; the ride itself is drawn by KingCavalryFx. */
public final class IronCavalryVisualRenderer {
    private IronCavalryVisualRenderer() {}

    public static void handle(IronCavalryVisualPacket packet) {
        // Pure pass-through; all ride visual state lives in KingCavalryFx.
        KingCavalryFx.handle(packet);
    }
}
