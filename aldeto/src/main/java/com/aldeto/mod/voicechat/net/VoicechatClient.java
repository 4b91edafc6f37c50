/*
 * Sends this player's position and Opus-encoded microphone frames over one connected UDP socket,
 * and hands datagrams from the server to two listeners. start must run first: it creates the
 * encoder and socket and starts a daemon thread running receiveLoop, which parses each datagram in
 * handlePacket and calls whichever listener is set at that moment. The volatile running flag is
 * shared with that thread. stop clears the flag and closes the socket, which ends a blocked
 * receive, and sends are dropped while the flag is clear.
 */
package com.aldeto.mod.voicechat.net;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.voicechat.codec.OpusEncoder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * UDP 语音客户端：把本地位置和 Opus 编码后的麦克风帧发给 {@link VoicechatServer}，
 * 并把服务器转发来的音频 / 位置交给监听器。包格式见 {@link VoicePacket}。
 */
public class VoicechatClient {

    public interface FrameListener {
        /** Proximity audio relayed from another player (Opus data), sent at the speaker's telepathy level. */
        void onRemoteFrame(UUID speakerId, int level, byte[] audioData);

        /** Audio sent to this player only (Opus data). */
        void onRemoteTargetedFrame(UUID speakerId, byte[] audioData);
    }

    public interface PositionListener {
        void onRemotePosition(UUID speakerId, float x, float y, float z, String dimension);
    }

    private DatagramSocket socket;
    private Thread receiveThread;
    private volatile boolean running = false;
    private UUID playerUuid;
    private OpusEncoder encoder;
    /**
     * Advanced only inside the synchronized sendAudioFrame. As a short it wraps, so the packet
     * after 32767 carries -32768.
     */
    private short seq = 0;

    /**
     * Volatile because the receive thread reads these while other threads set them. While a
     * listener is null, its packets are dropped.
     */
    private volatile FrameListener listener;
    private volatile PositionListener positionListener;

    /**
     * Opens a UDP socket towards {@code host:port} and starts the receive thread.
     *
     * @return {@code false} (logged) if the socket or the encoder could not be created
     */
    public boolean start(String host, int port, UUID playerUuid) {
        try {
            this.playerUuid = playerUuid;
            this.encoder = new OpusEncoder();
            socket = new DatagramSocket();
            // Connecting fixes the peer, so send needs no address and receive only accepts
            // datagrams from that address.
            socket.connect(new InetSocketAddress(host, port));
            running = true;
            receiveThread = new Thread(this::receiveLoop, "aldeto-voicechat-client");
            receiveThread.setDaemon(true);
            receiveThread.start();
            return true;
        } catch (Exception e) {
            AldeToMod.LOGGER.warn("[Voicechat] UDP client start failed ({}:{}): {}", host, port, e.toString());
            // Undoes whatever part of start succeeded; stop checks socket, thread and encoder for
            // null.
            stop();
            return false;
        }
    }

    public void stop() {
        running = false;
        if (socket != null) socket.close();
        if (receiveThread != null) {
            // Closing the socket makes a blocked receive throw, so the thread normally ends well
            // within this wait.
            try { receiveThread.join(500); } catch (InterruptedException ignored) {}
        }
        if (encoder != null) encoder.close();
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void setPositionListener(PositionListener listener) {
        this.positionListener = listener;
    }

    /**
     * Encodes one 20 ms frame (960 float samples) and sends it; to {@code targetUuid} only when non-null.
     */
    public synchronized void sendAudioFrame(int level, float[] pcm, UUID targetUuid) {
        if (!running) return;
        byte[] opus = encoder.encode(pcm);
        if (opus == null) return;
        // Taken only after a successful encode, so a frame that failed to encode uses no sequence
        // number.
        short s = seq++;
        send(targetUuid != null
                ? VoicePacket.buildAudioTargetedPacket(playerUuid, targetUuid, s, level, opus)
                : VoicePacket.buildAudioPacket(playerUuid, s, level, opus));
    }

    public void sendPosition(float x, float y, float z, String dimension) {
        if (!running) return;
        send(VoicePacket.buildPositionPacket(playerUuid, x, y, z, dimension));
    }

    private void send(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length));
        } catch (IOException e) {
            // Send errors raised while stopping are not logged.
            if (running) AldeToMod.LOGGER.warn("[Voicechat] UDP send failed: {}", e.toString());
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[4096];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        while (running && !socket.isClosed()) {
            try {
                // receive shrinks the packet length to the last datagram's size, so it is reset to
                // 4096 each time; longer datagrams are cut to 4096 bytes.
                pkt.setLength(buf.length);
                socket.receive(pkt);
                // The exact-size copy lets handlePacket use data.length as the datagram's length
                // in its bounds checks.
                byte[] copy = new byte[pkt.getLength()];
                System.arraycopy(pkt.getData(), 0, copy, 0, pkt.getLength());
                handlePacket(copy);
            } catch (SocketException e) {
                // Closed by stop(), or the server port is unreachable for now.
                if (socket.isClosed()) break;
            } catch (IOException e) {
                // Any other I/O error ends the loop, logged only if stop was not the cause.
                if (running) AldeToMod.LOGGER.warn("[Voicechat] UDP client receive error: {}", e.toString());
                break;
            } catch (RuntimeException e) {
                // A runtime exception from a listener is logged, and the loop goes on with the
                // next datagram.
                AldeToMod.LOGGER.warn("[Voicechat] UDP client listener threw: {}", e.toString());
            }
        }
    }

    private void handlePacket(byte[] data) {
        // 17 bytes are the type byte and sender UUID that every packet starts with.
        if (data.length < 17) return;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte type = bb.get();
        UUID speakerId = VoicePacket.readUuid(bb);

        if (type == VoicePacket.TYPE_AUDIO || type == VoicePacket.TYPE_AUDIO_TARGETED) {
            boolean targeted = type == VoicePacket.TYPE_AUDIO_TARGETED;
            int header = targeted ? 43 : 27;
            if (data.length < header) return;
            if (targeted) VoicePacket.readUuid(bb); // target: this client
            bb.getShort(); // seq
            int level = bb.getInt();
            int length = bb.getInt();
            // Rejects a negative or overlong declared length. For example, 27 header bytes plus 40
            // bytes of data allow a length of at most 40.
            if (length < 0 || length > data.length - header) return;
            byte[] audio = new byte[length];
            bb.get(audio);
            FrameListener l = listener;
            if (l == null) return;
            // The level is read for both kinds but passed on only for untargeted audio.
            if (targeted) l.onRemoteTargetedFrame(speakerId, audio);
            else l.onRemoteFrame(speakerId, level, audio);

        } else if (type == VoicePacket.TYPE_POSITION) {
            if (data.length < 33) return;
            float x = bb.getFloat();
            float y = bb.getFloat();
            float z = bb.getFloat();
            int dimLen = bb.getInt();
            // Same bound for the dimension: with 33 header bytes plus 19, dimLen may be at most
            // 19.
            if (dimLen < 0 || dimLen > data.length - 33) return;
            byte[] dim = new byte[dimLen];
            bb.get(dim);
            PositionListener l = positionListener;
            if (l != null) l.onRemotePosition(speakerId, x, y, z, new String(dim, StandardCharsets.UTF_8));
        }
    }
}
