package com.aldeto.mod.core.worldgen.structure.builder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Static helpers that build the outpost block by block. Later steps overwrite earlier ones, so the
 * order of the sections in generate() matters.
 */
public class DemonOutpostBuilder {

    // Small outpost rotated by "facing": 7x7 floor, perimeter walls with a
    // 3-wide front entrance, 5x5 roof with a ladder hole near the back wall,
    // battlements on top and a chest inside

    public static final ResourceLocation CHEST_LOOT_TABLE =
            new ResourceLocation("minecraft:chests/village/village_weaponsmith");

    // Places a block only if it lies within the chunk box (or no box is given)
    private static void setBlockInChunk(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        if (chunkBox == null || chunkBox.m_71051_(pos)) {
            level.m_7731_(pos, state, 3);
        }
    }

    /**
     * Writes the whole outpost with no box clipping.
     */
    public static void generate(WorldGenLevel level, BlockPos pos, Direction facing) {
        generate(level, pos, facing, null);
    }

    /**
     * pos is the floor center and every offset is relative to it. Only the entrance, ladder and
     * chest follow facing.
     */
    public static void generate(WorldGenLevel level, BlockPos pos, Direction facing, BoundingBox chunkBox) {
        // Floor - 7x7, two layers (centered at pos)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 0, z), Blocks.f_152593_.m_49966_());
                // The second layer at Y+1 survives only inside the walls; the wall loop starts at
                // Y 1 and replaces the perimeter ring.
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 1, z), Blocks.f_50738_.m_49966_());
            }
        }

        // Outer walls - 6 blocks high (y=1 to y=6), 1 block thick
        for (int y = 1; y <= 6; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    // Only on the perimeter
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {

                        if (Math.abs(x) == 3 && Math.abs(z) == 3 && y <= 2) {
                            // Lowest two corner blocks use a different block
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, y, z), Blocks.f_50450_.m_49966_());
                        } else {
                            // Walls
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, y, z), Blocks.f_50735_.m_49966_());
                        }
                    }
                }
            }
        }

        // Entrance - 3 wide, 3 high opening in the front wall
        BlockPos entranceCenter = pos.m_5484_(facing, 3);

        // Get left and right directions relative to facing
        Direction leftDir = facing.m_122427_();
        Direction rightDir = facing.m_122428_();

        // Must run after the wall loop, or the walls would fill the opening again.
        for (int y = 1; y <= 3; y++) {
            // Clear the center column
            setBlockInChunk(level, chunkBox, entranceCenter.m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
            // Clear both side columns
            setBlockInChunk(level, chunkBox, entranceCenter.m_121945_(leftDir).m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
            setBlockInChunk(level, chunkBox, entranceCenter.m_121945_(rightDir).m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
        }

        // Lintel beam at Y=4 above the opening
        setBlockInChunk(level, chunkBox, entranceCenter.m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());
        setBlockInChunk(level, chunkBox, entranceCenter.m_121945_(leftDir).m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());
        setBlockInChunk(level, chunkBox, entranceCenter.m_121945_(rightDir).m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());

        // Roof - 5x5 at Y=5 inside the walls
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 5, z), Blocks.f_50197_.m_49966_());
            }
        }

        // Ladder one block in front of the back wall
        Direction backWallDirection = facing.m_122424_();
        // Two blocks toward the back puts the ladder column just inside the back wall.
        BlockPos wallLadderPos = pos.m_5484_(backWallDirection, 2);

        for (int y = 1; y <= 5; y++) {
            setBlockInChunk(level, chunkBox, wallLadderPos.m_7918_(0, y, 0), (BlockState) Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing));
        }

        // Runs after the ladder loop, so the ladder covers Y 1 to 4 and the Y 5 spot ends up with
        // this block instead.
        setBlockInChunk(level, chunkBox, wallLadderPos.m_7918_(0, 5, 0), Blocks.f_50016_.m_49966_()); // Roof hole above the ladder

        // Battlements at y=6: block or air depending on coordinate parity

        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Only on the perimeter
                if (Math.abs(x) == 3 || Math.abs(z) == 3) {

                    // Even coordinate sum gets a block, odd stays open
                    boolean fencePattern = (x + z) % 2 == 0;

                    if (fencePattern) {
                        setBlockInChunk(level, chunkBox, pos.m_7918_(x, 6, z), Blocks.f_50740_.m_49966_());

                        // Corners get two more blocks stacked above
                        if (Math.abs(x) == 3 && Math.abs(z) == 3) {
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, 7, z), Blocks.f_50080_.m_49966_());
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, 8, z), Blocks.f_50723_.m_49966_());
                        }
                    } else {
                        // Gaps
                        setBlockInChunk(level, chunkBox, pos.m_7918_(x, 6, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }

        // Chest: two blocks to the side, one toward the back, one up
        Direction lootDir = facing.m_122427_();
        // At Y+1 this replaces the floor's second layer at this spot. getChestPos must compute the
        // same position.
        BlockPos chestPos = pos.m_5484_(lootDir, 2).m_5484_(backWallDirection, 1).m_7918_(0, 1, 0);
        setBlockInChunk(level, chunkBox, chestPos, Blocks.f_50087_.m_49966_());
        // The outpost table, with the seed the structure piece also gives it, so an outpost
        // spawned by command has its chest filled too.
        if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            chest.m_59626_(CHEST_LOOT_TABLE, chestPos.hashCode());
        }

        // Blocks at Y=3 in the two side walls, left and right of the entrance
        setBlockInChunk(level, chunkBox, pos.m_5484_(rightDir, 3).m_7918_(0, 3, 0), Blocks.f_50183_.m_49966_());
        setBlockInChunk(level, chunkBox, pos.m_5484_(leftDir, 3).m_7918_(0, 3, 0), Blocks.f_50183_.m_49966_());

        // Center block at Y=4, just under the roof
        setBlockInChunk(level, chunkBox, pos.m_7918_(0, 4, 0), Blocks.f_50723_.m_49966_());
    }

    /**
     * Returns the chest position generate() uses for the same origin and facing. Both must change
     * together.
     */
    public static BlockPos getChestPos(BlockPos origin, Direction facing) {
        Direction backWallDirection = facing.m_122424_();
        Direction lootDir = facing.m_122427_();
        // Match logic in generate(): move to side wall, then back 1, then up 1
        return origin.m_5484_(lootDir, 2).m_5484_(backWallDirection, 1).m_7918_(0, 1, 0);
    }
}
