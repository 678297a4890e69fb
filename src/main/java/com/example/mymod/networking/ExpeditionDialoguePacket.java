/*
 * Carries one line of the encounter's dialogue or narration from the server to the client. On the
 * client side only, ClientPacketHandler.showExpeditionDialogue receives the decoded packet.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One line of the encounter's story, shown by ExpeditionDialogueHud; times are in ticks. */
public record ExpeditionDialoguePacket(
        Channel channel, Speaker speaker, Component text, int fadeIn, int stay, int fadeOut) {
    /** Ordinal is sent on the wire. */
    public enum Channel { DIALOGUE, NARRATION }

    /** Ordinal is sent on the wire. */
    public enum Speaker { NONE, WHITE_BANNER_CAPTAIN, CROWNLESS_EXPEDITION, NEW_KING }

    public ExpeditionDialoguePacket(FriendlyByteBuf buf) {
        // Channel and speaker travel by ordinal, the text as a chat component, and the three
        // timings as variable-length ints. Reordering either enum or any of these reads without
        // changing toBytes to match garbles every line.
        this(buf.m_130066_(Channel.class), buf.m_130066_(Speaker.class), buf.m_130238_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(channel);
        buf.m_130068_(speaker);
        buf.m_130083_(text);
        buf.m_130130_(fadeIn);
        buf.m_130130_(stay);
        buf.m_130130_(fadeOut);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Outside the client distribution, this queued work runs nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandler.showExpeditionDialogue(this)));
        context.setPacketHandled(true);
    }
}
