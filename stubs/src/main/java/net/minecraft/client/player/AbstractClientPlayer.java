// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.customhitboxlib.api.ICustomMultipart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Skin and model name are fixed here, unlike Minecraft, which takes them from the player's info.
 */
public abstract class AbstractClientPlayer extends Player implements ICustomMultipart {
    private final String modelName = "default";
    private final ResourceLocation skinLocation = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
    }

    public ResourceLocation m_108560_() { return skinLocation; }
    public String m_108564_() { return modelName; }
}
