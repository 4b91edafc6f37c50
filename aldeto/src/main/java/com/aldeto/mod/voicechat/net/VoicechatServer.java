/*
 * Relays voice and position datagrams between players over one UDP socket. start binds the socket
 * and spawns a daemon thread that reads packets; each packet is parsed by handlePacket and stored
 * in the per-player ClientState map. Audio is then fanned out by relayAudio, and position updates
 * by relayPosition. Game-side code feeds the same map through registerClient,
 * updateClientSkillLevel and setClientPosition. stop clears it. Every reply goes to the last UDP
 * address seen from each player, so a client only receives once it has sent at least one packet.
 */
package com.aldeto.mod.voicechat.net;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.voicechat.api.VoicechatIntegration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP 语音转发服务器。
 * <p>
 * 持有客户端注册表与位置缓存；通过单例访问。
 */
public class VoicechatServer {
    private static VoicechatServer INSTANCE;

    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static VoicechatServer get() {
        if (INSTANCE == null) INSTANCE = new VoicechatServer();
        return INSTANCE;
    }

    private DatagramSocket socket;
    private Thread receiveThread;
    private volatile boolean running = false;
    /**
     * Size of the receive buffer; receiveLoop reads it once when the thread starts, so a later
     * change affects only the next start.
     */
    private int maxPacketSize = 4096;

    /**
     * Keyed by player UUID; a concurrent map because the receive thread and game-side callers add,
     * update and remove entries at the same time.
     */
    private final Map<UUID, ClientState> clients = new ConcurrentHashMap<>();

    /**
     * 启动 UDP 监听线程。
     */
    public boolean start(int port, int maxPacketSize) {
        // Binds the port and starts the receive thread, returning false if the bind fails.
        try {
            socket = new DatagramSocket(port);
            socket.setReceiveBufferSize(65536);
            socket.setSendBufferSize(65536);
            // Assigned before the thread starts because receiveLoop sizes its buffer from this
            // field once.
            this.maxPacketSize = maxPacketSize;
            running = true;
            receiveThread = new Thread(this::receiveLoop, "aldeto-voicechat-udp");
            receiveThread.setDaemon(true);
            receiveThread.start();
            return true;
        } catch (SocketException e) {
            AldeToMod.LOGGER.error("[Voicechat] Failed to bind UDP port {}: {}", port, e.toString());
            return false;
        }
    }

    /**
     * running is cleared before the socket closes so the SocketException that unblocks receive
     * ends the loop without logging a warning; join waits at most 500 ms.
     */
    public void stop() {
        running = false;
        if (socket != null) socket.close();
        if (receiveThread != null) {
            try { receiveThread.join(500); } catch (InterruptedException ignored) {}
        }
        clients.clear();
    }

    public boolean isRunning() {
        return running && socket != null && !socket.isClosed();
    }

    public boolean isPlayerRegistered(UUID playerUuid) {
        return clients.containsKey(playerUuid);
    }

    /**
     * An existing entry keeps its cached position and address and only gets the new skill level.
     */
    public void registerClient(UUID uuid, int skillLevel) {
        ClientState existing = clients.get(uuid);
        if (existing != null) existing.skillLevel = skillLevel;
        else clients.put(uuid, new ClientState(skillLevel));
    }

    public void unregisterClient(UUID uuid) {
        clients.remove(uuid);
    }

    public void updateClientSkillLevel(UUID uuid, int level) {
        ClientState s = clients.get(uuid);
        if (s != null) s.skillLevel = level;
    }

    /**
     * Does nothing for an unregistered UUID, so a position set before registerClient is lost.
     */
    public void setClientPosition(UUID uuid, float x, float y, float z, String dimension) {
        ClientState s = clients.get(uuid);
        if (s != null) { s.x = x; s.y = y; s.z = z; s.dimension = dimension; }
    }

    private void receiveLoop() {
        // One buffer is reused for every datagram; a datagram longer than maxPacketSize is
        // truncated by the socket.
        byte[] buf = new byte[maxPacketSize];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        while (running && socket != null && !socket.isClosed()) {
            try {
                socket.receive(pkt);
                // The payload is copied out because buf is overwritten by the next receive.
                byte[] copy = new byte[pkt.getLength()];
                System.arraycopy(pkt.getData(), 0, copy, 0, pkt.getLength());
                SocketAddress addr = pkt.getSocketAddress();
                handlePacket(copy, addr);
            } catch (IOException e) {
                // Any receive error ends the loop, including the close done by stop.
                if (running) AldeToMod.LOGGER.warn("[Voicechat] UDP receive error: {}", e.toString());
                break;
            }
        }
    }

    /**
     * Every packet starts with a 17-byte header: the type byte followed by the 16-byte sender id;
     * shorter datagrams are dropped.
     */
    private void handlePacket(byte[] data, SocketAddress from) {
        if (data.length < 17) return;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte type = bb.get();
        UUID senderId = VoicePacket.readUuid(bb);

        // A packet from an unknown sender registers it with skill level 1, so clients can talk
        // before the game side registers them.
        ClientState state = clients.get(senderId);
        if (state == null) {
            // 未注册的发送者自动注册
            state = new ClientState(1);
            clients.put(senderId, state);
        }
        // Updated on every packet so relays follow the sender's most recent address and port.
        state.lastAddress = from;

        // Type 0 is proximity audio: header, 2-byte sequence, 4-byte level, 4-byte length, then
        // the audio, which starts at byte 27.
        if (type == 0) {
            if (data.length < 27) return;
            short seq = bb.getShort();
            int level = bb.getInt();
            int length = bb.getInt();
            // Rejects a negative length or one longer than the bytes after offset 27, e.g. a
            // 100-byte packet allows at most 73.
            if (length < 0 || length > data.length - 27) return;
            byte[] audio = new byte[length];
            System.arraycopy(data, 27, audio, 0, length);
            relayAudio(senderId, seq, level, audio, null);

        } else if (type == 3) {
            if (data.length < 43) return;
            UUID targetId = VoicePacket.readUuid(bb);
            short seq = bb.getShort();
            int level = bb.getInt();
            int length = bb.getInt();
            if (length < 0 || length > data.length - 43) return;
            byte[] audio = new byte[length];
            System.arraycopy(data, 43, audio, 0, length);
            relayAudio(senderId, seq, level, audio, targetId);

        } else if (type == 1) {
            if (data.length < 33) return;
            float x = bb.getFloat();
            float y = bb.getFloat();
            float z = bb.getFloat();
            int dimLen = bb.getInt();
            // The dimension name is capped at 64 bytes and must fit in the packet.
            if (dimLen < 0 || dimLen > 64 || data.length < 33 + dimLen) return;
            byte[] dimBytes = new byte[dimLen];
            System.arraycopy(data, 33, dimBytes, 0, dimLen);
            String dimension = new String(dimBytes, StandardCharsets.UTF_8);
            state.x = x; state.y = y; state.z = z; state.dimension = dimension;
            // The original bytes are forwarded unchanged, so receivers parse the same layout.
            relayPosition(senderId, data);
        }
    }

    /**
     * Rebuilds the packet through VoicePacket and sends it either to one target or to every nearby
     * player.
     */
    private void relayAudio(UUID senderId, short seq, int level, byte[] audio, UUID targetId) {
        ClientState sender = clients.get(senderId);
        if (sender == null) {
            AldeToMod.LOGGER.warn("[Voicechat] relayAudio: sender {} not registered", senderId);
            return;
        }

        byte[] out;
        if (targetId != null) {
            out = VoicePacket.buildAudioTargetedPacket(senderId, targetId, seq, level, audio);
        } else {
            out = VoicePacket.buildAudioPacket(senderId, seq, level, audio);
        }

        int sent = 0;
        int skipped = 0;

        // Targeted audio skips the dimension and distance checks and is silently dropped if the
        // target has no known address.
        if (targetId != null) {
            ClientState receiver = clients.get(targetId);
            if (receiver != null && receiver.lastAddress != null) {
                try {
                    DatagramPacket outPkt = new DatagramPacket(out, out.length, receiver.lastAddress);
                    socket.send(outPkt);
                    sent++;
                } catch (IOException e) {
                    AldeToMod.LOGGER.warn("[Voicechat] relayAudio targeted send to {} failed: {}", targetId, e.toString());
                }
            }
            return;
        }

        // Broadcast sends to every other client that has an address, is in the sender's dimension
        // and is within range.
        for (var entry : clients.entrySet()) {
            UUID receiverId = entry.getKey();
            if (receiverId.equals(senderId)) continue;
            ClientState receiver = entry.getValue();
            if (receiver.lastAddress == null) { skipped++; continue; }
            if (!sender.dimension.equals(receiver.dimension)) { skipped++; continue; }

            // Euclidean distance between cached positions, e.g. sender (0,0,0) and receiver
            // (3,4,0) gives 5.
            double distance = Math.sqrt(
                    Math.pow(sender.x - receiver.x, 2) +
                    Math.pow(sender.y - receiver.y, 2) +
                    Math.pow(sender.z - receiver.z, 2));

            // Range depends only on the sender's skill level, so a higher-level speaker is heard
            // farther away.
            double maxR = VoicechatIntegration.getMaxRadius(sender.skillLevel);
            if (distance > maxR) { skipped++; continue; }

            try {
                DatagramPacket outPkt = new DatagramPacket(out, out.length, receiver.lastAddress);
                socket.send(outPkt);
                sent++;
            } catch (IOException e) {
                AldeToMod.LOGGER.warn("[Voicechat] relayAudio send to {} failed: {}", receiverId, e.toString());
            }
        }
    }

    /**
     * Sends the raw position packet to every other addressed client in the same dimension, with no
     * distance limit; send errors are ignored.
     */
    private void relayPosition(UUID senderId, byte[] rawPacket) {
        ClientState sender = clients.get(senderId);
        if (sender == null) return;
        for (var entry : clients.entrySet()) {
            UUID receiverId = entry.getKey();
            if (receiverId.equals(senderId)) continue;
            ClientState receiver = entry.getValue();
            if (receiver.lastAddress == null) continue;
            if (!sender.dimension.equals(receiver.dimension)) continue;
            try {
                DatagramPacket outPkt = new DatagramPacket(rawPacket, rawPacket.length, receiver.lastAddress);
                socket.send(outPkt);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Fields are volatile because the receive thread and game-side callers write them from
     * different threads.
     */
    private static class ClientState {
        volatile int skillLevel = 1;
        volatile float x, y, z;
        volatile String dimension = "";
        volatile SocketAddress lastAddress = null;

        ClientState(int skillLevel) { this.skillLevel = skillLevel; }
    }
}
