/*
 * Waits until the server reports both players registered, then checks that B receives each of A's
 * two tone frames. Each frame must carry A's UUID and be byte-identical to an independent
 * encoder's output, and the second must decode to 960 samples near the sent level. The finally
 * block stops both clients and the server even when an assertion fails.
 */
package com.aldeto.mod.voicechat;

import com.aldeto.mod.voicechat.codec.OpusDecoder;
import com.aldeto.mod.voicechat.codec.OpusEncoder;
import com.aldeto.mod.voicechat.net.VoicechatClient;
import com.aldeto.mod.voicechat.net.VoicechatServer;

import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two clients and the server on 127.0.0.1: both send a position, one sends an Opus frame, and the
 * server relays it to the other, which decodes it. No microphone or speaker is opened.
 */
class VoicechatRelayTest {

    @Test
    void serverRelaysAudioToSecondClient() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the probe is closed so the server
        // can bind that number.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        VoicechatServer server = VoicechatServer.get();
        assertTrue(server.start(port, 4096));

        UUID speaker = UUID.randomUUID();
        UUID listener = UUID.randomUUID();
        VoicechatClient a = new VoicechatClient();
        VoicechatClient b = new VoicechatClient();
        BlockingQueue<Object[]> audioAtB = new LinkedBlockingQueue<>();
        BlockingQueue<UUID> positionsAtA = new LinkedBlockingQueue<>();
        try {
            assertTrue(a.start("127.0.0.1", port, speaker));
            assertTrue(b.start("127.0.0.1", port, listener));
            a.setPositionListener((id, x, y, z, dim) -> positionsAtA.add(id));
            b.setListener(new VoicechatClient.FrameListener() {
                @Override public void onRemoteFrame(UUID id, int level, byte[] audio) { audioAtB.add(new Object[] {id, audio}); }
                @Override public void onRemoteTargetedFrame(UUID id, byte[] audio) {}
            });

            a.sendPosition(0f, 64f, 0f, "minecraft:overworld");
            b.sendPosition(3f, 64f, 4f, "minecraft:overworld");
            long deadline = System.currentTimeMillis() + 3000;
            // Polls every 10 ms until both players are registered or 3 s pass; a timeout is not
            // itself a failure, and the next assertion reports it.
            while (!(server.isPlayerRegistered(speaker) && server.isPlayerRegistered(listener))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(listener, positionsAtA.poll(3, TimeUnit.SECONDS), "B's position relayed to A");

            // 20 ms of a 440 Hz tone; the second frame is checked (the first carries the codec's delay).
            float[] pcm = new float[960];
            // This separate encoder gets the same frames in the same order as A's, so its packets
            // are expected to equal the relayed ones.
            OpusEncoder probeEncoder = new OpusEncoder();
            OpusDecoder decoder = new OpusDecoder();
            float[] decoded = null;
            for (int frame = 0; frame < 2; frame++) {
                for (int i = 0; i < pcm.length; i++) {
                    // frame * 960 + i carries the phase on across frames, so the two frames form
                    // one continuous tone of amplitude 0.5.
                    pcm[i] = 0.5f * (float) Math.sin(2 * Math.PI * 440 * (frame * 960 + i) / 48000.0);
                }
                a.sendAudioFrame(1, pcm, null);
                Object[] got = audioAtB.poll(3, TimeUnit.SECONDS);
                assertNotNull(got, "audio relayed to B");
                assertEquals(speaker, got[0]);
                assertArrayEquals(probeEncoder.encode(pcm), (byte[]) got[1], "relayed bytes are the sender's Opus packet");
                // Both packets go through one decoder in order, so the second is decoded after the
                // first.
                decoded = decoder.decode((byte[]) got[1]);
            }
            assertNotNull(decoded);
            assertEquals(960, decoded.length);
            float peak = 0;
            for (float v : decoded) peak = Math.max(peak, Math.abs(v));
            // The tone was sent at 0.5, and this range leaves room for codec loss.
            assertTrue(peak > 0.2f && peak < 0.8f, "decoded tone has about the sent level, peak " + peak);
            decoder.close();
            probeEncoder.close();
        } finally {
            a.stop();
            b.stop();
            server.stop();
        }
    }
}
