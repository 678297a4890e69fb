/*
 * Holds an immutable, ordered list of insignias whose first entry is the one on display. read and
 * write both stop at MAX_INSIGNIAS entries, so the two sides stay in step.
 */
package com.example.mymod.party;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

public record PartyPlate(List<PartyInsignia> insignias) {
    public static final PartyPlate NONE = new PartyPlate(List.of());
    private static final int MAX_INSIGNIAS = 16;

    public PartyPlate {
        // The copy cuts off later changes to the caller's list, and List.copyOf throws if any
        // element is null.
        insignias = List.copyOf(insignias);
    }

    @Nullable
    public PartyInsignia displayed() {
        // The first element decides what is displayed, so callers must sort the list beforehand.
        return insignias.isEmpty() ? null : insignias.get(0);
    }

    @Nullable
    public PartyInsignia find(String source) {
        for (PartyInsignia insignia : insignias) {
            if (insignia.source().equals(source)) {
                return insignia;
            }
        }
        return null;
    }

    public static PartyPlate read(FriendlyByteBuf buffer) {
        // If the decoded count is larger than the cap, it is cut to 16, and any entries past that
        // stay unread in the buffer.
        int count = Math.min(MAX_INSIGNIAS, buffer.m_130242_());
        PartyInsignia[] values = new PartyInsignia[count];
        for (int index = 0; index < count; index++) {
            values[index] = PartyInsignia.read(buffer);
        }
        return new PartyPlate(List.of(values));
    }

    public void write(FriendlyByteBuf buffer) {
        // Entries past the sixteenth are dropped, which matches the cap that read applies.
        int count = Math.min(MAX_INSIGNIAS, insignias.size());
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            insignias.get(index).write(buffer);
        }
    }
}
