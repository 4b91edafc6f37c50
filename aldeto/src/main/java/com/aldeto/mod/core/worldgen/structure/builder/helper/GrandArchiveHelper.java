/*
 * Builds a rectangular hall that spans x 0 to 15 and z 0 to 21 from startPos, in four passes run
 * by generate: a wooden floor over a trim layer with a buried chest, a perimeter wall with
 * pillars, a door and glass panes, interior furniture, and a gabled roof. facing is passed to
 * every pass, but no pass reads it, so the layout is the same for any value. Every write is gated
 * by isInsideBox, with null meaning no limit. Later passes overwrite earlier cells, so the gable
 * fill at y 10 on z 0 and z 21 replaces the wall's top trim there.
 */
package com.aldeto.mod.core.worldgen.structure.builder.helper;

import com.aldeto.mod.core.worldgen.structure.piece.MagicAcademyStructurePiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class GrandArchiveHelper {

    // =========================================================
    // 🌟 方块定义
    // =========================================================
    private static final BlockState WALL_BASE = Blocks.f_50222_.m_49966_();
    private static final BlockState WALL_PILLAR = Blocks.f_50283_.m_49966_(); // 墙柱
    private static final BlockState WALL_TRIM = Blocks.f_152589_.m_49966_(); // 边缘圈框
    private static final BlockState FLOOR_WOOD = Blocks.f_50741_.m_49966_();

    // 楼顶
    private static final BlockState ROOF_MAT = Blocks.f_50382_.m_49966_();
    private static final BlockState ROOF_RIDGE = Blocks.f_50384_.m_49966_();

    // 玻璃和彩窗
    private static final BlockState GLASS_PANE = Blocks.f_50367_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    // 家具
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();
    private static final BlockState BOOKSHELF = Blocks.f_50078_.m_49966_();
    private static final BlockState DESK = Blocks.f_50269_.m_49966_();
    private static final BlockState CHAIR = Blocks.f_50086_.m_49966_(); // 用楼梯作椅子
    private static final BlockState LECTERN = Blocks.f_50624_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50681_.m_49966_();
    private static final BlockState CHEST = Blocks.f_50087_.m_49966_();

    // 尺寸常数 (长方形建筑)
    private static final int WIDTH = 16;
    private static final int DEPTH = 22;
    private static final int HEIGHT = 10;

    // =========================================================
    // 大图书馆生成入口
    // =========================================================
    public static void generate(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // Walls come after floors so they stand on finished floor, and the interior comes before
        // the roof.
        generateFoundationAndFloors(level, startPos, facing, box);
        generateWalls(level, startPos, facing, box);
        generateInterior(level, startPos, facing, box);
        generateRoof(level, startPos, facing, box);
    }

    // =========================================================
    // 1. 地基与楼板结构
    // =========================================================
    private static void generateFoundationAndFloors(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                BlockPos p = startPos.m_7918_(x, 0, z);
                // The trim under a floor cell is written only when the floor cell itself is inside
                // the box, and the lower cell is then checked on its own.
                if (isInsideBox(p, box)) {

                    // 🌟 地基延伸：每个木板的正下方 (y = -1) 全部用边框方块填平，避免悬空
                    BlockPos underFloor = startPos.m_7918_(x, -1, z);
                    if (isInsideBox(underFloor, box)) {
                        level.m_7731_(underFloor, WALL_TRIM, 2);
                    }

                    level.m_7731_(p, FLOOR_WOOD, 2);

                    // 🌟 藏宝箱安置
                    if (x == WIDTH / 2 && z == DEPTH - 4) {
                        // 藏宝箱埋在木板下方的地基层中
                        BlockPos chestPos = startPos.m_7918_(x, -1, z);
                        if (isInsideBox(chestPos, box)) {
                            // The chest at (8, -1, 18) replaces the trim written a moment earlier
                            // in the same iteration and is recorded only when it is inside the
                            // box.
                            level.m_7731_(chestPos, CHEST, 2);
                            MagicAcademyStructurePiece.recordChestPlacement(chestPos, MagicAcademyStructurePiece.BuildingType.GRAND_ARCHIVE);
                        }
                    }
                }
            }
        }
    }

    // =========================================================
    // 2. 砖石主墙与玻璃彩窗
    // =========================================================
    private static void generateWalls(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // Only the outer ring of cells is written; the interior is left to generateInterior.
        for (int y = 1; y <= HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    BlockPos p = startPos.m_7918_(x, y, z);
                    if (isInsideBox(p, box)) {

                        boolean isEdgeX = (x == 0 || x == WIDTH - 1);
                        boolean isEdgeZ = (z == 0 || z == DEPTH - 1);

                        if (isEdgeX || isEdgeZ) {

                            // 1. 在正门挖空 (两格高)
                            if (z == 0 && x == WIDTH / 2 && y <= 2) {
                                // The door is one cell wide at x 8 and two cells tall. x 8 is a
                                // multiple of 4, so this test must come before the pillar test or
                                // the doorway would become a pillar.
                                level.m_7731_(p, AIR, 2);
                            }
                            // 2. 每 4 格布置一根贯通的柱子，固定主体结构
                            else if ((x % 4 == 0 && isEdgeZ) || (z % 4 == 0 && isEdgeX)) {
                                // Pillars stand at x 0, 4, 8 and 12 on the front and back walls
                                // and at z 0, 4, ..., 20 on the side walls. The corner (15,21)
                                // matches neither test (15 % 4 = 3, 21 % 4 = 1), so it gets trim
                                // or base instead.
                                level.m_7731_(p, WALL_PILLAR, 2);
                            }
                            // 3. 🌟 每对柱子中间开一扇玻璃彩窗，限定在 3、4、5 层高度
                            else if (y >= 3 && y <= 5 && ((x % 4 == 2 && isEdgeZ) || (z % 4 == 2 && isEdgeX))) {
                                // Windows sit midway between pillars, at x 2, 6, 10 and 14 on the
                                // front and back and at z 2, 6, 10, 14 and 18 on the sides, three
                                // panes tall.
                                BlockState glassState = GLASS_PANE;

                                // 让玻璃板沿墙方向连接
                                if (!isEdgeZ) {
                                    // 左右墙的窗户：连接南北两侧
                                    glassState = glassState.m_61124_(IronBarsBlock.f_52309_, true)
                                            .m_61124_(IronBarsBlock.f_52311_, true);
                                } else {
                                    // 前后墙的窗户：连接东西两侧
                                    glassState = glassState.m_61124_(IronBarsBlock.f_52310_, true)
                                            .m_61124_(IronBarsBlock.f_52312_, true);
                                }

                                // The side walls set f_52309_ and f_52311_, and the front and back
                                // walls set f_52310_ and f_52312_.
                                level.m_7731_(p, glassState, 2);
                            } else {
                                // 4. 墙体其余部分 (顶层和底层用边框)
                                if (y == 1 || y == HEIGHT) {
                                    level.m_7731_(p, WALL_TRIM, 2);
                                } else {
                                    level.m_7731_(p, WALL_BASE, 2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // =========================================================
    // 3. 馆内填装 (书架、讲台与阅览桌)
    // =========================================================
    private static void generateInterior(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // The bounds stay one cell inside the walls: y 1 to 9, x 1 to 14, z 1 to 20.
        for (int y = 1; y < HEIGHT; y++) {
            for (int x = 1; x < WIDTH - 1; x++) {
                for (int z = 1; z < DEPTH - 1; z++) {
                    BlockPos p = startPos.m_7918_(x, y, z);
                    if (isInsideBox(p, box)) {

                        // 🌟 阅览区 1：沿两侧和后墙靠墙码满高书架
                        if (y == 1) {
                            // Shelves go along x 1 and x 14 at even z from 4 to 20, and along the
                            // whole back row z 20; each one is two blocks high.
                            if ((z == DEPTH - 2 || x == 1 || x == WIDTH - 2) && z > 3 && z % 2 == 0) {
                                level.m_7731_(p, BOOKSHELF, 2);
                                // 书架叠两层
                                BlockPos aboveBookshelf = startPos.m_7918_(x, y + 1, z);
                                // The upper shelf is checked separately, so a box cut at y 2 can
                                // leave only the lower half.
                                if (isInsideBox(aboveBookshelf, box)) level.m_7731_(aboveBookshelf, BOOKSHELF, 2);
                            }
                        }

                        // 🌟 阅览区 2：前方设定魔导讲台，院长坐镇
                        if (y == 1 && z == 3 && x == WIDTH / 2) {
                            // The lectern stands at (8,1,3), in line with the door at x 8.
                            level.m_7731_(p, LECTERN, 2);
                        }

                        // 🌟 阅览区 3：中心阅览长桌群
                        if (y == 1 && z >= 6 && z <= DEPTH - 4 && z % 3 == 0 && x > 2 && x < WIDTH - 3) {
                            // Desks sit at z 6, 9, 12, 15 and 18 for x 3 to 12, skipping x 8 to
                            // leave a central aisle. Each desk's chair goes at z + 1, which no
                            // other rule on y 1 writes.
                            if (x != WIDTH / 2) { // 中路走廊空出
                                // 倒置楼梯作桌面
                                BlockState deskState = DESK.m_61124_(StairBlock.f_56841_, Direction.NORTH).m_61124_(StairBlock.f_56842_, Half.TOP);
                                level.m_7731_(p, deskState, 2);

                                // 桌旁放置椅子
                                BlockPos chairPos = startPos.m_7918_(x, y, z + 1);
                                if (isInsideBox(chairPos, box)) level.m_7731_(chairPos, CHAIR.m_61124_(StairBlock.f_56841_, Direction.SOUTH), 2);
                            }
                        }

                        // 🌟 阅览区 4：天花板悬挂链条与灯笼
                        if (y == HEIGHT - 1 && (z == 5 || z == 11 || z == 17) && x == WIDTH/2) {
                            // Chains hang at y 9, the row under the wall top, at x 8 with z 5, 11
                            // and 17, and each lantern goes one row below at y 8.
                            level.m_7731_(p, CHAIN, 2);
                            BlockPos lanternPos = startPos.m_7918_(x, y - 1, z);
                            if (isInsideBox(lanternPos, box)) level.m_7731_(lanternPos, LANTERN.m_61124_(LanternBlock.f_153459_, true), 2);
                        }
                    }
                }
            }
        }
    }

    // =========================================================
    // 4. 双坡人字形屋顶
    // =========================================================
    private static void generateRoof(WorldGenLevel level, BlockPos startPos, Direction facing, BoundingBox box) {
        // The roof climbs 8 rows above the wall top, from y 10 to y 18.
        int roofHeight = 8;

        for (int h = 0; h <= roofHeight; h++) {
            // z runs from -1 to 22, so the roof overhangs one cell past each gable.
            for (int z = -1; z < DEPTH + 1; z++) {

                // 搭建左右两侧倾斜屋檐
                BlockPos leftRoof = startPos.m_7918_(h - 1, HEIGHT + h, z);
                // The left slope starts at x -1, y 10 as an eave outside the wall and climbs one x
                // per row, reaching x 7 at y 18.
                if (isInsideBox(leftRoof, box)) level.m_7731_(leftRoof, ROOF_MAT.m_61124_(StairBlock.f_56841_, Direction.EAST), 2);

                BlockPos rightRoof = startPos.m_7918_(WIDTH - h, HEIGHT + h, z);
                // The right slope mirrors it from x 16 down to x 8 at y 18, so at h 8 the two
                // slopes meet at x 7 and x 8.
                if (isInsideBox(rightRoof, box)) level.m_7731_(rightRoof, ROOF_MAT.m_61124_(StairBlock.f_56841_, Direction.WEST), 2);

                // 填充前后山墙的三角面
                int fillWidth = Math.min(h + 1, roofHeight);
                // For step h, the cells at x h and x 15-h from y 10 up to just below that column's
                // roof stair are filled, on z 0 and 21 only. Example: h 3 fills x 3 and 12 at y 10..13.
                for (int fillY = 0; fillY < fillWidth; fillY++) {
                    BlockPos leftFill = startPos.m_7918_(h, HEIGHT + fillY, z);
                    BlockPos rightFill = startPos.m_7918_((WIDTH - 1) - h, HEIGHT + fillY, z);

                    // 只在前后墙堆出三角面板
                    if (z == 0 || z == DEPTH - 1) {
                        // The fill runs inside the z loop, but cells are written only on the two
                        // gable walls z 0 and z 21.
                        if (isInsideBox(leftFill, box)) level.m_7731_(leftFill, WALL_BASE, 2);
                        if (isInsideBox(rightFill, box)) level.m_7731_(rightFill, WALL_BASE, 2);
                    }
                }

                // 屋脊
                if (h == roofHeight) {
                    // The ridge lies along x 8, y 18 for every z from -1 to 22.
                    BlockPos ridge = startPos.m_7918_(h, HEIGHT + h, z);
                    if (isInsideBox(ridge, box)) level.m_7731_(ridge, ROOF_MAT.m_61124_(StairBlock.f_56841_, Direction.WEST), 2);
                }
            }
        }
    }

    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        // A null box accepts every position, so passes with no box build the whole hall.
        return box == null || box.m_71051_(pos);
    }
}
