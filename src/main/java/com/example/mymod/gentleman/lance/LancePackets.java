/*
 * Defines the lance's network messages as records, each with a constructor that reads from a
 * buffer, an encode method that writes to one, and a handle method. Input goes from client to
 * server and is passed to LanceCombat on the server thread; State, Visual, Cue and Mark go from
 * server to client and are dispatched to client-side handlers. In every record the reading
 * constructor must consume fields in exactly the order and width that encode writes them, or every
 * later field is misread.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.gentleman.lance.client.LanceFx;
import com.example.mymod.gentleman.lance.client.LancePresentation;
import com.example.mymod.gentleman.lance.client.LanceShouts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The lance's network messages: client input, and server-to-client state, pose, cue and
 * mark updates.
 */
public final class LancePackets {
    /**
     * Only a holder for the message records; never instantiated.
     */
    private LancePackets() {
    }

    /** A hand gesture; {@code kind} is one of the constants below. */
    public record Input(int kind, long sequence) {
        /**
         * Gesture codes carried in kind, sent as a single byte.
         */
        public static final int ATTACK_PRESS = 0;
        public static final int ATTACK_RELEASE = 1;
        public static final int USE_TAP = 2;
        public static final int USE_HOLD = 3;
        public static final int USE_PRESS = 4;

        public Input(FriendlyByteBuf buf) {
            this(buf.readByte(), buf.m_130258_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(this.kind);
            buf.m_130103_(this.sequence);
        }

        /**
         * The sender is captured on the network thread, and the combat call is queued onto the
         * main game thread so it runs alongside world ticking; a null sender, meaning the message
         * did not come from a player, is ignored.
         */
        public void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer sender = context.get().getSender();
            context.get().enqueueWork(() -> {
                if (sender != null) {
                    LanceCombat.input(sender, this.kind, this.sequence);
                }
            });
            // Marked handled right away, before the queued work has run.
            context.get().setPacketHandled(true);
        }
    }

    /** Everything the HUD needs. */
    public record State(int chosen, int cooldown, int cooldownTotal, int skill, int stage, int jumps,
            int waves, int kills, float shield, float shieldMax, float valor, float constancy,
            int lockedSlot, int remaining) {
        /**
         * chosen, skill, stage, jumps, waves and lockedSlot travel as single signed bytes, so only
         * values from -128 to 127 survive the round trip: a lockedSlot of -1 is written as 0xFF
         * and read back as -1, while 200 would come back as -56.
         */
        public State(FriendlyByteBuf buf) {
            this(buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readByte(), buf.m_130242_(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readByte(), buf.m_130242_());
        }

        /**
         * Default state used before any update arrives, with -1 for valor, constancy and
         * lockedSlot and 1 for cooldownTotal.
         */
        public static final State EMPTY = new State(0, 0, 1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0);

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(this.chosen);
            buf.m_130130_(this.cooldown);
            buf.m_130130_(this.cooldownTotal);
            buf.writeByte(this.skill);
            buf.writeByte(this.stage);
            buf.writeByte(this.jumps);
            buf.writeByte(this.waves);
            buf.m_130130_(this.kills);
            buf.writeFloat(this.shield);
            buf.writeFloat(this.shieldMax);
            buf.writeFloat(this.valor);
            buf.writeFloat(this.constancy);
            buf.writeByte(this.lockedSlot);
            buf.m_130130_(this.remaining);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // unsafeRunWhenOn runs the inner supplier only on the client, and the client-only
            // handler class is referenced only inside that nested lambda, so it is never loaded on
            // a dedicated server, where the message does nothing.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LanceClient.accept(this)));
            context.get().setPacketHandled(true);
        }
    }

    /** A body pose, and where that pose means the body is. */
    public record Visual(int entityId, int action, int flags, Vec3 point, float yaw) {
        /**
         * action and flags must each fit one signed byte; point is carried as three full doubles
         * and yaw as a float.
         */
        public Visual(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.readByte(), buf.readByte(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readFloat());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.writeByte(this.action);
            buf.writeByte(this.flags);
            buf.writeDouble(this.point.f_82479_);
            buf.writeDouble(this.point.f_82480_);
            buf.writeDouble(this.point.f_82481_);
            buf.writeFloat(this.yaw);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LancePresentation.accept(this)));
            context.get().setPacketHandled(true);
        }
    }

    /** A one-off cue on a body: a shout or a parry. */
    public record Cue(int entityId, int kind, int arg) {
        /**
         * Values for kind; arg is passed through unchanged and its meaning depends on the kind.
         */
        public static final int SHOUT = 0;
        public static final int PARRY = 1;

        public Cue(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.readByte(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.writeByte(this.kind);
            buf.m_130130_(this.arg);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LanceShouts.cue(this)));
            context.get().setPacketHandled(true);
        }
    }

    /** A mark's stacks and remaining ticks on a body. */
    public record Mark(int entityId, int stacks, int ticks) {
        /**
         * stacks travels as a single byte, while ticks uses the same integer encoding as the
         * entity id.
         */
        public Mark(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.readByte(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.writeByte(this.stacks);
            buf.m_130130_(this.ticks);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LanceFx.mark(this)));
            context.get().setPacketHandled(true);
        }
    }
}
