// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private final GameProfile profile;
    private final ResourceLocation skin = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_105312_() { return profile; }
    public ResourceLocation m_105337_() { return skin; }
}
