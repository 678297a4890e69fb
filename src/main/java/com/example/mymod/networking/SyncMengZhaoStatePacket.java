/*
 * Pushes one boolean for the local player's Meng Zhao state to the client. On its main thread the
 * client stores it through ClientSideYingJieData.setMengZhao; the constructors and toBytes carry
 * only that flag.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ClientSideYingJieData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client whether Meng Zhao is active for its player (the HUD draws it red). */
public class SyncMengZhaoStatePacket {
    private final boolean active;

    public SyncMengZhaoStatePacket(boolean active) {
        this.active = active;
    }

    public SyncMengZhaoStatePacket(FriendlyByteBuf buf) {
        this.active = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
    }

    /**
     * Marks the context handled and returns true at once; the queued lambda runs later and only on
     * a client distribution.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientSideYingJieData.setMengZhao(active)));
        context.setPacketHandled(true);
        return true;
    }
}
