/*
 * Sends the Ember shop's state from the server to the client. It hands the decoded packet to
 * ClientPacketHandler.openEmberRewardShop, which runs on the client side only.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Seal count and sold-out offers of the Ember shop; openScreen asks the client to open it. */
public record EmberRewardShopSnapshotPacket(
        boolean openScreen, int sealCount, Set<String> unavailableOffers, String shopkeeper) {
    public EmberRewardShopSnapshotPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130242_(),
                new HashSet<>(buf.m_236845_(value -> value.m_130136_(64))),
                buf.m_130136_(32));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(openScreen);
        buf.m_130130_(sealCount);
        buf.m_236828_(unavailableOffers, (out, id) -> out.m_130072_(id, 64));
        // The shopkeeper is written with no presence flag, so it must be non-null here.
        buf.m_130072_(shopkeeper, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandler.openEmberRewardShop(this)));
        context.setPacketHandled(true);
    }
}
