package com.example.mymod.networking;

import com.example.mymod.guanlan.GuanlanCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Guanlan input sent to the server: use (right) or attack, with the client's sequence number.
public record GuanlanInputPacket(boolean right,long sequence){
    /**
     * A flag, then the sequence as a varlong, matching toBytes.
     */
    public GuanlanInputPacket(FriendlyByteBuf b){this(b.readBoolean(),b.m_130258_());}
    /**
     * A negative sequence is sent as 0, so the server never sees one below zero.
     */
    public void toBytes(FriendlyByteBuf b){b.writeBoolean(right);b.m_130103_(Math.max(0L,sequence));}
    /** Dropped when the sender is not a server player; GuanlanCombat orders inputs by sequence. */
    public boolean handle(Supplier<NetworkEvent.Context> s){NetworkEvent.Context c=s.get();c.enqueueWork(()->{ServerPlayer p=c.getSender();if(p!=null)GuanlanCombat.input(p,right,sequence);});c.setPacketHandled(true);return true;}
}
