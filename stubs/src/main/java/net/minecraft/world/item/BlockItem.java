// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        if (block != null) {
            Block.BLOCK_ITEMS.put(block, this);
        }
    }
}
