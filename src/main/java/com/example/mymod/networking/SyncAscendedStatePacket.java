/*
 * Server-to-client flag telling the client whether its player has ascended. It is written as one
 * boolean and stored through ClientSideYingJieData.setAscended on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ClientSideYingJieData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client whether its player has ascended (ascension_to_immortality). */
public class SyncAscendedStatePacket {
    private final boolean ascended;

    public SyncAscendedStatePacket(boolean ascended) {
        this.ascended = ascended;
    }

    public SyncAscendedStatePacket(FriendlyByteBuf buf) {
        this.ascended = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(ascended);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientSideYingJieData.setAscended(ascended)));
        context.setPacketHandled(true);
        // The return mirrors the handled flag; the queued work may not have run yet when this
        // returns.
        return true;
    }
}
