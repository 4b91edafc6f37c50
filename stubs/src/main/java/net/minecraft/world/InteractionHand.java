// Stand-in for Minecraft's net.minecraft.world.InteractionHand: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
