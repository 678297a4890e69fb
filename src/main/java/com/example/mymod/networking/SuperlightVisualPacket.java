/*
 * Carries one superlight visual event to the client. It holds a numbered type, the owner's UUID, a
 * target entity id, two points, an appearance profile, a seed and an extra int. toBytes and the
 * buffer constructor move these in one order. handle runs valid on the main thread and, only if it
 * passes, hands the packet to SuperlightVisualRenderer on the client dist; packets that fail are
 * silently dropped.
 */
package com.example.mymod.networking;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.Superlight.client.SuperlightVisualRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class SuperlightVisualPacket {
	/**
	 * valid accepts exactly MARK_SYNC through ANCHOR_CLEAR, so a new type code needs that upper
	 * bound moved along with it.
	 */
	public static final int MARK_SYNC = 0;
	public static final int MARK_CLEAR = 1;
	public static final int CHAIN = 2;
	public static final int TELEPORT = 3;
	public static final int IMPACT = 4;
	public static final int SHOT = 5;
	public static final int ANCHOR = 6;
	public static final int ANCHOR_CLEAR = 7;
	/**
	 * A separate set of codes from the type codes above: the same numbers here carry a different
	 * meaning.
	 */
	public static final int CLEAR_EXPIRED = 0;
	public static final int CLEAR_PASSAGE = 1;

	public static final int PASSAGE = 0;
	public static final int RETURN = 1;

	/**
	 * Exclusive upper bound for extra, checked in valid; 0 to 4095 pass, and 4096 fails.
	 */
	private static final int MAX_EXTRA = 4096;

	private final int type;
	private final UUID ownerId;
	private final int targetId;
	private final Vec3 start;
	private final Vec3 end;
	private final int profile;
	private final long seed;
	private final int extra;

	public SuperlightVisualPacket(int type, UUID ownerId, int targetId, Vec3 start, Vec3 end, int profile, long seed) {
		// Short form that sets extra to 0.
		this(type, ownerId, targetId, start, end, profile, seed, 0);
	}

	public SuperlightVisualPacket(int type, UUID ownerId, int targetId, Vec3 start, Vec3 end,
			int profile, long seed, int extra) {
		this.type = type;
		this.ownerId = ownerId;
		this.targetId = targetId;
		this.start = start;
		this.end = end;
		this.profile = profile;
		this.seed = seed;
		this.extra = extra;
	}

	public SuperlightVisualPacket(FriendlyByteBuf buffer) {
		// type is written as one byte and read back unsigned, so only values 0 to 255 come back
		// unchanged.
		this(buffer.readUnsignedByte(), buffer.m_130259_(), buffer.m_130242_(),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
			buffer.m_130242_(), buffer.readLong(), buffer.m_130242_());
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.writeByte(type);
		buffer.m_130077_(ownerId);
		buffer.m_130130_(targetId);
		buffer.writeDouble(start.f_82479_);
		buffer.writeDouble(start.f_82480_);
		buffer.writeDouble(start.f_82481_);
		buffer.writeDouble(end.f_82479_);
		buffer.writeDouble(end.f_82480_);
		buffer.writeDouble(end.f_82481_);
		buffer.m_130130_(profile);
		buffer.writeLong(seed);
		buffer.m_130130_(extra);
	}

	public int type() { return type; }

	public UUID ownerId() { return ownerId; }

	public int targetId() { return targetId; }

	public Vec3 start() { return start; }

	public Vec3 end() { return end; }

	public int profile() { return profile; }

	public long seed() { return seed; }

	public int extra() { return extra; }

	/** Checks the decoded fields before they reach the client renderer. */
	public boolean valid() {
		// A targetId of -1 is accepted alongside non-negative ids. Any NaN or infinite coordinate
		// in start or end, or a profile rejected by SuperlightAppearanceResolver, fails the whole
		// packet.
		return type >= MARK_SYNC && type <= ANCHOR_CLEAR
			&& targetId >= -1
			&& extra >= 0 && extra < MAX_EXTRA
			&& finite(start) && finite(end)
			&& SuperlightAppearanceResolver.validProfile(profile);
	}

	public boolean handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			// Validation runs inside the queued task, so a failing packet is still marked handled
			// but never reaches the renderer.
			if (valid()) {
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuperlightVisualRenderer.accept(this));
			}
		});
		context.setPacketHandled(true);
		return true;
	}

	private static boolean finite(Vec3 value) {
		// Each axis is checked on its own; for example, (1, NaN, 0) fails on y.
		return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
	}
}
