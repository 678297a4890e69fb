package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player's side of a court conversation. {@code token} echoes the one the scene was sent with.
 */
public record CourtReplyPacket(int token, int kind, int value) {

    /** Advance to the next beat. */
    public static final int BEAT = 0;
    /** Pick a choice — {@code value} is the choice's index in the scene that was offered. */
    public static final int CHOICE = 1;
    /** Finish the conversation. */
    public static final int DONE = 2;
    /** The dialogue was closed. */
    public static final int CLOSE = 3;

    /**
     * Reads three varints in the order encode writes them; the two must change together.
     */
    public CourtReplyPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(token);
        buf.m_130130_(kind);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The reply is handled on the main thread; a context with no sender is dropped.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                EmberThroneEpilogueManager.courtReply(sender, this);
            }
        });
        context.setPacketHandled(true);
    }
}
