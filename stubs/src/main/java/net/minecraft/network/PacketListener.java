// Stand-in for Minecraft's PacketListener: just what this mod calls.
package net.minecraft.network;

public interface PacketListener {
}
