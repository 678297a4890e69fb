/*
 * Builds the Ember Throne lobby view a player sees: flags, the server game time, the visible
 * rooms, the viewer's own room if any, online players and the viewer's party plate. toBytes writes
 * them in declaration order, and the reading constructor rebuilds them in that same order. handle
 * then queues ClientPacketHandler.openEmberThroneLobby on the main thread. Each nested view owns a
 * matching read and write pair, so the lists of rooms, members and players are serialized element
 * by element through those pairs.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.party.PartyPlate;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Lobby snapshot: rooms, the viewer's own room, online players and the viewer's plate. */
public record EmberThroneLobbySnapshotPacket(
        boolean openScreen,
        boolean canCreate,
        boolean canVisitThrone,
        boolean visitingThrone,
        long serverGameTime,
        List<RoomView> rooms,
        OwnRoomView ownRoom,
        List<PlayerView> onlinePlayers,
        PartyPlate viewerPlate) {
    /**
     * Java evaluates these arguments left to right, so the read order here is the wire order; the
     * own-room entry is read only when its presence flag is true.
     */
    public EmberThroneLobbySnapshotPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readLong(),
                buf.m_236845_(RoomView::read), buf.readBoolean() ? OwnRoomView.read(buf) : null,
                buf.m_236845_(PlayerView::read), PartyPlate.read(buf));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(openScreen);
        buf.writeBoolean(canCreate);
        buf.writeBoolean(canVisitThrone);
        buf.writeBoolean(visitingThrone);
        buf.writeLong(serverGameTime);
        buf.m_236828_(rooms, RoomView::write);
        // ownRoom is optional: a boolean flag comes before it, so a null own room costs one byte
        // and decodes back to null.
        buf.writeBoolean(ownRoom != null);
        if (ownRoom != null) {
            ownRoom.write(buf);
        }
        buf.m_236828_(onlinePlayers, PlayerView::write);
        // viewerPlate has no presence flag, unlike ownRoom, so it must be non-null when writing.
        viewerPlate.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // No dist check wraps this call; the queued work invokes
        // ClientPacketHandler.openEmberThroneLobby directly.
        context.enqueueWork(() -> ClientPacketHandler.openEmberThroneLobby(this));
        context.setPacketHandled(true);
    }

    /**
     * One entry in the room list. The owner name is written with 64 and the selected banner with
     * 32, the same numbers on read and write. ownerPlate is written with no null flag, so it must
     * be present.
     */
    public record RoomView(
            UUID id, UUID ownerId, String ownerName, int memberCount, int maximumMembers,
            EmberThroneRoomState state, EmberThroneRoomAccess access, long createdAt, boolean joinable,
            boolean member, String selectedBanner, PartyPlate ownerPlate, boolean royalBanner, boolean invited) {
        private static RoomView read(FriendlyByteBuf b) {
            return new RoomView(b.m_130259_(), b.m_130259_(), b.m_130136_(64), b.m_130242_(), b.m_130242_(),
                    b.m_130066_(EmberThroneRoomState.class), b.m_130066_(EmberThroneRoomAccess.class),
                    b.readLong(), b.readBoolean(), b.readBoolean(), b.m_130136_(32), PartyPlate.read(b),
                    b.readBoolean(), b.readBoolean());
        }

        private static void write(FriendlyByteBuf b, RoomView room) {
            b.m_130077_(room.id);
            b.m_130077_(room.ownerId);
            b.m_130072_(room.ownerName, 64);
            b.m_130130_(room.memberCount);
            b.m_130130_(room.maximumMembers);
            b.m_130068_(room.state);
            b.m_130068_(room.access);
            b.writeLong(room.createdAt);
            b.writeBoolean(room.joinable);
            b.writeBoolean(room.member);
            b.m_130072_(room.selectedBanner, 32);
            room.ownerPlate.write(b);
            b.writeBoolean(room.royalBanner);
            b.writeBoolean(room.invited);
        }
    }

    /**
     * Detailed view of the room the viewer belongs to. Its member list is nested inside and
     * serialized through MemberView's own pair, followed by readiness, the boss health multiplier
     * and the banner settings.
     */
    public record OwnRoomView(
            UUID id, UUID ownerId, EmberThroneRoomState state, EmberThroneRoomAccess access,
            List<MemberView> members, boolean allReady, float bossHealthMultiplier, boolean canReturn,
            boolean defeated, String selectedBanner, boolean ownerAppearance, boolean royalBannerMode,
            int maximumMembers) {
        private static OwnRoomView read(FriendlyByteBuf b) {
            return new OwnRoomView(b.m_130259_(), b.m_130259_(), b.m_130066_(EmberThroneRoomState.class),
                    b.m_130066_(EmberThroneRoomAccess.class), b.m_236845_(MemberView::read), b.readBoolean(),
                    b.readFloat(), b.readBoolean(), b.readBoolean(), b.m_130136_(32), b.readBoolean(),
                    b.readBoolean(), b.m_130242_());
        }

        /**
         * An instance method, called only from toBytes after the presence check, where ownRoom is
         * known to be non-null.
         */
        private void write(FriendlyByteBuf b) {
            b.m_130077_(id);
            b.m_130077_(ownerId);
            b.m_130068_(state);
            b.m_130068_(access);
            b.m_236828_(members, MemberView::write);
            b.writeBoolean(allReady);
            b.writeFloat(bossHealthMultiplier);
            b.writeBoolean(canReturn);
            b.writeBoolean(defeated);
            b.m_130072_(selectedBanner, 32);
            b.writeBoolean(ownerAppearance);
            b.writeBoolean(royalBannerMode);
            b.m_130130_(maximumMembers);
        }
    }

    /**
     * A room member in the own-room list; its title is a chat Component serialized whole rather
     * than as a string.
     */
    public record MemberView(UUID id, String name, Component title, boolean ready, boolean online,
                             boolean owner, PartyPlate plate) {
        private static MemberView read(FriendlyByteBuf b) {
            return new MemberView(b.m_130259_(), b.m_130136_(64), b.m_130238_(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), PartyPlate.read(b));
        }

        private static void write(FriendlyByteBuf b, MemberView v) {
            b.m_130077_(v.id);
            b.m_130072_(v.name, 64);
            b.m_130083_(v.title);
            b.writeBoolean(v.ready);
            b.writeBoolean(v.online);
            b.writeBoolean(v.owner);
            v.plate.write(b);
        }
    }

    /**
     * An online player shown to the viewer. invited is written last, after the plate, so the read
     * order must keep it last.
     */
    public record PlayerView(UUID id, String name, PartyPlate plate, boolean invited) {
        private static PlayerView read(FriendlyByteBuf b) {
            return new PlayerView(b.m_130259_(), b.m_130136_(64), PartyPlate.read(b), b.readBoolean());
        }

        private static void write(FriendlyByteBuf b, PlayerView v) {
            b.m_130077_(v.id);
            b.m_130072_(v.name, 64);
            v.plate.write(b);
            b.writeBoolean(v.invited);
        }
    }
}
