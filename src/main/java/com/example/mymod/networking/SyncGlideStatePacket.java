/*
 * Server-to-client toggle for the Ying Jie glide window, made of a flag and the tick at which the
 * window ends. Both go to ClientPacketHandler.setGlideState on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Opens (with its absolute end tick) or closes the client's Ying Jie glide window. */
public class SyncGlideStatePacket {
    private final boolean canGlide;
    private final long endTime;

    public SyncGlideStatePacket(boolean canGlide, long endTime) {
        this.canGlide = canGlide;
        this.endTime = endTime;
    }

    public SyncGlideStatePacket(FriendlyByteBuf buf) {
        this.canGlide = buf.readBoolean();
        // Read as a var-long, the same encoding toBytes uses; an end tick of 24000 takes three
        // bytes, since it exceeds the two-byte limit of 16383.
        this.endTime = buf.m_130258_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(canGlide);
        buf.m_130103_(endTime);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.setGlideState(canGlide, endTime)));
        context.setPacketHandled(true);
        return true;
    }
}
