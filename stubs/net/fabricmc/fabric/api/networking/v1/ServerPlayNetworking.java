/*
 * Stand-in for Fabric API's ServerPlayNetworking, working like an integrated server in one JVM: a
 * payload sent to the player that the client plays is encoded with its S2C codec and decoded for
 * the client's receiver; payloads from the client reach the receivers registered here, on the
 * server thread.
 */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False, and the old receiver kept, when one is already registered for the id. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playC2S().codec(id) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + id.comp_2242() + "\" for C2S PLAY");
        }
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> id) {
        return PayloadTypeRegistry.playS2C().codec(id) != null && ClientPlayNetworking.player() == player
                && ClientPlayNetworking.hasReceiver(id);
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return RECEIVERS.containsKey(id);
    }

    /** Reaches the client only when the player is the one it plays, as packets to other connections would. */
    public static void send(class_3222 player, class_8710 payload) {
        class_8710 decoded = transfer(PayloadTypeRegistry.playS2C(), payload, player);
        if (ClientPlayNetworking.player() == player) ClientPlayNetworking.deliver(decoded);
    }

    /** The client's side of a C2S send: the server's receiver runs on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return;
        class_8710 decoded = transfer(PayloadTypeRegistry.playC2S(), payload, player);
        player.method_5682().execute(() -> handler.receive(decoded, () -> player));
    }

    /** Encodes the payload with the codec of its direction and decodes it again, as the wire would. */
    @SuppressWarnings("unchecked")
    public static class_8710 transfer(PayloadTypeRegistry<class_9129> registry, class_8710 payload, class_3222 player) {
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) registry.codec(payload.method_56479());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479().comp_2242() + " is not registered in this direction");
        class_9129 buf = new class_9129(Unpooled.buffer(), player.method_56673());
        codec.encode(buf, payload);
        class_8710 decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + payload.method_56479().comp_2242() + " was larger than I expected, found " + buf.readableBytes() + " bytes extra");
        }
        return decoded;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_3222 player();
    }
}
