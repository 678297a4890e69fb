package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanDialogueHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One spoken line for the dialogue HUD: a narration or a knight line, its full lang key, and how
 * many ticks it stays before fading.
 */
public record GentlemanLinePacket(boolean narration, String key, int stay) {

    public GentlemanLinePacket(FriendlyByteBuf buf) {
        // Reads in the exact order encode writes.
        this(buf.readBoolean(), buf.m_130136_(128), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(narration);
        // The 128 cap must match the read in the constructor; a key longer than 128 characters
        // fails while encoding.
        buf.m_130072_(key, 128);
        buf.m_130130_(stay);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The nested supplier keeps the client HUD class from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> GentlemanDialogueHud.show(this)));
        // Marked handled at once; the HUD update itself runs later from the queued work.
        context.setPacketHandled(true);
    }
}
