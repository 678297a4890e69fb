/*
 * Carries one lobby snapshot: whether the lobby is open, whether a room may be created, the
 * viewer's own room if any, the rooms, the candidate members and the viewer. The decoding
 * constructor reads fields in exactly the order encode writes them, and every list is
 * count-prefixed and capped, so an oversized count is rejected before its elements are read.
 * handle defers to the main thread and passes the packet to GentlemanLobbyScreen.receive only on
 * the client.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanLobbyScreen;
import com.example.mymod.party.PartyPlate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanLobbyPacket(boolean open, boolean canCreate, UUID ownRoom,
        List<Room> rooms, List<Member> candidates, Member viewer) {

    public GentlemanLobbyPacket(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, which keeps these reads in wire order; the
        // presence flag decides whether a UUID follows, otherwise ownRoom is null.
        this(b.readBoolean(), b.readBoolean(), b.readBoolean() ? b.m_130259_() : null,
                readList(b, 128, Room::read), readList(b, 128, Member::read), Member.read(b));
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(open);
        b.writeBoolean(canCreate);
        // ownRoom may be null, but viewer and both lists are dereferenced unconditionally and must
        // not be.
        b.writeBoolean(ownRoom != null);
        if (ownRoom != null) b.m_130077_(ownRoom);
        b.m_236828_(rooms, (x, r) -> r.write(x));
        b.m_236828_(candidates, (x, r) -> r.write(x));
        viewer.write(b);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier means the screen class is only reached on the client, and
        // enqueueWork moves the call off the network thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GentlemanLobbyScreen.receive(this)));
        ctx.setPacketHandled(true);
    }

    private static <T> List<T> readList(FriendlyByteBuf b, int cap, Function<FriendlyByteBuf, T> read) {
        int n = b.m_130242_();
        // Rejects a count above the cap before allocating: rooms and candidates allow 128, room
        // members 6, so a room claiming 7 members throws. The result is an unmodifiable copy.
        if (n < 0 || n > cap) throw new IllegalArgumentException("Oversized gentleman snapshot");
        List<T> out = new ArrayList<>(n); for (int i = 0; i < n; i++) out.add(read.apply(b)); return List.copyOf(out);
    }

    /**
     * read and write must keep the same field order: id, name of up to 64 characters, title,
     * plate, online, ready.
     */
    public record Member(UUID id, String name, Component title, PartyPlate plate,
                         boolean online, boolean ready) {
        static Member read(FriendlyByteBuf b) {
            return new Member(b.m_130259_(), b.m_130136_(64), b.m_130238_(),
                    PartyPlate.read(b), b.readBoolean(), b.readBoolean());
        }
        void write(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130072_(name, 64); b.m_130083_(title); plate.write(b);
            b.writeBoolean(online); b.writeBoolean(ready);
        }
    }

    /**
     * phase travels as a string of at most 32 characters, revives uses the same integer reader
     * readList uses for counts, and members go through readList with a cap of 6.
     */
    public record Room(UUID id, UUID owner, boolean inviteOnly, boolean joinable,
                       boolean locked, String phase, int revives, List<Member> members) {
        static Room read(FriendlyByteBuf b) {
            return new Room(b.m_130259_(), b.m_130259_(), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.m_130136_(32), b.m_130242_(),
                    GentlemanLobbyPacket.readList(b, 6, Member::read));
        }
        void write(FriendlyByteBuf b) {
            b.m_130077_(id); b.m_130077_(owner); b.writeBoolean(inviteOnly);
            b.writeBoolean(joinable); b.writeBoolean(locked); b.m_130072_(phase, 32);
            b.m_130130_(revives); b.m_236828_(members, (x, m) -> m.write(x));
        }
    }
}
