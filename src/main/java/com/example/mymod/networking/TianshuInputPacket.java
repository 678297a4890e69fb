/*
 * Carries one combat or formation input from client to server together with a client sequence
 * number. On the server, handle queues work that finds the sending player, sends LEFT and RIGHT
 * with the sequence to TianshuCombatManager, and turns the two guard inputs into
 * TianshuFormationManager.setGuarding with true or false.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.TianshuCombatManager;
import com.example.mymod.tianshu.TianshuFormationManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TianshuInputPacket(Input input, long clientSequence) {
    public TianshuInputPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Input.class), buffer.m_130258_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(input);
        // Negative sequence numbers are sent as 0.
        buffer.m_130103_(Math.max(0L, clientSequence));
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // Without a sending player there is no one to act for, so the input is dropped.
            if (sender == null) {
                return;
            }
            // Each constant has its own case; a new Input constant with no case here would be
            // silently ignored.
            switch (input) {
                case LEFT -> TianshuCombatManager.handleLeftInput(sender, clientSequence);
                case RIGHT -> TianshuCombatManager.handleRightInput(sender, clientSequence);
                case FORMATION_GUARD_START -> TianshuFormationManager.setGuarding(sender, true);
                case FORMATION_GUARD_END -> TianshuFormationManager.setGuarding(sender, false);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    public enum Input {
        LEFT,
        RIGHT,
        FORMATION_GUARD_START,
        FORMATION_GUARD_END
    }
}
