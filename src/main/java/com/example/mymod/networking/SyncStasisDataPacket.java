/*
 * Sends seven stasis values to the receiving side, where handle passes them to
 * ClientStasisData.updateData on the game thread. toBytes and the buffer constructor use the same
 * field order and the same widths: floats for current, max and rejectionThreshold, a four-byte int
 * for brokenTimer, single bytes for pieces and reshape, and a boolean for cocoonArmed.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientStasisData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncStasisDataPacket {
    private final float current;
    private final float max;
    private final int brokenTimer;
    private final int pieces;
    private final float rejectionThreshold;
    private final int reshape;
    private final boolean cocoonArmed;

    public SyncStasisDataPacket(float current, float max, int brokenTimer, int pieces,
                                float rejectionThreshold, int reshape, boolean cocoonArmed) {
        this.current = current;
        this.max = max;
        this.brokenTimer = brokenTimer;
        this.pieces = pieces;
        this.rejectionThreshold = rejectionThreshold;
        this.reshape = reshape;
        this.cocoonArmed = cocoonArmed;
    }

    public SyncStasisDataPacket(FriendlyByteBuf buf) {
        this.current = buf.readFloat();
        this.max = buf.readFloat();
        this.brokenTimer = buf.readInt();
        // pieces and reshape are read with readByte, which is signed, so a written value of 130
        // arrives as -126; only -128 to 127 round-trip unchanged.
        this.pieces = buf.readByte();
        this.rejectionThreshold = buf.readFloat();
        this.reshape = buf.readByte();
        this.cocoonArmed = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(current);
        buf.writeFloat(max);
        buf.writeInt(brokenTimer);
        buf.writeByte(pieces);
        buf.writeFloat(rejectionThreshold);
        buf.writeByte(reshape);
        buf.writeBoolean(cocoonArmed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // updateData runs inside the queued task rather than on the network thread, with no side
        // check around it.
        context.enqueueWork(() -> ClientStasisData.updateData(
                current,
                max,
                brokenTimer,
                pieces,
                rejectionThreshold,
                reshape,
                cocoonArmed));
        context.setPacketHandled(true);
        return true;
    }
}
