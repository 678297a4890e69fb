/*
 * Synchronises one owner's shield state in a dimension to the client. The compact constructor
 * clamps each numeric field into range, and toBytes and the buffer constructor carry the fields in
 * one fixed order. handle passes the record to KersainClientPresentation on the main thread, only
 * on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.shield.client.KersainClientPresentation;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record KersainStatePacket(
	UUID owner,
	ResourceLocation dimension,
	long revision,
	int flags,
	long remainingTicks,
	int totalTicks,
	float healthFraction
) {
	public KersainStatePacket {
		// A null owner or dimension throws NullPointerException, also during decoding.
		Objects.requireNonNull(owner);
		Objects.requireNonNull(dimension);
		// Keeps only the low five bits, so flags run from 0 to 31; for example, 0x25 becomes 0x05.
		flags &= 0x1f;
		remainingTicks = Math.max(0L, remainingTicks);
		// Raised to at least 1; for example, both 0 and -5 become 1.
		totalTicks = Math.max(1, totalTicks);
		// Non-finite values become 0, and finite ones are clamped to 0..1; for example, 1.4F
		// becomes 1.0F and -0.2F becomes 0.0F.
		healthFraction = Float.isFinite(healthFraction)
			? Math.max(0.0F, Math.min(1.0F, healthFraction))
			: 0.0F;
	}

	public KersainStatePacket(FriendlyByteBuf buffer) {
		this(buffer.m_130259_(), buffer.m_130281_(), buffer.readLong(), buffer.m_130242_(),
			buffer.m_130258_(), buffer.m_130242_(), buffer.readFloat());
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130077_(owner);
		buffer.m_130085_(dimension);
		buffer.writeLong(revision);
		buffer.m_130130_(flags);
		buffer.m_130103_(remainingTicks);
		buffer.m_130130_(totalTicks);
		buffer.writeFloat(healthFraction);
	}

	public void handle(Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> KersainClientPresentation.accept(this)));
		ctx.get().setPacketHandled(true);
	}
}
