// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

// A packet channel within one process: a sent message is encoded into a FriendlyByteBuf (its id as
// the first byte), decoded again and handed to its handler. Messages to the server are handled with
// the local player as sender; messages to clients are handled only when this process is a client.
public class SimpleChannel {
    private record Codec<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, MSG> decoder,
                              BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    // The server-side player that stands for this process's client (set by the host).
    private static Supplier<ServerPlayer> localPlayer = () -> null;

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message id out of range 0..255: " + index);
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Message id " + index + " already used by " + byIndex.get(index).type().getName());
        }
        Codec<MSG> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    // The message types registered so far, in id order (a type registered twice appears twice).
    public java.util.List<Class<?>> getMessageTypes() {
        java.util.List<Class<?>> types = new java.util.ArrayList<>();
        new java.util.TreeMap<>(byIndex).values().forEach(codec -> types.add(codec.type()));
        return types;
    }

    public <MSG> void sendToServer(MSG message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get());
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    private Codec<?> codecFor(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Codec<?> codec = byType.get(c);
            if (codec != null) {
                return codec;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        Codec<MSG> codec = (Codec<MSG>) codecFor(message.getClass());
        if (codec == null) {
            System.err.println("[" + name + "] message not registered, dropped: " + message.getClass().getName());
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.index());
        codec.encoder().accept(message, buf);

        Codec<Object> received = (Codec<Object>) byIndex.get((int) buf.readUnsignedByte());
        Object decoded = received.decoder().apply(buf);
        buf.release();
        if (direction == NetworkDirection.PLAY_TO_CLIENT && FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler().accept(decoded, () -> context);
    }
}
