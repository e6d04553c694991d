// Stand-in for the loader's network channel: every payload is encoded and decoded through its STREAM_CODEC,
// then handed to its registered handler on the receiving side's thread.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Imitates the payload channel: it registers codecs and handlers and, on each send, encodes and
 * decodes the payload at once and passes it to the handler through the current Game.
 */
public final class Network {
    private static final Map<ResourceLocation, Registration<?>> REGISTRY = new LinkedHashMap<>();

    private Network() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler, boolean toServer, String version) {
        // The version argument is ignored, so the two sides' versions are never matched as they
        // are in NeoForge.
        REGISTRY.put(type.id(), new Registration<>(codec, handler, toServer));
    }

    /** The registered payload ids, each with its direction. */
    public static Map<ResourceLocation, Boolean> registered() {
        Map<ResourceLocation, Boolean> ids = new LinkedHashMap<>();
        REGISTRY.forEach((id, registration) -> ids.put(id, registration.toServer()));
        return ids;
    }

    public static void toServer(CustomPacketPayload payload) {
        Delivery delivery = prepare(payload, true);
        Game.current().sendToServer(delivery::handle);
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Delivery delivery = prepare(payload, false);
        Game.current().sendToClient(player, delivery::handle, payload);
    }

    private static Delivery prepare(CustomPacketPayload payload, boolean toServer) {
        Registration<?> registration = REGISTRY.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + (toServer ? "to the server" : "to the client"));
        }
        return registration.wire(payload);
    }

    private interface Delivery {
        void handle(Player receiver);
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
                                                              boolean toServer) {
        @SuppressWarnings("unchecked")
        Delivery wire(CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
            codec.encode(buffer, (T) payload);
            T decoded = codec.decode(buffer);
            if (buffer.unwrap().isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.unwrap().readableBytes() + " bytes unread");
            }
            return receiver -> handler.handle(decoded, () -> receiver);
        }
    }
}
