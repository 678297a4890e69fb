/*
 * Carries one phase of a meteor visual, with an id, a second entity id, start and end points, a
 * duration and a radius. toBytes and the buffer constructor move these in the same order, and
 * handle hands the packet to ClientPacketHandler.playMeteorVfx on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record MeteorVfxPacket(UUID id, int horseId, Phase phase, Vec3 from, Vec3 to, int duration, float radius) {
	/**
	 * Sender and receiver must share this exact constant list, because the phase is written as an
	 * enum and read back against Phase.class.
	 */
	public enum Phase {
		LAUNCH, EMBED, PULL, IMPACT, STOP, STOMP, DIVE, HOLD, ASCENT, PRE_THROW
	}

	public MeteorVfxPacket(FriendlyByteBuf buffer) {
		this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130066_(Phase.class),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			buffer.m_130242_(), buffer.readFloat());
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130077_(id);
		buffer.m_130130_(horseId);
		buffer.m_130068_(phase);
		// Each vector is flattened to three doubles in x, y, z order, and the buffer constructor
		// rebuilds it the same way.
		buffer.writeDouble(from.f_82479_); buffer.writeDouble(from.f_82480_); buffer.writeDouble(from.f_82481_);
		buffer.writeDouble(to.f_82479_); buffer.writeDouble(to.f_82480_); buffer.writeDouble(to.f_82481_);
		buffer.m_130130_(duration); buffer.writeFloat(radius);
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> ClientPacketHandler.playMeteorVfx(this));
		context.setPacketHandled(true);
	}
}
