// Stand-in for Minecraft's net.minecraft.world.level.NoiseColumn: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }
}
