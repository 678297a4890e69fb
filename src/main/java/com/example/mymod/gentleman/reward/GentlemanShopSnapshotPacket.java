/*
 * Server-to-client shop state: whether to open the screen, the medal count, unavailable offer ids
 * and the shopkeeper name. encode must write the same order the buffer constructor reads: a
 * boolean, a varint, a collection of 64-character strings and a 24-character string. handle passes
 * the record to the shop screen only on the client side, on the main thread.
 */
package com.example.mymod.gentleman.reward;

import com.example.mymod.gentleman.client.GentlemanMedalShopScreen;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanShopSnapshotPacket(
        boolean openScreen, int medals, Set<String> unavailable, String shopkeeper) {

    public GentlemanShopSnapshotPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.m_130242_(),
                new HashSet<>(buffer.m_236845_(value -> value.m_130136_(64))),
                buffer.m_130136_(24));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(openScreen);
        buffer.m_130130_(medals);
        // Each unavailable id must fit 64 characters, and the shopkeeper 24, matching the read
        // limits.
        buffer.m_236828_(unavailable, (out, id) -> out.m_130072_(id, 64));
        buffer.m_130072_(shopkeeper, 24);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GentlemanMedalShopScreen.accept(this)));
        context.get().setPacketHandled(true);
    }
}
