/*
 * Carries one ascension visual: a Type, start and end points, a colour, a random seed and an
 * appearance profile. The compact constructor passes every profile, including decoded ones,
 * through YingJieAppearanceResolver.sanitizeProfile. handle queues
 * ClientPacketHandler.playYingJieAscensionVisual on the main thread, run only on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 影界飞升展示包。
 */
public record YingJieAscensionVisualPacket(Type type, Vec3 start, Vec3 end, int color, long seed,
                                           int appearanceProfile) {
    /**
     * Each constant carries an explicit wire id, so reordering the constants does not change the
     * encoding. The id is sent as a single byte.
     */
    public enum Type {
        DIRECT(0),
        CLOUD_RAIN(1),
        TRIBULATION(2),
        RETURN_TO_TRUTH(3),
        DOMAIN_FORMED(4),
        SPEAR_IMPACT(5),
        TRAVERSE_DASH(6),
        SPEAR_UPROOT(7);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        /**
         * Linear search over the constants; an unknown id such as 200 decodes as DIRECT instead of
         * failing.
         */
        private static Type byId(int id) {
            for (Type value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return DIRECT;
        }
    }

    /**
     * Applies to every construction path, so a profile read from the buffer is sanitized again on
     * the receiving side.
     */
    public YingJieAscensionVisualPacket {
        appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
    }

    public YingJieAscensionVisualPacket(Type type, Vec3 start, Vec3 end, int color, long seed) {
        // Defaults the profile to 585, which then goes through sanitizeProfile like any other
        // value.
        this(type, start, end, color, seed, 585);
    }

    public YingJieAscensionVisualPacket(FriendlyByteBuf buffer) {
        // readUnsignedByte yields 0..255, matching the single byte toBytes writes for the type id.
        this(Type.byId(buffer.readUnsignedByte()), readVec(buffer), readVec(buffer), buffer.readInt(), buffer.readLong(),
                buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(type.id);
        writeVec(buffer, start);
        writeVec(buffer, end);
        buffer.writeInt(color);
        buffer.writeLong(seed);
        buffer.m_130130_(appearanceProfile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.playYingJieAscensionVisual(this)));
        context.setPacketHandled(true);
        return true;
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) { buffer.writeDouble(vec.f_82479_); buffer.writeDouble(vec.f_82480_); buffer.writeDouble(vec.f_82481_); }
}
