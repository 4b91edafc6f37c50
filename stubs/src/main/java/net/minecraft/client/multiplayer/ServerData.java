// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105363_;

    public ServerData(String name, String ip) {
        this.f_105363_ = ip;
    }
}
