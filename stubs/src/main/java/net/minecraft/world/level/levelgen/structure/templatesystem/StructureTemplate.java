// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** A structure template with a size; placing it sets no blocks (templates are not loaded in the stand-in). */
public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);

    public Vec3i m_163801_() {
        return size;
    }

    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        return false;
    }

    /** A relative position after the settings' mirror and rotation. */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (settings.m_74401_() == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (settings.m_74401_() == Mirror.FRONT_BACK) {
            x = -x;
        }
        return switch (settings.m_74404_()) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            default -> new BlockPos(x, y, z);
        };
    }

    /** The corner a template of the given size starts at after mirroring and rotating around pos. */
    public static BlockPos m_74587_(BlockPos pos, Mirror mirror, Rotation rotation, int sizeX, int sizeZ) {
        sizeX--;
        sizeZ--;
        int mirrorX = mirror == Mirror.FRONT_BACK ? sizeX : 0;
        int mirrorZ = mirror == Mirror.LEFT_RIGHT ? sizeZ : 0;
        BlockPos corner = pos;
        switch (rotation) {
            case COUNTERCLOCKWISE_90 -> corner = pos.m_7918_(mirrorZ, 0, sizeX - mirrorX);
            case CLOCKWISE_90 -> corner = pos.m_7918_(sizeZ - mirrorZ, 0, mirrorX);
            case CLOCKWISE_180 -> corner = pos.m_7918_(sizeX - mirrorX, 0, sizeZ - mirrorZ);
            case NONE -> corner = pos.m_7918_(mirrorX, 0, mirrorZ);
        }
        return corner;
    }
}
