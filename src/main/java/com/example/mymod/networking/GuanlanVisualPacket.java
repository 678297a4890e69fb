/*
 * Carries one visual pulse for an entity to the client. toBytes writes the record's fields, and
 * the buffer constructor reads them back in the same order. handle queues the packet onto the main
 * thread, where it reaches GuanlanPresentation only on the client dist. The int constants name the
 * beat kinds a receiver can tell apart. Every packet, whether built by a sender or decoded, passes
 * through the compact constructor, which normalises blockedDamage.
 */
package com.example.mymod.networking;

import com.example.mymod.guanlan.client.GuanlanPresentation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A compact visual pulse only.
 */
public record GuanlanVisualPacket(int entityId,
												int beat,
												int combo,
												int waves,
												Vec3 origin,
												float yaw,
												boolean heaven,
												float blockedDamage) {

	/**
	 * Beat codes carried in the beat field; this class only transmits the int and attaches no
	 * behaviour to it.
	 */
	public static final int SLASH = 0;
	public static final int STILL = 1;
	public static final int BLOCK = 2;
	public static final int RELEASE = 3;
	public static final int STOP = 4;
	public static final int HIT = 5;
	public static final int COMBO_C6_RING = 6;

	public GuanlanVisualPacket {
		// NaN, either infinity and any negative value all collapse to 0; for example, -3.5F or
		// Float.NaN becomes 0.0F, on decode as well as on send.
		if (!Float.isFinite(blockedDamage) || blockedDamage < 0.0F) {
			blockedDamage = 0.0F;
		}
	}

	public GuanlanVisualPacket(int entityId,
														int beat,
														int combo,
														int waves,
														Vec3 origin,
														float yaw,
														boolean heaven) {
		// Seven-argument form for pulses that carry no blocked damage.
		this(entityId, beat, combo, waves, origin, yaw, heaven, 0.0F);
	}

	public GuanlanVisualPacket(FriendlyByteBuf buffer) {
		// Java evaluates arguments left to right, so these reads follow the write order in toBytes
		// exactly; reordering either side misaligns every later field.
		this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
				new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
				buffer.readFloat(), buffer.readBoolean(), buffer.readFloat());
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130130_(entityId);
		buffer.m_130130_(beat);
		buffer.m_130130_(combo);
		buffer.m_130130_(waves);
		buffer.writeDouble(origin.f_82479_);
		buffer.writeDouble(origin.f_82480_);
		buffer.writeDouble(origin.f_82481_);
		buffer.writeFloat(yaw);
		buffer.writeBoolean(heaven);
		buffer.writeFloat(blockedDamage);
	}

	public boolean handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> GuanlanPresentation.accept(this)));
		context.setPacketHandled(true);
		return true;
	}
}
