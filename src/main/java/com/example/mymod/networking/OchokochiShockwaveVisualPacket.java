/*
 * Sends one shockwave visual to the client. create builds the packet from a centre vector, which
 * is stored as three doubles. toBytes and the buffer constructor transmit all nine fields in one
 * order. handle rebuilds the centre and passes everything to OchokochiShockwaveRenderer.add on the
 * main thread, only on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.Ochokochi.client.OchokochiShockwaveRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class OchokochiShockwaveVisualPacket {
	private final int ownerId;
	private final double x;
	private final double y;
	private final double z;
	private final float radius;
	private final int variant;
	private final boolean enhanced;
	private final float yaw;
	/**
	 * Passed through unchanged to the renderer, so the client receives the same seed the sender
	 * chose.
	 */
	private final long seed;

	/**
	 * Private, so senders go through create; the centre is split into x, y, z here because no Vec3
	 * is kept as a field.
	 */
	private OchokochiShockwaveVisualPacket(int ownerId, Vec3 center, float radius, int variant, boolean enhanced, float yaw, long seed) {
		this.ownerId = ownerId;
		this.x = center.f_82479_;
		this.y = center.f_82480_;
		this.z = center.f_82481_;
		this.radius = radius;
		this.variant = variant;
		this.enhanced = enhanced;
		this.yaw = yaw;
		this.seed = seed;
	}

	/**
	 * These reads mirror toBytes field for field, so adding a field means changing both methods in
	 * the same position.
	 */
	public OchokochiShockwaveVisualPacket(FriendlyByteBuf buffer) {
		this.ownerId = buffer.m_130242_();
		this.x = buffer.readDouble();
		this.y = buffer.readDouble();
		this.z = buffer.readDouble();
		this.radius = buffer.readFloat();
		this.variant = buffer.m_130242_();
		this.enhanced = buffer.readBoolean();
		this.yaw = buffer.readFloat();
		this.seed = buffer.readLong();
	}

	public static OchokochiShockwaveVisualPacket create(int ownerId, Vec3 center, float radius, int variant, boolean enhanced, float yaw, long seed) {
		return new OchokochiShockwaveVisualPacket(ownerId, center, radius, variant, enhanced, yaw, seed);
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130130_(ownerId);
		buffer.writeDouble(x);
		buffer.writeDouble(y);
		buffer.writeDouble(z);
		buffer.writeFloat(radius);
		buffer.m_130130_(variant);
		buffer.writeBoolean(enhanced);
		buffer.writeFloat(yaw);
		buffer.writeLong(seed);
	}

	public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> OchokochiShockwaveRenderer.add(ownerId, new Vec3(x, y, z), radius, variant, enhanced, yaw, seed)));
		context.setPacketHandled(true);
		// Returns true once the packet is marked handled; the renderer call happens later, when
		// the queued task runs.
		return true;
	}
}
