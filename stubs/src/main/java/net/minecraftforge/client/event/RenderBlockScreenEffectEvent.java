// Stand-in for Forge's net.minecraftforge.client.event.RenderBlockScreenEffectEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Carries the player, pose stack and overlay type only; Forge's event also gives the block state
 * and position.
 */
@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    public enum OverlayType { FIRE, BLOCK, WATER }

    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType type) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = type;
    }

    public Player getPlayer() { return player; }
    public PoseStack getPoseStack() { return poseStack; }
    public OverlayType getOverlayType() { return overlayType; }
}
