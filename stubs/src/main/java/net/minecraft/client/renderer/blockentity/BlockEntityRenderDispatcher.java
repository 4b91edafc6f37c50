// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
