package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.court.client.CourtDialogueScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One scene of the ember court, sent to the player at the table, with its lines already resolved
 * into text.
 *
 * <p>{@code token} identifies the scene; a reply echoes it back.
 */
public record CourtScenePacket(
        int token,
        String actor,
        List<Line> lines,
        List<Option> options,
        boolean then,
        List<Figure> figures) {

    /**
     * Field order and the 16-character string cap must match encode exactly or the stream
     * misaligns.
     */
    public CourtScenePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(),
                buf.m_130136_(16),
                buf.m_236845_(b -> new Line(b.m_130136_(16), b.m_130136_(16), b.m_130238_())),
                buf.m_236845_(b -> new Option(b.m_130242_(), b.m_130238_())),
                buf.readBoolean(),
                buf.m_236845_(b -> new Figure(b.m_130136_(16), b.m_130242_())));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(token);
        buf.m_130072_(actor, 16);
        buf.m_236828_(lines, (b, l) -> {
            b.m_130072_(l.who, 16);
            b.m_130072_(l.subject, 16);
            b.m_130083_(l.text);
        });
        buf.m_236828_(options, (b, o) -> {
            b.m_130130_(o.index);
            b.m_130083_(o.label);
        });
        buf.writeBoolean(then);
        buf.m_236828_(figures, (b, f) -> {
            b.m_130072_(f.actor, 16);
            b.m_130130_(f.entityId);
        });
    }

    /** Whether this scene has nothing to show and nothing to ask — it is the end of the talk. */
    public boolean closes() {
        // A scene with only figures still closes; figures play no part in this test.
        return lines.isEmpty() && options.isEmpty() && !then;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CourtDialogueScreen.receive(this)));
        context.setPacketHandled(true);
    }

    /** One spoken line: whose mouth it comes out of, whom it is about, and what is said. */
    public record Line(String who, String subject, Component text) {}

    /**
     * index is the choice's position in the script scene, echoed back in a CHOICE reply, not its
     * place in this list.
     */
    public record Option(int index, Component label) {}

    /** A live entity, by its network id, that fills an actor's role in the scene. */
    public record Figure(String actor, int entityId) {}
}
