// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Collection<PlayerInfo> m_105142_() { return onlinePlayers; }
}
