/*
 * Carries six ledger values from server to client. toBytes writes them in a fixed order, the
 * buffer constructor reads them back in that same order, and handle passes them to
 * OchokochiClientState.applyLedger on the game thread, only on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.Ochokochi.client.OchokochiClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncDotToClientPacket {
    private final float debt;
    private final float toll;
    private final int rageStacks;
    private final float rageRatio;
    private final int hudStyle;
    private final int settleTicks;

    public SyncDotToClientPacket(float debt, float toll, int rageStacks, float rageRatio, int hudStyle, int settleTicks) {
        this.debt = debt;
        this.toll = toll;
        this.rageStacks = rageStacks;
        this.rageRatio = rageRatio;
        this.hudStyle = hudStyle;
        this.settleTicks = settleTicks;
    }

    /**
     * Builds a packet with every field zero, so handling it sets the client ledger to all zeros.
     */
    public static SyncDotToClientPacket cleared() {
        return new SyncDotToClientPacket(0.0f, 0.0f, 0, 0.0f, 0, 0);
    }

    /**
     * Reads fields in exactly the order toBytes writes them; moving a line here without the
     * matching line in toBytes would shift every later field.
     */
    public SyncDotToClientPacket(FriendlyByteBuf buf) {
        this.debt = buf.readFloat();
        this.toll = buf.readFloat();
        this.rageStacks = buf.m_130242_();
        this.rageRatio = buf.readFloat();
        // hudStyle travels as one signed byte, so only -128 to 127 arrive unchanged; a value of
        // 200 would come back as -56.
        this.hudStyle = buf.readByte();
        this.settleTicks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(debt);
        buf.writeFloat(toll);
        buf.m_130130_(rageStacks);
        buf.writeFloat(rageRatio);
        buf.writeByte(hudStyle);
        buf.m_130130_(settleTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued onto the game thread, and the nested supplier lets DistExecutor call
        // applyLedger only when the dist is CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                OchokochiClientState.applyLedger(debt, toll, rageStacks, rageRatio, hudStyle, settleTicks)
        ));
        context.setPacketHandled(true);
        return true;
    }
}
