/*
 * Sends the Doria mode, cooldown ticks and integrity to the client, where handle queues
 * DoriaClientState.accept on the main thread on the client dist only. toBytes and the reading
 * constructor use the same three-field order.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.client.DoriaClientState;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** State frame for the Doria mode, cooldown and integrity. */
public record DoriaStatePacket(Mode mode, int cooldownTicks, int integrity) {
    /**
     * Rejects a null mode on every construction path, decoding included, since toBytes needs a
     * mode to write.
     */
    public DoriaStatePacket {
        Objects.requireNonNull(mode, "mode");
    }

    public DoriaStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Mode.class), buffer.m_130242_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(mode);
        buffer.m_130130_(cooldownTicks);
        buffer.m_130130_(integrity);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> DoriaClientState.accept(this)));
        context.setPacketHandled(true);
    }

    public enum Mode { NONE, SANCTUARY, RELIC }
}
