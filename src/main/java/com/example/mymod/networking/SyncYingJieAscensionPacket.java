/*
 * Mirrors an ascension state and up to five spear snapshots to the client. The compact constructor
 * normalises the qi mask, the profile and the spear list on every construction, including the one
 * the buffer constructor makes after decoding, so both sides hold values in the same ranges.
 * toBytes and the decoder with readSpears must stay in step field for field, and handle queues
 * ClientPacketHandler.syncYingJieAscension with the whole record on the client side.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncYingJieAscensionPacket(
        int entityId,
        UUID playerId,
        int flowerMask,
        boolean threeFlowers,
        boolean fiveQiDomain,
        boolean qingyun,
        boolean sealed,
        byte daluoPhase,
        int phaseDurationTicks,
        int collectedQiMask,
        int appearanceProfile,
        List<SpearSnapshot> spears) {

    /**
     * Cap on spears, applied both when the record is built and when the count is read off the
     * wire.
     */
    private static final int MAX_SPEARS = 5;

    public SyncYingJieAscensionPacket {
        // Keeps only the low five bits; for example 0x3F becomes 0x1F and 0x20 becomes 0.
        collectedQiMask &= 0x1F;
        appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        // Trims to the first five spears and stores an unmodifiable copy, so later changes to the
        // caller's list do not reach the packet.
        spears = List.copyOf(spears.subList(0, Math.min(MAX_SPEARS, spears.size())));
    }

    public SyncYingJieAscensionPacket(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so this call reads the buffer in the same
        // order toBytes writes it.
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.readUnsignedByte(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readByte(),
                buffer.m_130242_(), buffer.readUnsignedByte(), buffer.m_130242_(), readSpears(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        // flowerMask is written as one byte and read back unsigned, so 0 to 255 survive and larger
        // values keep only their low eight bits; 300 arrives as 44.
        buffer.writeByte(flowerMask);
        buffer.writeBoolean(threeFlowers);
        buffer.writeBoolean(fiveQiDomain);
        buffer.writeBoolean(qingyun);
        buffer.writeBoolean(sealed);
        buffer.writeByte(daluoPhase);
        // Negative durations are sent as 0.
        buffer.m_130130_(Math.max(0, phaseDurationTicks));
        buffer.writeByte(collectedQiMask & 0x1F);
        buffer.m_130130_(appearanceProfile);
        // The count comes before the spear entries so readSpears knows how many to read; after the
        // compact constructor it is at most five.
        buffer.m_130130_(spears.size());
        for (SpearSnapshot spear : spears) {
            buffer.m_130077_(spear.spearId());
            buffer.m_130130_(spear.entityId());
            buffer.writeDouble(spear.position().f_82479_);
            buffer.writeDouble(spear.position().f_82480_);
            buffer.writeDouble(spear.position().f_82481_);
            buffer.writeByte(spear.qiColor());
            buffer.m_130130_(spear.appearanceProfile());
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.syncYingJieAscension(this)));
        context.setPacketHandled(true);
        return true;
    }

    private static List<SpearSnapshot> readSpears(FriendlyByteBuf buffer) {
        // Clamps the count to 0..5 before allocating, so a negative or oversized count never
        // allocates more than five slots, and entries past the clamped count are not read.
        int count = Math.min(MAX_SPEARS, Math.max(0, buffer.m_130242_()));
        List<SpearSnapshot> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(new SpearSnapshot(buffer.m_130259_(), buffer.m_130242_(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readByte(), buffer.m_130242_()));
        }
        return result;
    }

    /**
     * Sanitizing the profile here normalises each spear whether it is built on the sending side or
     * decoded from the buffer.
     */
    public record SpearSnapshot(UUID spearId, int entityId, Vec3 position, byte qiColor, int appearanceProfile) {
        public SpearSnapshot {
            appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        }
    }
}
