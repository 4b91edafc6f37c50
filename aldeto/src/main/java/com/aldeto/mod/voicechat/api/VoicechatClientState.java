package com.aldeto.mod.voicechat.api;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.client.ModSettings;
import com.aldeto.mod.core.AldetoServerConfig;
import com.aldeto.mod.voicechat.capture.MicCapture;
import com.aldeto.mod.voicechat.net.VoicechatClient;
import com.aldeto.mod.voicechat.playback.OpenALPlayback;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class VoicechatClientState {

    private static VoicechatClientState INSTANCE;
    /**
     * Created on first call and shared for the rest of the session.
     */
    public static VoicechatClientState get() {
        if (INSTANCE == null) INSTANCE = new VoicechatClientState();
        return INSTANCE;
    }

    // UDP client, created lazily by ensureClient().
    private volatile VoicechatClient client;
    // Capture + playback state, created lazily.
    private MicCapture mic;
    private OpenALPlayback playback;

    private volatile UUID localPlayerId = null;
    private volatile int localTelepathyLevel = 1;
    private final Map<UUID, PlayerState> transmitting = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerPosition> positions = new ConcurrentHashMap<>();
    private int micFrameCount = 0;
    private volatile boolean initialized = false;

    /** Sets up OpenAL playback; stays uninitialized if OpenAL is unavailable. */
    public void init() {
        // Only a successful init sets the flag. After an OpenAL failure, playback is null and the
        // next init() call tries again.
        if (initialized) return;
        playback = new OpenALPlayback();
        if (!playback.init()) {
            AldeToMod.LOGGER.warn("[Voicechat] OpenAL unavailable");
            playback = null;
            return;
        }
        initialized = true;
        // Mic + UDP are started lazily, see methods below.
    }

    /**
     * Re-init OpenAL playback, or run the first init if none succeeded yet.
     */
    public void reinitPlayback() {
         // A failed reinit is retried once. The existing playback object is kept even if both
         // attempts fail.
         if (playback != null) {
             boolean ok = playback.reinit();
             if (!ok) {
                 AldeToMod.LOGGER.warn("[Voicechat] OpenAL reinit failed, falling back to default device");
                 ok = playback.reinit();
             }
             if (!ok) {
                 AldeToMod.LOGGER.warn("[Voicechat] OpenAL reinit failed after fallback");
             }
         } else if (!initialized){
             init();
         }
    }

    private void ensureMic() {
        if (mic != null) return;
        // Frames are dropped until localPlayerId is set, that player has a transmitting entry and
        // the UDP client exists. Removing the entry stops sending without stopping the mic.
        mic = new MicCapture(pcm -> {
            UUID pid = localPlayerId;
            if (pid == null) return;
            PlayerState state = transmitting.get(pid);
            if (state == null) return;
            VoicechatClient c = client;
            if (c == null) return;
            // Reads the telepathy level at send time, so a later startTransmitting changes the
            // level of frames already being captured.
            c.sendAudioFrame(localTelepathyLevel, pcm, state.targetUuid);
            micFrameCount++;
        });
        String deviceName = com.aldeto.mod.client.ModSettings.voiceMicDevice;
        // A null or empty setting leaves device selection to MicCapture.
        if (deviceName != null && !deviceName.isEmpty()) mic.setDeviceName(deviceName);
        // A failed start is only logged. mic stays non-null, so ensureMic() will not try again.
        if (!mic.start()) {
            AldeToMod.LOGGER.warn("[Voicechat] Mic unavailable");
        }
    }

    private void ensureClient(UUID playerUuid) {
        // A client is stored only after start() succeeds, so null means "not started yet" and the
        // next call retries.
        if (client != null) return;
        String host = resolveServerHost();
        VoicechatClient newClient = new VoicechatClient();
        if (newClient.start(host, AldetoServerConfig.UDP_PORT.get(), playerUuid)) {
            newClient.setListener(new VoicechatClient.FrameListener() {
                @Override
                public void onRemoteFrame(UUID speakerId, int level, byte[] audioData) {
                    onRemoteAudio(speakerId, level, audioData);
                }
                @Override
                public void onRemoteTargetedFrame(UUID speakerId, byte[] audioData) {
                    onRemoteTargetedAudio(speakerId, audioData);
                }
            });
            newClient.setPositionListener((speakerId, x, y, z, dim) ->
                    onRemotePosition(speakerId, x, y, z, dim));
            client = newClient;
        } else {
            AldeToMod.LOGGER.warn("[Voicechat] UDP client failed to start (target={})", host);
            client = null;
            // No exception - the next ensureClient() call tries again.
        }
    }

    /**
     * Host of the current server, taken from its ServerData address; falls
     * back to loopback when there is none.
     */
    @SuppressWarnings("null")
    private static String resolveServerHost() {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // With no server data (singleplayer or before joining), the loopback address is used.
            if (mc.m_91089_() == null) return "127.0.0.1"; // singleplayer / pre-join
            String ip = mc.m_91089_().f_105363_;
            if (ip == null) return "127.0.0.1";
            ip = ip.trim();
            // Strip "host:port", keep just host.
            int colon = ip.lastIndexOf(':');
            // Cuts at the last colon, e.g. "mc.host:25565" becomes "mc.host". A colon at index 0
            // is left in place.
            if (colon > 0) ip = ip.substring(0, colon);
            if (ip.isEmpty()) return "127.0.0.1";
            return ip;
        } catch (Throwable ignored) {
            return "127.0.0.1";
        }
    }

    public void startTransmitting(UUID playerUuid, int telepathyLevel) {
        startTransmitting(playerUuid, telepathyLevel, null);
    }

    /**
     * Start capturing + sending audio for the local player.
     *
     * @param targetUuid if non-null, frames are sent only to that player
     *                   (mindlink scenarios);
     */
    public void startTransmitting(UUID playerUuid, int telepathyLevel, UUID targetUuid) {
        // Ignored until OpenAL playback has initialized.
        if (!initialized) return;
        // Replaces any earlier state for this player, including its target.
        transmitting.put(playerUuid, new PlayerState(telepathyLevel, targetUuid));
        // The mic callback reads these two fields, so the last caller decides who sends and at
        // which level.
        localPlayerId = playerUuid;
        localTelepathyLevel = telepathyLevel;

        ensureClient(playerUuid);
        ensureMic();

        // Register / update local position so other clients can attenuate by
        // distance.
        Player p = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // The position is sent only if the UDP client could be started.
        if (p != null && client != null) {
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            client.sendPosition((float) p.m_20185_(), (float) p.m_20186_(), (float) p.m_20189_(), dim);
        }
    }

    public void stopTransmitting(UUID playerUuid) {
        stopTransmitting(playerUuid, null);
    }

    public void stopTransmitting(UUID playerUuid, UUID targetUuid) {
        // targetUuid is not used. The entry and the playback source are removed whichever target
        // was given.
        transmitting.remove(playerUuid);
        if (playback != null) playback.remove(playerUuid);
    }

    /**
     * Records the local player's position and pushes it to the server so
     * other clients' voice attenuates by distance correctly.
     */
    public void updatePosition(UUID playerUuid, double x, double y, double z, String dimension) {
        // Make sure we're initialized.
        if (!initialized) init();
        // Without OpenAL, the position is neither recorded nor sent.
        if (!initialized) return;

        // Always record, regardless of local transmit state, we need to know
        // OUR position even when local player isn't transmitting (so audio
        // calculates distances correctly).
        positions.put(playerUuid, new PlayerPosition(x, y, z, dimension));
        // A position update also makes this player the local one, which onRemoteAudio uses as the
        // listener.
        localPlayerId = playerUuid;

        // Forward to the server so other clients can attenuate us.
        // Ensure the UDP client is alive first.
        ensureClient(playerUuid);
        if (client != null) {
            client.sendPosition((float) x, (float) y, (float) z, dimension);
        }

        if (playback != null) {
            playback.setListenerPosition((float) x, (float) y, (float) z);
        }
    }

    // --- Remote events ---

    void onRemotePosition(UUID speakerId, float x, float y, float z, String dimension) {
        // Remote and local positions share one map keyed by UUID, so a remote entry for the local
        // UUID would overwrite the listener position.
        positions.put(speakerId, new PlayerPosition(x, y, z, dimension));
        if (playback != null) {
            playback.getOrCreate(speakerId).setPosition(x, y, z);
        }
    }

    void onRemoteAudio(UUID speakerId, int level, byte[] audioData) {
        // With no playback, incoming frames are discarded.
        if (playback == null) return;

        OpenALPlayback.Source src = playback.getOrCreate(speakerId);
        // Volume: distance attenuation by the speaker's telepathy level, scaled by
        // the local output volume. Left unchanged when positions are unknown.
        PlayerPosition speakerPos = positions.get(speakerId);

        //如果已经有 speaker 的位置信息
        if (speakerPos != null && localPlayerId != null) {

            // 拿到 listener 自己的位置
            PlayerPosition listenerPos = positions.get(localPlayerId);
            // With either position unknown, the source keeps whatever volume it had before.
            if (listenerPos != null) {
                double dx = speakerPos.x - listenerPos.x;
                double dy = speakerPos.y - listenerPos.y;
                double dz = speakerPos.z - listenerPos.z;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                float outVol = ModSettings.voiceOutputVolume;
                // Uses the speaker's telepathy level, which the packet carries. Level 1 with distance
                // 15 gives 0.5, and an output volume of 0.8 makes it 0.4.
                float vol = (float) VoicechatIntegration.computeVolume(distance, level) * outVol;
                src.setVolume(vol);
            }


        }

        // queue for playback
        src.queueFrame(audioData);
    }

    /**
     * Incoming audio aimed at this player (mindlink). Played at the local
     * output volume, without distance attenuation.
     */
    void onRemoteTargetedAudio(UUID speakerId, byte[] audioData) {
        if (playback == null) return;
        OpenALPlayback.Source src = playback.getOrCreate(speakerId);
        float outVol = ModSettings.voiceOutputVolume;
        // Targeted and proximity audio share one Source per speaker, so the next proximity frame
        // resets this volume.
        src.setVolume(outVol);
        src.queueFrame(audioData);
    }

    public boolean isInitialized() { return initialized; }

    // --- Internal types ---
    private static class PlayerState {
        int skillLevel;
        UUID targetUuid;
        PlayerState(int level) { this(level, null); }
        /**
         * A null targetUuid means the frame has no single target.
         */
        PlayerState(int level, UUID targetUuid) { this.skillLevel = level; this.targetUuid = targetUuid; }
    }
    private static class PlayerPosition {
        double x, y, z; String dimension;
        PlayerPosition(double x, double y, double z, String d) { this.x = x; this.y = y; this.z = z; this.dimension = d; }
    }
}
