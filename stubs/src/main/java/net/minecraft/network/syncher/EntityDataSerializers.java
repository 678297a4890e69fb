// Stand-in for Minecraft's EntityDataSerializers: just what this mod calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Only these serializers exist in this stub; the game's class defines many more, such as ones for
 * strings, chat components and item stacks.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.m_238095_((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.m_238095_((b, v) -> b.writeFloat(v), FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.m_238095_((b, v) -> b.writeBoolean(v), FriendlyByteBuf::readBoolean);
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.m_238095_((b, v) -> {
        b.writeBoolean(v.isPresent());
        v.ifPresent(b::m_130077_);
    }, b -> b.readBoolean() ? Optional.of(b.m_130259_()) : Optional.empty());
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        @Override public void m_6856_(FriendlyByteBuf buf, CompoundTag value) { buf.m_130079_(value); }
        @Override public CompoundTag m_6709_(FriendlyByteBuf buf) { return buf.m_130260_(); }
    };
}
