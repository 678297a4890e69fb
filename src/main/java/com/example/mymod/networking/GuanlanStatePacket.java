/*
 * Sends the Guanlan wave, phase, combo, locked slot, remaining and cooldown counters and a
 * circular counter flag to the client. handle queues GuanlanClient.accept on the main thread, on
 * the client dist only.
 */
package com.example.mymod.networking;

import com.example.mymod.guanlan.client.GuanlanClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// Guanlan state sent to the client.
public record GuanlanStatePacket(int waves,int phase,int combo,int lockedSlot,long remaining,long cooldown,boolean circularCounter){
    /**
     * Reads in the exact order toBytes writes: four ints, then two longs, then the flag.
     */
    public GuanlanStatePacket(FriendlyByteBuf b){this(b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130258_(),b.m_130258_(),b.readBoolean());}
    public void toBytes(FriendlyByteBuf b){b.m_130130_(waves);b.m_130130_(phase);b.m_130130_(combo);b.m_130130_(lockedSlot);b.m_130103_(remaining);b.m_130103_(cooldown);b.writeBoolean(circularCounter);}
    public boolean handle(Supplier<NetworkEvent.Context> s){NetworkEvent.Context c=s.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->GuanlanClient.accept(this)));c.setPacketHandled(true);return true;}
}
