// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class NbtUtils {
    private NbtUtils() {
    }

    /** A block state as a tag (plain: an empty compound; blocks are not rebuilt). */
    public static CompoundTag m_129202_(BlockState state) {
        return new CompoundTag();
    }

    /** A position as a tag with X, Y and Z. */
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    /** A position read from a tag with X, Y and Z. */
    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }
}
