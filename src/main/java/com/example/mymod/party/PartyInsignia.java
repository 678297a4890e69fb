/*
 * Writes and reads one insignia entry with the same field order on both sides, and 64 is passed as
 * the string limit to both the read and the write.
 */
package com.example.mymod.party;

import net.minecraft.network.FriendlyByteBuf;

public record PartyInsignia(String source, int rank, int clears,
        int bestDifficulty, boolean solo) {

    public static PartyInsignia read(FriendlyByteBuf buffer) {
        return new PartyInsignia(buffer.m_130136_(64), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130072_(source, 64);
        // Negative counters are sent as zero, so a rank of -3 arrives as 0.
        buffer.m_130130_(Math.max(0, rank));
        buffer.m_130130_(Math.max(0, clears));
        buffer.m_130130_(Math.max(0, bestDifficulty));
        buffer.writeBoolean(solo);
    }
}
