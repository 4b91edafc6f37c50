package com.aldeto.mod.voicechat;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.voicechat.api.VoicechatIntegration;
import com.aldeto.mod.voicechat.api.VoicechatIntegrationImpl;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Starts the voice chat when a server starts, after Forge has loaded its SERVER config (the voice
 * settings: enabled, udpPort, maxPacketSize), and stops it when the server stops.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public final class VoicechatServerEvents {
    private VoicechatServerEvents() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        try {
            // shutdown() leaves Noop installed, so the implementation is installed at every start.
            VoicechatIntegration.set(VoicechatIntegrationImpl.getInstance());
            if (!VoicechatIntegration.get().init()) {
                AldeToMod.LOGGER.warn("[Voicechat] Integration init returned false");
            }
        } catch (Throwable t) {
            AldeToMod.LOGGER.error("[Voicechat] Voice chat setup failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VoicechatIntegration.get().shutdown();
    }
}
