// Stand-in for Forge's SimpleChannel: just what this mod calls.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A channel whose other end is in this process: a send encodes the message into a FriendlyByteBuf (with its id
 * byte), decodes it with the registered decoder and runs the handler with a NetworkEvent.Context on the receiving
 * side. To the server: sender = the ServerPlayer with the client player's UUID. To a client: only the player whose
 * UUID is the client player's receives it; sent before the client is up, it is delivered when its player logs in.
 */
public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    private final List<Map.Entry<UUID, FriendlyByteBuf>> pending = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        // Each channel listens here for the client player's login, cancelled events included, to
        // deliver held messages; Forge's SimpleChannel registers no such listener.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ClientPlayerNetworkEvent.LoggingIn.class,
                e -> flushPending(e.getPlayer().m_20148_()));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private synchronized void add(Message<?> message) {
        if (byId.putIfAbsent(message.id() & 0xff, message) != null || byType.putIfAbsent(message.type(), message) != null) {
            throw new IllegalArgumentException("Channel " + name + ": message id " + message.id() + " or type "
                    + message.type().getName() + " registered twice");
        }
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, null);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : new ArrayList<>(target.players())) {
            deliver(message, target.getDirection(), player);
        }
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer target) {
        Message<?> registered = byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        }
        if (registered.direction() != null && registered.direction() != direction) {
            System.err.println("[SimpleChannel " + name + "] " + message.getClass().getSimpleName()
                    + " is registered for " + registered.direction() + ", not " + direction + ": dropped");
            return;
        }
        ServerPlayer sender = null;
        UUID clientPlayer = clientPlayerId();
        // With no client player, as on a dedicated-server run, nothing is delivered now, apart
        // from messages held for a client that is still connecting; Forge would send them over
        // each player's connection.
        if (clientPlayer == null) {
            if (direction == NetworkDirection.PLAY_TO_CLIENT && FMLEnvironment.dist == Dist.CLIENT) {
                // The client is still connecting: the message waits, as it would in the connection.
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                encode(registered, message, buf);
                pending.add(Map.entry(target.m_20148_(), buf));
            }
            return;
        }
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            sender = server == null ? null : server.m_6846_().m_11259_(clientPlayer);
            if (sender == null) {
                return;
            }
        } else if (!clientPlayer.equals(target.m_20148_())) {
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode(registered, message, buf);
        // The handler runs before send or sendToServer returns, on the calling thread, whereas in
        // Forge the receiving side handles the message later, after it crosses the network.
        receive(buf, direction, sender);
    }

    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Message<?> received = byId.get(buf.readUnsignedByte() & 0xff);
        handle(received, buf, new NetworkEvent.Context(direction, sender));
    }

    /** Delivers what was sent to the client's player before its client was up. */
    private void flushPending(UUID clientPlayer) {
        List<Map.Entry<UUID, FriendlyByteBuf>> waiting = new ArrayList<>(pending);
        pending.clear();
        for (Map.Entry<UUID, FriendlyByteBuf> e : waiting) {
            if (e.getKey().equals(clientPlayer)) {
                receive(e.getValue(), NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    private static UUID clientPlayerId() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }

    @SuppressWarnings("unchecked")
    private static <M> void encode(Message<M> message, Object value, FriendlyByteBuf buf) {
        buf.writeByte(message.id() & 0xff);
        message.encoder().accept((M) value, buf);
    }

    private static <M> void handle(Message<M> message, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M decoded = message.decoder().apply(buf);
        message.consumer().accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread (here: at once) and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> ctx.get().enqueueWork(() -> {
                handler.accept(msg, ctx);
                ctx.get().setPacketHandled(true);
            });
            return this;
        }

        public void add() {
            // A missing decoder hands the handler a null message here; in Forge, when nothing is
            // decoded the handler is not called.
            channel.add(new Message<>(id, type, direction, encoder == null ? (m, b) -> { } : encoder,
                    decoder == null ? b -> null : decoder, consumer));
        }
    }
}
