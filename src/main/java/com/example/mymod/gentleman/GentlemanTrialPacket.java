/*
 * Sends one trial's display state to a client: its end tick, a holder code for each of the three
 * virtues, two player shield values and the Knight's shield. encode and the buffer constructor
 * handle the same eight fields in the same order, so a change to one must be matched in the other.
 * handle passes the packet to the client HUD on the main thread.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * What a client needs to draw a trial, shipped as state rather than events.
 */
public record GentlemanTrialPacket(
    boolean active,
    long end,
    byte oath,
    byte valor,
    byte constancy,
    float shield,
    float shieldMax,
    float knightShield
) {

    /** Who holds a virtue, as the client needs to draw it. */
    public static final byte KNIGHT = 0;
    public static final byte YOU = 1;
    public static final byte ALLY = 2;
    public static final byte NOBODY = 3;

    /**
     * Every virtue reads KNIGHT and every shield reads zero, the same holders as a new trial in
     * which no virtue has been claimed.
     */
    public static final GentlemanTrialPacket INACTIVE =
        new GentlemanTrialPacket(false, 0L, KNIGHT, KNIGHT, KNIGHT, 0, 0, 0);

    public GentlemanTrialPacket(FriendlyByteBuf buf) {
        // The three bytes are oath, valor and constancy, in the order encode writes them.
        this(buf.readBoolean(), buf.m_130258_(), buf.readByte(), buf.readByte(),
            buf.readByte(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.m_130103_(end);
        buf.writeByte(oath);
        buf.writeByte(valor);
        buf.writeByte(constancy);
        buf.writeFloat(shield);
        buf.writeFloat(shieldMax);
        buf.writeFloat(knightShield);
    }

    /**
     * The switch covers every Virtue with no default, so adding a virtue will not compile until a
     * field and a case are added here.
     */
    public byte state(GentlemanTrial.Virtue virtue) {
        return switch (virtue) {
            case OATH -> oath;
            case VALOR -> valor;
            case CONSTANCY -> constancy;
        };
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> GentlemanHud.receiveTrial(this)));
        context.setPacketHandled(true);
    }
}
