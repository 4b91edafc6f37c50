// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Collection<PlayerInfo> m_105142_() { return onlinePlayers; }

    // Named as the mod's mixins target them (no refmap maps these names to the SRG names); plain bodies.
    public void handleParticleEvent(net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket packet) {
    }
}
