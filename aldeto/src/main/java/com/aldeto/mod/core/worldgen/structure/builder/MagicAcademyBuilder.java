/*
 * Places a magic academy as five sub-structures, each built by its own helper at fixed offsets
 * from one corner point. The corner is found from the start position and `facing`, and every later
 * offset is measured from that corner along the right-hand and facing directions. The same
 * optional box is passed to every helper, so each helper decides what to write inside it.
 */
package com.aldeto.mod.core.worldgen.structure.builder;

import com.aldeto.mod.core.worldgen.structure.builder.helper.AcademyArenaHelper;
import com.aldeto.mod.core.worldgen.structure.builder.helper.AcademyDormitoryHelper;
import com.aldeto.mod.core.worldgen.structure.builder.helper.AcademyGatehouseHelper;
import com.aldeto.mod.core.worldgen.structure.builder.helper.ArcaneSpireHelper;
import com.aldeto.mod.core.worldgen.structure.builder.helper.GrandArchiveHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class MagicAcademyBuilder
{
    /**
     * Builds with a null box for every helper.
     */
    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing)
    {
        generate(level, startPos, facing, null);
    }

    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box)
    {
        // Moves 55 blocks against the right-hand direction and 55 against `facing`, so the start
        // ends up near the layout's middle.
        BlockPos cornerPos = getCourtyardPos(startPos, facing, -55, 0, -55);

        AcademyGatehouseHelper.generate(level, cornerPos, facing, box);

        BlockPos arenaCenter = getCourtyardPos(cornerPos, facing, 25, 0, 30);
        // The arena and spire helpers get no facing, so only their position turns with `facing`.
        AcademyArenaHelper.generate(level, arenaCenter, box);

        BlockPos spirePos = getCourtyardPos(cornerPos, facing, 85, 0, 30);
        ArcaneSpireHelper.generate(level, spirePos, box);

        BlockPos dormitoryPos = getCourtyardPos(cornerPos, facing, 75, 0, 70);
        AcademyDormitoryHelper.generate(level, dormitoryPos, facing, box);

        // The archive's offset depends on facing: NORTH and the default use (15, 92), SOUTH (31,
        // 70), EAST (15, 70) and WEST (31, 92).
        BlockPos courtyardPos = switch(facing) {
            case NORTH -> getCourtyardPos(cornerPos, facing, 15, 0, 92);
            case SOUTH -> getCourtyardPos(cornerPos, facing, 31, 0, 70);
            case EAST  -> getCourtyardPos(cornerPos, facing, 15, 0, 70);
            case WEST  -> getCourtyardPos(cornerPos, facing, 31, 0, 92);
            default    -> getCourtyardPos(cornerPos, facing, 15, 0, 92);
        };

        GrandArchiveHelper.generate(level, courtyardPos, facing, box);
    }

    private static BlockPos getCourtyardPos(BlockPos startPos, Direction facing, int localX, int localY, int localZ)
    {
        // Steps `localX` along the right-hand direction, then up by `localY`, then `localZ` along
        // `facing`; negative values step the opposite way. For example, (25, 0, 30) moves 25 right
        // and 30 forward.
        Direction right = facing.m_122427_();

        return startPos
                .m_5484_(right, localX)
                .m_6630_(localY)
                .m_5484_(facing, localZ);
    }
}
