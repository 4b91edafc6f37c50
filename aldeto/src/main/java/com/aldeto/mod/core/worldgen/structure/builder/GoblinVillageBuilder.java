/*
 * Builds a goblin village around a center point: it clears and floors a 9x9 plaza, places three
 * fixed blocks, then plans 3 to 6 huts on a ring 5 to 8 blocks out and builds each one that finds
 * ground and a full foundation. Plaza and ring offsets are turned by `facing` through
 * `getRotatedOffset`. Hut pieces use plain world offsets, except the door and chest, which follow
 * the hut's own facing toward the center. Every write goes through `setBlockInChunk`, so a
 * non-null box limits writes to its inside. With a box, a hut is built only if its whole 5x5
 * footprint fits in that box.
 */
package com.aldeto.mod.core.worldgen.structure.builder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class GoblinVillageBuilder
{
    /**
     * Loot table id given to the chest in every hut, with a seed built from the level seed and the
     * chest position.
     */
    public static final ResourceLocation CHEST_LOOT_TABLE = new ResourceLocation("minecraft:chests/village/village_plains_house");

    /**
     * A null box means write anywhere, which is the path the box-less `generate` overload takes.
     * Otherwise `pos` must pass the box's test or the write is silently dropped.
     */
    private static void setBlockInChunk(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state)
    {
        if (chunkBox == null || chunkBox.m_71051_(pos))
        {
            level.m_7731_(pos, state, 3);
        }
    }

    /**
     * Builds without a box, so no write is filtered and every hut that passes the ground and
     * foundation checks is built.
     */
    public static void generate(WorldGenLevel level, BlockPos centerPos, Direction facing, RandomSource random)
    {
        generate(level, centerPos, facing, null, random);
    }

    public static void generate(WorldGenLevel level, BlockPos centerPos, Direction facing, BoundingBox chunkBox, RandomSource random)
    {
        // Offsets -4..4 on x and z give a 9x9 plaza. Each column clears layers 1 to 4 and gets one
        // of two ground blocks by a coin flip. The flip is drawn even when the write falls outside
        // the box, so the number of draws never depends on the box.
        for(int x = -4; x <= 4; x++)
        {
            for(int z = -4; z <= 4; z++)
            {
                for(int y = 1; y <= 4; y++)
                {
                    BlockPos pos = getRotatedOffset(centerPos, x, y, z, facing);
                    setBlockInChunk(level, chunkBox, pos, Blocks.f_50016_.m_49966_());
                }

                BlockPos groundPos = getRotatedOffset(centerPos, x, 0, z, facing);
                if (random.m_188499_())
                {
                    setBlockInChunk(level, chunkBox, groundPos, Blocks.f_50546_.m_49966_());
                }
                else
                {
                    setBlockInChunk(level, chunkBox, groundPos, Blocks.f_220864_.m_49966_());
                }
            }
        }

        // Center cell one above ground gets this block with its `CampfireBlock` property set to
        // true. It and the two blocks at (2,1,2) and (-2,1,-2) are placed after the clearing pass,
        // so that pass does not erase them.
        setBlockInChunk(level, chunkBox, getRotatedOffset(centerPos, 0, 1, 0, facing),
                Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true));

        setBlockInChunk(level, chunkBox, getRotatedOffset(centerPos, 2, 1, 2, facing), Blocks.f_50453_.m_49966_());

        setBlockInChunk(level, chunkBox, getRotatedOffset(centerPos, -2, 1, -2, facing), Blocks.f_50453_.m_49966_());

        // With a bounded draw below 4, this gives 3 to 6 huts.
        int hutCount = 3 + random.m_188503_(4);

        List<HutPlacement> plannedHuts = new ArrayList<>();

        // All placements are drawn before any terrain is read, so the planning draws are the same
        // whatever the ground looks like.
        for(int i = 0; i < hutCount; i++)
        {

            // Ring radius of 5 plus a draw below 4, i.e. 5 to 8; the angle is in whole degrees.
            int distance = 5 + random.m_188503_(4);

            int angle = random.m_188503_(360);

            plannedHuts.add(new HutPlacement(distance, angle, i));
        }


        for(HutPlacement hut : plannedHuts)
        {

            double rad = Math.toRadians(hut.angle);
            // Polar to local grid, e.g. distance 6 at 90° gives localX 0 and localZ 6. Distance 5
            // at 45° gives 3.54, which rounds to 4 and 4.
            int localX = (int) Math.round(hut.distance * Math.cos(rad));
            int localZ = (int) Math.round(hut.distance * Math.sin(rad));

            // Starts one block above the center's level before snapping to ground, then is turned
            // by `facing` like the plaza.
            BlockPos candidatePos = getRotatedOffset(centerPos, localX, 1, localZ, facing);

            candidatePos = adjustToGroundLevel(level, candidatePos);

            // A null result means no ground was found within 30 blocks. The foundation test then
            // rejects spots with an unsupported cell under the 5x5 footprint.
            if (candidatePos != null && isFoundationSolid(level, candidatePos))
            {

                // Huts that would be cut off by the current chunk box are skipped entirely
                if(chunkBox != null && !isHutFullyInsideBox(candidatePos, chunkBox))
                {
                    continue;
                }

                // Facing is taken from the snapped position, so the door points back toward the
                // village center on x and z.
                Direction hutFacing = calculateHutFacing(centerPos, candidatePos);
                spawnGoblinHut(level, candidatePos, hutFacing, chunkBox, random);
            }
        }
    }

    /**
     * Bounds are inclusive and cover the hut's 5x5 footprint (±2 on x and z); height is not
     * checked. For example, a hut at x=10 needs `box.minX <= 8` and `box.maxX >= 12`.
     */
    private static boolean isHutFullyInsideBox(BlockPos hutPos, BoundingBox box)
    {

        int minX = hutPos.m_123341_() - 2;
        int maxX = hutPos.m_123341_() + 2;
        int minZ = hutPos.m_123343_() - 2;
        int maxZ = hutPos.m_123343_() + 2;

        return box.m_162395_() <= minX &&
                box.m_162399_() >= maxX &&
                box.m_162398_() <= minZ &&
                box.m_162401_() >= maxZ;
    }

    /**
     * One planned hut: ring distance, angle in degrees and its index in planning order.
     */
    private static class HutPlacement
    {
        final int distance;
        final int angle;
        final int hutIndex;

        HutPlacement(int distance, int angle, int hutIndex)
        {
            this.distance = distance;
            this.angle = angle;
            this.hutIndex = hutIndex;
        }
    }

    /**
     * Tries up to 30 random ring spots and returns the first with ground, a solid foundation, and
     * no overlap with `usedPositions` at spacing 6. It returns null if all tries fail, and it does
     * not add the result to `usedPositions`.
     */
    private static BlockPos findValidHutPosition(WorldGenLevel level, BlockPos centerPos, Direction facing, List<BlockPos> usedPositions, RandomSource random)
    {
        int maxAttempts = 30;

        for(int attempt = 0; attempt < maxAttempts; attempt++)
        {
            int distance = 5 + random.m_188503_(4);

            int angle = random.m_188503_(360);

            double rad = Math.toRadians(angle);
            int localX = (int) Math.round(distance * Math.cos(rad));
            int localZ = (int) Math.round(distance * Math.sin(rad));

            BlockPos candidatePos = getRotatedOffset(centerPos, localX, 1, localZ, facing);
            candidatePos = adjustToGroundLevel(level, candidatePos);

            if(candidatePos != null && isFoundationSolid(level, candidatePos))
            {
                if(!isOverlappingWithExisting(candidatePos, usedPositions, 6))
                {
                    return candidatePos;
                }
            }
        }

        return null;
    }

    /**
     * Overlap means both |dx| and |dz| are under `minDistance`; height is ignored. With 6: dx 5
     * and dz 5 overlap, while dx 6 and dz 0 do not.
     */
    private static boolean isOverlappingWithExisting(BlockPos pos, List<BlockPos> usedPositions, int minDistance)
    {
        for(BlockPos existing : usedPositions)
        {
            int dx = Math.abs(pos.m_123341_() - existing.m_123341_());
            int dz = Math.abs(pos.m_123343_() - existing.m_123343_());

            if(dx < minDistance && dz < minDistance)
            {
                return true;
            }
        }
        return false;
    }

    // Searches up (if the start is buried) or down for the first replaceable block sitting on solid ground
    private static BlockPos adjustToGroundLevel(WorldGenLevel level, BlockPos pos)
    {
        // The same three-part replaceable test is used for the start cell and each scanned cell.
        // `belowIsSolid` is its exact negation applied to the cell underneath.
        BlockState startState = level.m_8055_(pos);

        boolean isCurrentReplaceable = startState.m_60795_() ||
                startState.m_60713_(Blocks.f_50125_) ||
                startState.m_247087_();

        boolean isBuried = !isCurrentReplaceable;

        if(isBuried)
        {
            // The start cell is known to be non-replaceable here, so the upward scan begins at 1.
            // It returns the first replaceable cell resting on a non-replaceable one.
            for(int yOffset = 1; yOffset <= 30; yOffset++)
            {
                BlockPos checkPos = pos.m_6630_(yOffset);
                BlockState current = level.m_8055_(checkPos);
                BlockState below = level.m_8055_(checkPos.m_7495_());

                boolean replaceable = current.m_60795_() ||
                        current.m_60713_(Blocks.f_50125_) ||
                        current.m_247087_();

                boolean belowIsSolid = !below.m_60795_() &&
                        !below.m_60713_(Blocks.f_50125_) &&
                        !below.m_247087_();

                if(replaceable && belowIsSolid)
                {
                    return checkPos;
                }
            }
        }
        else
        {
            // Begins at 0 so a start cell already on ground is returned as is. Example: ground top
            // at y=60 and start at y=63; offsets 0 and 1 fail because the block below is
            // replaceable, and offset 2 returns y=61.
            for(int yOffset = 0; yOffset <= 30; yOffset++)
            {
                BlockPos checkPos = pos.m_6625_(yOffset);
                BlockState current = level.m_8055_(checkPos);
                BlockState below = level.m_8055_(checkPos.m_7495_());

                boolean replaceable = current.m_60795_() ||
                        current.m_60713_(Blocks.f_50125_) ||
                        current.m_247087_();

                boolean belowIsSolid = !below.m_60795_() &&
                        !below.m_60713_(Blocks.f_50125_) &&
                        !below.m_247087_();

                if(replaceable && belowIsSolid)
                {
                    return checkPos;
                }
            }
        }

        // Reached after 30 cells in either direction without a match; callers then skip the hut.
        return null;
    }

    /**
     * Checks the 25 cells directly under the 5x5 footprint. It rejects only on the two states
     * tested here, a narrower test than the ground scan's third check.
     */
    private static boolean isFoundationSolid(WorldGenLevel level, BlockPos basePos)
    {
        for(int x = -2; x <= 2; x++)
        {
            for(int z = -2; z <= 2; z++)
            {
                BlockState ground = level.m_8055_(basePos.m_7918_(x, -1, z));

                if(ground.m_60795_() || ground.m_60713_(Blocks.f_50125_))
                {
                    return false;
                }
            }
        }
        return true;
    }

    // Points the hut's door back towards the village center
    private static Direction calculateHutFacing(BlockPos center, BlockPos hut)
    {
        int dx = hut.m_123341_() - center.m_123341_();
        int dz = hut.m_123343_() - center.m_123343_();

        // An axis wins outright when its offset exceeds 1.5 times the other. The result points
        // opposite to the offset, e.g. dx 6 and dz 2 (6 > 3) gives WEST.
        if(Math.abs(dx) > Math.abs(dz) * 1.5)
        {
            return dx > 0 ? Direction.WEST : Direction.EAST;
        }

        if(Math.abs(dz) > Math.abs(dx) * 1.5)
        {
            return dz > 0 ? Direction.NORTH : Direction.SOUTH;
        }

        // Near-diagonal offsets favor x on ties, e.g. dx 4 and dz -4 gives WEST.
        return Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
    }

    // Rotates a local (x, z) offset according to the facing direction
    private static BlockPos getRotatedOffset(BlockPos center, int x, int y, int z, Direction facing)
    {
        // SOUTH keeps (x, z), NORTH turns it to (-x, -z), EAST to (z, -x) and WEST to (-z, x). UP
        // and DOWN fall to the default and keep it unchanged. Example: EAST with (2, 1, 0) gives
        // offset (0, 1, -2).
        int offsetX;
        switch (facing)
        {
            case NORTH: offsetX = -x; break;
            case SOUTH: offsetX = x; break;
            case EAST:  offsetX = z; break;
            case WEST:  offsetX = -z; break;
            default:    offsetX = x; break;
        }

        int rotatedX = offsetX;

        int offsetZ;
        switch (facing)
        {
            case NORTH: offsetZ = -z; break;
            case SOUTH: offsetZ = z; break;
            case EAST:  offsetZ = -x; break;
            case WEST:  offsetZ = x; break;
            default:    offsetZ = z; break;
        }

        int rotatedZ = offsetZ;

        return center.m_7918_(rotatedX, y, rotatedZ);
    }

    private static void spawnGoblinHut(WorldGenLevel level, BlockPos hutPos, Direction facing, BoundingBox chunkBox, RandomSource random)
    {
        // Clears only the 3x3 interior on layers 1 to 3; the wall ring and roof are written by
        // later loops.
        for(int x = -2; x <= 2; x++)
        {
            for(int z = -2; z <= 2; z++)
            {
                for(int y = 1; y <= 4; y++)
                {
                    if(Math.abs(x) < 2 && Math.abs(z) < 2 && y < 4)
                    {
                        setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }

        // Floor covers the 5x5 area minus its four corners, with a fresh random block per cell.
        for(int x = -2; x <= 2; x++)
        {
            for(int z = -2; z <= 2; z++)
            {
                if(Math.abs(x) != 2 || Math.abs(z) != 2)
                {
                    setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, 0, z), getRandomMudBlock(random));
                }
            }
        }

        // Walls on layers 1 and 2 fill the outer ring of the 5x5, minus its corners, which stay
        // untouched.
        for(int y = 1; y <= 2; y++)
        {
            for(int x = -2; x <= 2; x++)
            {
                for(int z = -2; z <= 2; z++)
                {
                    if((Math.abs(x) != 2 || Math.abs(z) != 2) && (Math.abs(x) == 2 || Math.abs(z) == 2))
                    {
                        setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, y, z), getRandomMudBlock(random));
                    }
                }
            }
        }

        // On layer 3, ring cells with both offsets nonzero, including the corners, get a fixed
        // block. The four mid-edge cells, (0,±2) and (±2,0), get a random block.
        for(int x = -2; x <= 2; x++)
        {
            for(int z = -2; z <= 2; z++)
            {
                if(Math.abs(x) == 2 || Math.abs(z) == 2)
                {
                    if(Math.abs(x) != 0 && Math.abs(z) != 0)
                    {
                        setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, 3, z), Blocks.f_220833_.m_49966_());
                    }
                    else
                    {
                        setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, 3, z), getRandomMudBlock(random));
                    }
                }
            }
        }

        // A 3x3 roof sits on layer 4 over the interior.
        for(int x = -1; x <= 1; x++)
        {
            for(int z = -1; z <= 1; z++)
            {
                setBlockInChunk(level, chunkBox, hutPos.m_7918_(x, 4, z), getRandomMudBlock(random));
            }
        }

        // A fixed block tops the roof at layer 5. The next line overwrites the roof's center cell
        // on layer 4.
        setBlockInChunk(level, chunkBox, hutPos.m_7918_(0, 5, 0), Blocks.f_220843_.m_49966_());

        setBlockInChunk(level, chunkBox, hutPos.m_7918_(0, 4, 0), Blocks.f_50009_.m_49966_());

        // Four posts at (±1, ±1) on layers 1 to 3 fill interior cells cleared earlier. One of them
        // is replaced by the chest below.
        for(int y = 1; y <= 3; y++)
        {
            setBlockInChunk(level, chunkBox, hutPos.m_7918_(1, y, 1), Blocks.f_50009_.m_49966_());
            setBlockInChunk(level, chunkBox, hutPos.m_7918_(-1, y, 1), Blocks.f_50009_.m_49966_());
            setBlockInChunk(level, chunkBox, hutPos.m_7918_(1, y, -1), Blocks.f_50009_.m_49966_());
            setBlockInChunk(level, chunkBox, hutPos.m_7918_(-1, y, -1), Blocks.f_50009_.m_49966_());
        }

        // `doorPos` lies in the wall ring two blocks toward `facing`. Clearing it and the cell one
        // step inward on layers 1 and 2 opens a straight entrance.
        BlockPos doorPos = hutPos.m_5484_(facing, 2);
        Direction crossDir = facing.m_122427_();

        setBlockInChunk(level, chunkBox, doorPos.m_6630_(1), Blocks.f_50016_.m_49966_());
        setBlockInChunk(level, chunkBox, doorPos.m_6630_(2), Blocks.f_50016_.m_49966_());

        setBlockInChunk(level, chunkBox, hutPos.m_5484_(facing, 1).m_6630_(1), Blocks.f_50016_.m_49966_());
        setBlockInChunk(level, chunkBox, hutPos.m_5484_(facing, 1).m_6630_(2), Blocks.f_50016_.m_49966_());

        // The two side cells next to the door at layer 1 get the same block as the plaza's fixed
        // side blocks.
        setBlockInChunk(level, chunkBox, doorPos.m_121945_(crossDir).m_6630_(1), Blocks.f_50453_.m_49966_());

        setBlockInChunk(level, chunkBox, doorPos.m_121945_(crossDir.m_122424_()).m_6630_(1), Blocks.f_50453_.m_49966_());

        Direction backWall = facing.m_122424_();
        Direction sideWall = facing.m_122427_();
        // One step back and one step sideways lands on a post position at (±1, ±1), so the chest
        // replaces the lowest block of that post.
        BlockPos lootPos = hutPos.m_5484_(backWall, 1).m_5484_(sideWall, 1).m_6630_(1);


        setBlockInChunk(level, chunkBox, lootPos, Blocks.f_50087_.m_49966_());
        // The village table, with the seed the structure piece also gives it, so a village spawned
        // by command has its chests filled too.
        if (level.m_7702_(lootPos) instanceof ChestBlockEntity chest)
        {
            chest.m_59626_(CHEST_LOOT_TABLE, level.m_7328_() + lootPos.m_121878_());
        }
        // Clears the post block above the chest so the chest can be reached, leaving the layer-3
        // block of that post in place.
        setBlockInChunk(level, chunkBox, lootPos.m_6630_(1), Blocks.f_50016_.m_49966_());
    }

    /**
     * Must use the same back and side steps as `lootPos` in `spawnGoblinHut`, or callers will look
     * for the chest in the wrong cell.
     */
    public static BlockPos getChestPos(BlockPos hutPos, Direction facing)
    {
        Direction backWall = facing.m_122424_();
        Direction sideWall = facing.m_122427_();
        return hutPos.m_5484_(backWall, 1).m_5484_(sideWall, 1).m_6630_(1);
    }

    /**
     * Each of the four blocks has an even chance from a draw below 4, with the last as the
     * fallthrough.
     */
    private static BlockState getRandomMudBlock(RandomSource random)
    {
        int r = random.m_188503_(4);
        if(r == 0) return Blocks.f_220844_.m_49966_();
        if(r == 1) return Blocks.f_152549_.m_49966_();
        if(r == 2) return Blocks.f_50546_.m_49966_();
        return Blocks.f_220843_.m_49966_();
    }
}
