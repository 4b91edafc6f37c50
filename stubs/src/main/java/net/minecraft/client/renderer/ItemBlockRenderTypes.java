// Stand-in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCK_TYPES = new HashMap<>();
    private static final Map<Fluid, RenderType> FLUID_TYPES = new HashMap<>();

    public static void setRenderLayer(Block block, RenderType type) { BLOCK_TYPES.put(block, type); }
    public static void setRenderLayer(Fluid fluid, RenderType type) { FLUID_TYPES.put(fluid, type); }
}
