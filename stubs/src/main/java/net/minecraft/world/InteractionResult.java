// Stand-in for Minecraft's net.minecraft.world.InteractionResult: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
