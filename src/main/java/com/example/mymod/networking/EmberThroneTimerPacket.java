/*
 * Shares an Ember Throne run clock with clients. The server fills in an encounter id, an action,
 * the start, elapsed and best tick counts, a new-record flag and the run conditions. handle passes
 * the decoded packet to EmberThroneTimerHud on the client's main thread, on the client dist only.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.kingarmor.boss.client.EmberThroneTimerHud;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Shared Ember Throne clock. */
public record EmberThroneTimerPacket(
        UUID encounterId,
        Action action,
        long startTick,
        long elapsedTicks,
        long bestTicks,
        boolean newRecord,
        EmberThroneRunRecords.Conditions conditions) {
    public enum Action { START, FINISH, CANCEL }

    /**
     * The conditions travel flattened as hardcore, difficulty, banner and malice, the order
     * toBytes writes them, so the Conditions constructor's parameters must follow that sequence.
     */
    public EmberThroneTimerPacket(FriendlyByteBuf buf) {
        this(
                buf.m_130259_(),
                buf.m_130066_(Action.class),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.readBoolean(),
                new EmberThroneRunRecords.Conditions(
                        buf.readBoolean(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_()));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(encounterId);
        buf.m_130068_(action);
        buf.m_130103_(startTick);
        buf.m_130103_(elapsedTicks);
        buf.m_130103_(bestTicks);
        buf.writeBoolean(newRecord);
        buf.writeBoolean(conditions.hardcore());
        buf.m_130130_(conditions.difficulty());
        buf.writeBoolean(conditions.banner());
        buf.m_130130_(conditions.malice());
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> EmberThroneTimerHud.accept(this)));
        context.setPacketHandled(true);
        // Returns true after marking the packet handled; the HUD work has only been queued at that
        // point, so the value says nothing about its outcome.
        return true;
    }
}
