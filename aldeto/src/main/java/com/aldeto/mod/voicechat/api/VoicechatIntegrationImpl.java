package com.aldeto.mod.voicechat.api;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.AldetoServerConfig;
import com.aldeto.mod.voicechat.codec.OpusLibrary;
import com.aldeto.mod.voicechat.net.VoicechatServer;

import java.util.UUID;

/**
 * Concrete, server+client cooperative implementation of {@link VoicechatIntegration}.
 *
 * Wiring:
 *  - server side: when enabled in the config, starts a {@link VoicechatServer}
 *    on the configured UDP port.
 *  - client side: delegates to {@link VoicechatClientState}.
 *
 * Either side may run alone or both together. Server start failures are
 * logged but non-fatal.
 */
public class VoicechatIntegrationImpl implements VoicechatIntegration {

    /**
     * Eager singleton; the constructor is private.
     */
    private static final VoicechatIntegrationImpl INSTANCE = new VoicechatIntegrationImpl();
    private VoicechatServer server;

    public static VoicechatIntegrationImpl getInstance() {
        return INSTANCE;
    }

    private volatile boolean available = false;
    private volatile boolean serverSide = false;
    private volatile boolean clientSide = false;

    private VoicechatIntegrationImpl() {}

    @Override
    public boolean init() {
        // Load the native Opus library first.
        OpusLibrary.load();

        // Server-side: spawn our own UDP server if enabled.
        boolean configEnabled = com.aldeto.mod.core.AldetoServerConfig.ENABLED.get();

        // A server that fails to start is only logged. serverSide stays false, but the server
        // field stays set, so shutdown() still calls stop().
        if (configEnabled) {
            server = VoicechatServer.get();
            int port = AldetoServerConfig.UDP_PORT.get();
            int maxPkt = com.aldeto.mod.core.AldetoServerConfig.MAX_PACKET_SIZE.get();
            if (server.start(port, maxPkt)) {
                serverSide = true;
            } else {
                AldeToMod.LOGGER.error("[Voicechat] Server start() returned false");
            }
        }

        // Client-side: managed by VoicechatClientState. We only flag whether
        // the physical client path is available.
        clientSide = isPhysicalClient();

        // True if either side came up. A dedicated server with the config disabled ends up
        // unavailable.
        available = serverSide || clientSide;

        return available;
    }

    @Override
    public void shutdown() {
        // Stops any server obtained in init(), even one whose start failed.
        if (server != null) server.stop();

        if (clientSide) {
            // Best-effort: a failing client state must never block shutdown.
            try {
                // Errors are swallowed so the flags below are always reset.
                VoicechatClientState.get().stopTransmitting(null);
            } catch (Throwable ignored) {
                // Client state might not be available in a dedicated-server JVM.
            }
        }

        serverSide = false;
        clientSide = false;
        available = false;
        // After shutdown, get() returns a fresh Noop. getInstance() still returns this object.
        VoicechatIntegration.set(new Noop());
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void startTransmitting(UUID playerUuid, int telepathyLevel) {
        // Client state ignores this call until its own OpenAL init has succeeded.
        if (clientSide) {
            VoicechatClientState.get().startTransmitting(playerUuid, telepathyLevel);
        }
        // Registers only while the server is running. Unregistering below has no such check.
        if (server != null && server.isRunning()) {
            server.registerClient(playerUuid, telepathyLevel);
        }
    }

    @Override
    public void stopTransmitting(UUID playerUuid) {
        if (clientSide) {
            VoicechatClientState.get().stopTransmitting(playerUuid);
        }
        if (server != null) server.unregisterClient(playerUuid);
    }

    @Override
    public boolean isTransmitting(UUID playerUuid) {
        // Not tracked here; always false.
        return false;
    }

    @Override
    public void updatePlayerPosition(UUID playerUuid, double x, double y, double z, String dimension) {
        // Positions go only to the client state, which forwards them over its UDP client.
        if (clientSide) {
            VoicechatClientState.get().updatePosition(playerUuid, x, y, z, dimension);
        }
    }

    private boolean isPhysicalClient() {
        try {
            // Looked up by reflection so this class does not link against Forge classes directly.
            // The enum constant is compared by identity.
            Class<?> distClass = Class.forName("net.minecraftforge.api.distmarker.Dist");
            Class<?> envClass = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment");
            Object dist = envClass.getField("dist").get(null);
            return dist == distClass.getField("CLIENT").get(null);
        } catch (Throwable t) {
            // If the lookup fails, the client path is assumed.
            return true; // assume client when the environment can't be inspected
        }
    }
}
