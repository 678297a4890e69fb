/*
 * Tells a client to start or stop the combo sound tied to one actor entity id. After the id and
 * flag round-trip, the main-thread client task calls TianshuComboSoundManager.update with both.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.client.TianshuComboSoundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts or stops the right-click combo sound that follows one actor. */
public record TianshuComboSoundPacket(int actorId, boolean playing) {
    public TianshuComboSoundPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        // Actor id goes first and the flag second, the order the buffer constructor reads them.
        buffer.m_130130_(actorId);
        buffer.writeBoolean(playing);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                TianshuComboSoundManager.update(actorId, playing)));
        context.setPacketHandled(true);
        return true;
    }
}
