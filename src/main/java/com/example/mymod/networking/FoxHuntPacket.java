/*
 * Describes one fox hunt cue for the client: an actor id, a cue, two ints, two positions, an id
 * array and up to 16 points. toBytes writes these and the reading constructor reads them back in
 * the same order. handle then queues ClientPacketHandler.playFoxHunt.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

// One fox hunt cue; at most 16 points are sent.
public record FoxHuntPacket(int actorId, Cue cue, int value, int flags, Vec3 a, Vec3 b,
                            int[] ids, List<Vec3> points) {
    public enum Cue { AIM, VOLLEY, VANISH, DASH, CUT, BACK, SHEATHE;
        /**
         * Maps a wire index back to a cue; an index outside the enum, such as -1 or 7, falls back
         * to SHEATHE instead of throwing.
         */
        static Cue of(int id){ Cue[] v=values(); return id>=0&&id<v.length?v[id]:SHEATHE; } }

    public FoxHuntPacket(FriendlyByteBuf b) { this(b.m_130242_(), Cue.of(b.m_130242_()), b.m_130242_(),
            b.m_130242_(), read(b), read(b), b.m_130100_(), readPoints(b)); }
    private static Vec3 read(FriendlyByteBuf b){ return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    /**
     * The count is capped at 16 on read as it is on write, so a list of 20 points arrives as its
     * first 16.
     */
    private static List<Vec3> readPoints(FriendlyByteBuf b){ int n=Math.min(b.m_130242_(),16); List<Vec3> out=new ArrayList<>(n); for(int i=0;i<n;i++) out.add(read(b)); return out; }
    private static void write(FriendlyByteBuf b, Vec3 v){ b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
    /**
     * The component b shadows the buffer parameter b, hence this.b for the second position. The
     * cue travels as its ordinal, which Cue.of maps back.
     */
    public void toBytes(FriendlyByteBuf b){ b.m_130130_(actorId); b.m_130130_(cue.ordinal()); b.m_130130_(value); b.m_130130_(flags); write(b,a); write(b,this.b); b.m_130089_(ids); int n=Math.min(points.size(),16); b.m_130130_(n); for(int i=0;i<n;i++) write(b,points.get(i)); }
    public void handle(Supplier<NetworkEvent.Context> s){ NetworkEvent.Context c=s.get(); c.enqueueWork(() -> ClientPacketHandler.playFoxHunt(this)); c.setPacketHandled(true); }
}
