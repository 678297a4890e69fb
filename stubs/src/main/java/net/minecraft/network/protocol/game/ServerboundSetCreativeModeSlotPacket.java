// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Handling it calls no listener; Minecraft's calls the creative slot handler.
 */
public class ServerboundSetCreativeModeSlotPacket implements Packet<ServerGamePacketListener> {
    private final int slotNum;
    private final ItemStack itemStack;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this.slotNum = slotNum;
        this.itemStack = itemStack.m_41777_();
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeShort(slotNum);
        buf.m_130055_(itemStack);
    }

    public int m_134561_() { return slotNum; }
}
