/*
 * Builds a watchtower around a center position by writing block states layer by layer: a 7x7
 * footing, a hollow perimeter wall, an entrance gap, a roof, a ladder shaft, battlements, a chest
 * with a loot table and a few decorations. Every write goes through setBlockInChunk, so when a
 * bounding box is supplied only positions inside it are written and the tower can be placed one
 * box at a time. The overload without a box writes everything. Later sections rely on overwriting
 * earlier ones, so their order is part of the shape. getChestPos repeats the chest arithmetic for
 * callers and must stay in step with generate.
 */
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
 * 魔物哨戒地点 (Demon Outpost)
 * 物見やぐらのような構造。
 */
public class DemonOutpostBuilder {
    /**
     * A null box turns the filter off and writes unconditionally. Otherwise the write happens only
     * when the box accepts pos, so a call made for one box never touches positions outside it.
     */
    private static void setBlockInChunk(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        if (chunkBox == null || chunkBox.m_71051_(pos)) {
            level.m_7731_(pos, state, 3);
        }
    }

    /**
     * Passes a null box, so the whole outpost is written in a single call.
     */
    public static void generate(WorldGenLevel level, BlockPos pos, Direction facing) {
        generate(level, pos, facing, null);
    }

    public static void generate(WorldGenLevel level, BlockPos pos, Direction facing, BoundingBox chunkBox) {
        // 基礎工事 (7x7)
        for (int x = -3; x <= 3; x++) {
            // Two full layers at y 0 and y 1. The wall loop below replaces the y 1 layer on the
            // outer ring, so this layer survives only inside the walls.
            for (int z = -3; z <= 3; z++) {
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 0, z), Blocks.f_152593_.m_49966_());
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 1, z), Blocks.f_50738_.m_49966_());
            }
        }

        // 塔の構造 (高さ6ブロック)
        for (int y = 1; y <= 6; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    // Only the ring where x or z is at distance 3 is written, which leaves the
                    // interior hollow. The four corner columns take a different state for y 1 and
                    // 2 and the wall state above that.
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                        if (Math.abs(x) == 3 && Math.abs(z) == 3 && y <= 2) {
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, y, z), Blocks.f_50450_.m_49966_());
                        } else {
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, y, z), Blocks.f_50735_.m_49966_());
                        }
                    }
                }
            }
        }

        // 入口 (幅3ブロック、高さ3ブロックの開口部)
        BlockPos centerDoor = pos.m_5484_(facing, 3);
        // centerDoor lies on the wall ring three steps toward facing. The gap is that column plus
        // one neighbour on each side. It is cleared for y 1 to 3 over the wall just built, and a
        // separate state is written above it at y 4.
        Direction left = facing.m_122427_();
        Direction right = facing.m_122428_();
        for (int y = 1; y <= 3; y++) {
            setBlockInChunk(level, chunkBox, centerDoor.m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
            setBlockInChunk(level, chunkBox, centerDoor.m_121945_(left).m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
            setBlockInChunk(level, chunkBox, centerDoor.m_121945_(right).m_7918_(0, y, 0), Blocks.f_50016_.m_49966_());
        }
        setBlockInChunk(level, chunkBox, centerDoor.m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());
        setBlockInChunk(level, chunkBox, centerDoor.m_121945_(left).m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());
        setBlockInChunk(level, chunkBox, centerDoor.m_121945_(right).m_7918_(0, 4, 0), Blocks.f_50080_.m_49966_());

        // 屋根
        for (int x = -2; x <= 2; x++) {
            // The roof at y 5 spans only -2 to 2, the area inside the walls, so it meets the wall
            // ring without replacing it.
            for (int z = -2; z <= 2; z++) {
                setBlockInChunk(level, chunkBox, pos.m_7918_(x, 5, z), Blocks.f_50197_.m_49966_());
            }
        }

        // はしご (裏側)
        Direction back = facing.m_122424_();
        // Two steps toward the back is just inside the rear wall, which sits at distance 3. The
        // ladder state gets its facing property set to facing.
        BlockPos ladderPos = pos.m_5484_(back, 2);
        // The loop reaches y 5, where the roof already is, only for the next statement to
        // overwrite that cell with the same state used for the door gap. The finished ladder
        // therefore spans y 1 to 4 and that cell opens the roof. That overwrite must run after the
        // roof loop, or the roof would close the opening again.
        for (int y = 1; y <= 5; y++) {
            setBlockInChunk(level, chunkBox, ladderPos.m_7918_(0, y, 0), Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing));
        }
        // 屋根へ抜ける穴
        setBlockInChunk(level, chunkBox, ladderPos.m_7918_(0, 5, 0), Blocks.f_50016_.m_49966_());

        // 胸壁・銃眼
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                    // (x + z) % 2 is 0 for every even sum, negative ones included, and -1 for odd
                    // negative sums, so those fall to the else branch like positive odd sums.
                    // Example: (3, -1) sums to 2 and gets the battlement state, while (3, -2) sums
                    // to 1 and gets the gap state. Each corner sums to 6, 0 or -6, so all four
                    // corners also get the two-block post at y 7 and 8.
                    if ((x + z) % 2 == 0) {
                        setBlockInChunk(level, chunkBox, pos.m_7918_(x, 6, z), Blocks.f_50740_.m_49966_());
                        if (Math.abs(x) == 3 && Math.abs(z) == 3) {
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, 7, z), Blocks.f_50080_.m_49966_());
                            setBlockInChunk(level, chunkBox, pos.m_7918_(x, 8, z), Blocks.f_50723_.m_49966_());
                        }
                    } else {
                        setBlockInChunk(level, chunkBox, pos.m_7918_(x, 6, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }

        // インテリア
        Direction right2 = facing.m_122427_();
        // right2 uses the same rotation as left at the entrance and as getChestPos. The chest goes
        // two steps to that side, one toward the back, at y 1. getChestPos repeats this
        // arithmetic, so change both together.
        BlockPos chestPos = pos.m_5484_(right2, 2).m_5484_(back, 1).m_7918_(0, 1, 0);
        setBlockInChunk(level, chunkBox, chestPos, Blocks.f_50087_.m_49966_());
        // The outpost table, with the seed the structure piece also gives it, so an outpost
        // spawned by command has its chest filled too.
        if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            // The seed is derived from chestPos alone, so the same position always gets the same
            // seed.
            chest.m_59626_(CHEST_LOOT_TABLE, chestPos.hashCode());
        }

        // 側壁の装飾
        setBlockInChunk(level, chunkBox, pos.m_5484_(right, 3).m_7918_(0, 3, 0), Blocks.f_50183_.m_49966_());
        setBlockInChunk(level, chunkBox, pos.m_5484_(left, 3).m_7918_(0, 3, 0), Blocks.f_50183_.m_49966_());

        // 中央 (高さ4)
        setBlockInChunk(level, chunkBox, pos.m_7918_(0, 4, 0), Blocks.f_50723_.m_49966_());
    }

    /**
     * Computes the chest position generate uses, without reading or writing the level.
     */
    public static BlockPos getChestPos(BlockPos pos, Direction facing) {
        Direction back = facing.m_122424_();
        Direction right = facing.m_122427_();
        return pos.m_5484_(right, 2).m_5484_(back, 1).m_7918_(0, 1, 0);
    }

    /**
     * Used by generate when the chest is placed. As a static final field it is set during class
     * initialization, before any call to generate can run.
     */
    public static final ResourceLocation CHEST_LOOT_TABLE =
            new ResourceLocation("aldeto", "chests/demon_outpost");
}
