// Stand-in for Minecraft's int, long and byte array tags: just what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(int id, Object array) {
        this.id = (byte) id;
        this.array = array;
    }

    Object array() { return array; }

    @Override public byte m_7060_() { return id; }
    @Override public Tag m_6426_() {
        Object copy = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
        System.arraycopy(array, 0, copy, 0, Array.getLength(array));
        return new ArrayTag(id, copy);
    }
    @Override public String m_7916_() { return toString(); }

    @Override public void m_6434_(DataOutput out) throws IOException {
        int n = Array.getLength(array);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            switch (id) {
                case TAG_BYTE_ARRAY -> out.writeByte(Array.getByte(array, i));
                case TAG_INT_ARRAY -> out.writeInt(Array.getInt(array, i));
                default -> out.writeLong(Array.getLong(array, i));
            }
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ArrayTag a && a.id == id && Objects.deepEquals(a.array, array); }
    @Override public int hashCode() { return Objects.hash(id, Array.getLength(array)); }
    /**
     * Prints the bare values, as [1,2,3]; the game's SNBT text marks the array kind and element
     * suffixes, as [I;1,2,3] or [B;1b,2b].
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(array); i++) sb.append(i > 0 ? "," : "").append(Array.get(array, i));
        return sb.append(']').toString();
    }
}
