/*
 * Builds a round tower around startPos in four passes that generate runs in a fixed order: a
 * cylindrical shell with foundation, floors, door, trim rings and windows, then a central column
 * with a ladder, then fixed furniture for each storey, then a stepped cone roof with a tip block.
 * Every write first passes isInsideBox, so when a BoundingBox is given only cells inside it
 * change, and a null box lets every cell through. Later passes overwrite earlier ones where they
 * share a cell, so the order in generate decides which state stays. Each chest that is actually
 * written is reported to MagicAcademyStructurePiece as WIZARD_TOWER.
 */
package com.aldeto.mod.core.worldgen.structure.builder.helper;

import com.aldeto.mod.core.worldgen.structure.piece.MagicAcademyStructurePiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class ArcaneSpireHelper {

    // =========================================================
    // 🌟 方块定义
    // =========================================================
    private static final BlockState BRICK_WALL = Blocks.f_50222_.m_49966_();             // 外墙
    /**
     * Holds the same default block state as FLOOR_TILE, so the column and the floors use one
     * block.
     */
    private static final BlockState SOLID_COLUMN = Blocks.f_50225_.m_49966_();           // 核心结构
    private static final BlockState ACCENT_TRIM = Blocks.f_50735_.m_49966_();            // 装饰边框
    private static final BlockState FLOOR_TILE = Blocks.f_50225_.m_49966_();             // 地板

    private static final BlockState ROOF_STAIRS = Blocks.f_50668_.m_49966_();            // 屋顶楼梯
    private static final BlockState ROOF_BLOCK = Blocks.f_50656_.m_49966_();             // 屋顶填充
    private static final BlockState GLASS_BLOCK = Blocks.f_50202_.m_49966_();            // 窗户
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    // 家具
    private static final BlockState LADDER = Blocks.f_50155_.m_49966_();
    private static final BlockState BREWING_STAND = Blocks.f_50255_.m_49966_();
    private static final BlockState CAULDRON = Blocks.f_50256_.m_49966_();
    private static final BlockState ENCHANT_TABLE = Blocks.f_50201_.m_49966_();
    private static final BlockState CHEST = Blocks.f_50087_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50682_.m_49966_();
    private static final BlockState BOOKSHELF = Blocks.f_50078_.m_49966_();
    private static final BlockState TABLE_NODE = Blocks.f_50269_.m_49966_();
    private static final BlockState BARREL = Blocks.f_50618_.m_49966_();
    private static final BlockState LIGHTNING_ROD = Blocks.f_152587_.m_49966_();

    // =========================================================
    // 🌟 尺寸常数
    // =========================================================
    private static final int RADIUS = 6; // 直径 13 格
    /**
     * The shell runs up to this y and puts a trim ring on it; the roof starts one row higher, at
     * 25.
     */
    private static final int TOWER_HEIGHT = 24;

    /**
     * Floors sit 8 rows apart, which leaves 7 hollow rows in each storey, for example y 1 to 7
     * above the ground floor.
     */
    private static final int FLOOR_1_HEIGHT = 0;
    private static final int FLOOR_2_HEIGHT = 8;
    private static final int FLOOR_3_HEIGHT = 16;

    // =========================================================
    // 🌟 主生成入口
    // =========================================================
    public static void generate(WorldGenLevel level, BlockPos startPos, BoundingBox box) {
        // The shell runs first because it hollows the interior to AIR, and furniture written
        // earlier would be erased by that; the column and furniture then write into the hollowed
        // space.
        generateCylinderShell(level, startPos, box);
        generateClimbColumn(level, startPos, box);
        generateFurniture(level, startPos, box);
        generateConicalRoof(level, startPos, box);
    }

    // =========================================================
    // 🌟 1. 生成圆柱外壳
    // =========================================================
    private static void generateCylinderShell(WorldGenLevel level, BlockPos startPos, BoundingBox box) {
        // Starting at y -2 gives a two-layer foundation under the ground floor at y 0.
        for (int y = -2; y <= TOWER_HEIGHT; y++) {
            for (int x = -RADIUS; x <= RADIUS; x++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {

                    BlockPos p = startPos.m_7918_(x, y, z);
                    // Cells outside the box are skipped before any test, so a partial box builds
                    // only its slice of the same shape.
                    if (!isInsideBox(p, box)) continue;

                    // 🌟 1. 计算中心到当前点的距离
                    double distance = Math.sqrt(x * x + z * z);

                    // 🌟 核心结构保护区
                    if (x == 0 && z == 0) continue;
                    // The centre cell (0,0) is never written by this pass at any y, and (0,1) is
                    // left alone above y 0, so floors 8 and 16 have no tile at (0,1) from the
                    // shell.
                    if (x == 0 && z == 1 && y > 0) continue;

                    // 🌟 1. 增强的地基 (-2 到 -1)
                    if (y < 0 && distance <= RADIUS) {
                        // The foundation fills the whole disc with distance <= 6: (6,0) at
                        // distance 6 is filled, while (5,4) at about 6.40 is not.
                        level.m_7731_(p, ACCENT_TRIM, 2);
                        continue;
                    }

                    // 🌟 1.5 地板判定 (地板以外的部分交给外墙处理)
                    if (y == FLOOR_1_HEIGHT || y == FLOOR_2_HEIGHT || y == FLOOR_3_HEIGHT) {
                        // Floor tiles cover distance <= 5.5: (5,2) at about 5.39 gets a tile,
                        // while (5,3) at about 5.83 falls through to the wall test.
                        if (distance <= 5.5) {
                            level.m_7731_(p, FLOOR_TILE, 2);
                            continue;
                        }
                    }

                    // 🌟 2. 外墙面 (覆盖 4.8 到 6.2 的距离，不留缝隙，完美圆身)
                    if (distance > RADIUS - 1.2 && distance < RADIUS + 0.2) {

                        // 🌟 门洞 (宽 3 格，z <= -5 保证洞口切在壁上)
                        if (y >= 1 && y <= 3 && z <= -5 && Math.abs(x) <= 1) {
                            // The wall band is 4.8 < distance < 6.2: (4,3) at 5 and (6,1) at about
                            // 6.08 are wall, (4,2) at about 4.47 is interior, and (5,4) beyond 6.2
                            // is never written. The door cells (0,-5), (0,-6), (±1,-5) and (±1,-6)
                            // all lie in the band, so the opening is 3 wide, 3 tall and 2 deep.
                            level.m_7731_(p, AIR, 2);
                        }
                        // 楼层装饰环
                        else if (y == FLOOR_2_HEIGHT || y == FLOOR_3_HEIGHT || y == TOWER_HEIGHT) {
                            // At y 8 and 16 the floor test has already taken every cell with
                            // distance <= 5.5, so trim shows only on band cells past that, such as
                            // (6,0); at y 24 there is no floor, so the whole band becomes trim.
                            level.m_7731_(p, ACCENT_TRIM, 2);
                        }
                        // 窗户 (只开在正对四个方向的位置)
                        else if (y == 3 || y == 11 || y == 19) {
                            // Window rows sit three rows above each floor (y 3, 11, 19), and only
                            // cells on the x or z axis get glass; at y 3 the door branch wins
                            // first, so (0,-5) and (0,-6) stay AIR.
                            if (x == 0 || z == 0) level.m_7731_(p, GLASS_BLOCK, 2);
                            else level.m_7731_(p, BRICK_WALL, 2);
                        }
                        // 普通墙壁
                        else {
                            level.m_7731_(p, BRICK_WALL, 2);
                        }

                    } // 3. 内部挖空 (distance <= 4.8，保持 1.2 格粗的墙壁不被挖穿)
                    else if (distance <= RADIUS - 1.2) {
                        // Floor rows are skipped here so the tiles already placed on y 0, 8 and 16
                        // are kept.
                        if (y != FLOOR_1_HEIGHT && y != FLOOR_2_HEIGHT && y != FLOOR_3_HEIGHT) {
                            level.m_7731_(p, AIR, 2);
                        }
                    }
                }
            }
        }
    }

    // =========================================================
    // 🌟 2. 中心攀爬柱
    // =========================================================
    private static void generateClimbColumn(WorldGenLevel level, BlockPos startPos, BoundingBox box) {
        // The column starts at y 0 and reaches the top ring at y 24, filling the centre cell that
        // the shell left untouched.
        for (int y = 0; y <= TOWER_HEIGHT; y++) {
            BlockPos corePos = startPos.m_7918_(0, y, 0);
            // The ladder goes on the m_122019_ neighbour of the core cell, and its state is set
            // with Direction.SOUTH.
            BlockPos ladderPos = corePos.m_122019_();

            if (isInsideBox(corePos, box)) {
                level.m_7731_(corePos, SOLID_COLUMN, 2);
            }

            // Ladders start at y 1, so the ground-floor row keeps whatever the shell wrote there.
            if (y > FLOOR_1_HEIGHT) {
                if (isInsideBox(ladderPos, box)) {
                    level.m_7731_(ladderPos, LADDER.m_61124_(LadderBlock.f_54337_, Direction.SOUTH), 2);
                }

                // 🌟 楼板预留洞口
                if ((y == FLOOR_2_HEIGHT || y == FLOOR_3_HEIGHT) && isInsideBox(ladderPos.m_122019_(), box)) {
                    // On floors 8 and 16 the ladder occupies that floor row, and the cell one step
                    // further in the same m_122019_ direction is set to AIR, opening the floor
                    // beside the ladder.
                    level.m_7731_(ladderPos.m_122019_(), AIR, 2);
                }
            }
        }
    }

    // =========================================================
    // 🌟 3. 多层家具 (完美区分魔法属性)
    // =========================================================
    private static void generateFurniture(WorldGenLevel level, BlockPos startPos, BoundingBox box) {

        // 🌟 1 楼：初级炼金区
        if (isInsideBox(startPos.m_7918_(-4, 1, 2), box)) {
            // Positions are offsets from startPos, so y 1 stands on the ground floor; the brewing
            // stand is stacked on this cell, and only the lower cell is checked against the box
            // before both writes.
            level.m_7731_(startPos.m_7918_(-4, 1, 2), TABLE_NODE.m_61124_(StairBlock.f_56841_, Direction.EAST), 2);
            level.m_7731_(startPos.m_7918_(-4, 2, 2), BREWING_STAND, 2);
        }
        if (isInsideBox(startPos.m_7918_(-3, 1, 3), box)) level.m_7731_(startPos.m_7918_(-3, 1, 3), TABLE_NODE.m_61124_(StairBlock.f_56841_, Direction.SOUTH), 2);
        if (isInsideBox(startPos.m_7918_(3, 1, 3), box)) level.m_7731_(startPos.m_7918_(3, 1, 3), CAULDRON, 2);
        if (isInsideBox(startPos.m_7918_(4, 1, 0), box)) level.m_7731_(startPos.m_7918_(4, 1, 0), BARREL.m_61124_(BarrelBlock.f_49042_, Direction.UP), 2);
        if (isInsideBox(startPos.m_7918_(4, 1, -1), box)) level.m_7731_(startPos.m_7918_(4, 1, -1), BARREL.m_61124_(BarrelBlock.f_49042_, Direction.NORTH), 2);
        // This lantern hangs at y 7, the top row of the first storey just under floor 8, with its
        // LanternBlock boolean property set to true.
        if (isInsideBox(startPos.m_7918_(2, 7, 2), box)) level.m_7731_(startPos.m_7918_(2, 7, 2), LANTERN.m_61124_(LanternBlock.f_153459_, true), 2);

        // 🌟 2 楼：高级附魔阁
        // 🌟 2 楼：完美对称沉浸式图书馆
        BlockPos tablePos = startPos.m_7918_(0, 9, 3);
        // The enchanting table stands at (0,3) on y 9, directly on floor 8.
        if (isInsideBox(tablePos, box)) level.m_7731_(tablePos, ENCHANT_TABLE, 2);

// 🌟 完美的同心弧形环绕书架：抛弃生硬的“U”型直线，拟合塔楼的圆弧
        int[][] perfectLibraryRing = {
                {-1, 2}, {1, 2},  // 肩部离远
                {-2, 2}, {2, 2},
                {-2, 3},          // 身侧过渡
                {2, 3},
                {-2, 4}, {2, 4},  // 腰部最宽
                {-1, 4}, {0, 4}, {1, 4} // 顺着底边圆弧收窄
        };

        // Each of the 11 (x,z) pairs gets a shelf at y 9 and another at y 10, so 22 cells in all.
        // The farthest point, (2,4) at about 4.47, is still inside the 4.8 hollow radius.
        for (int[] coord : perfectLibraryRing) {
            BlockPos lowerShelf = startPos.m_7918_(coord[0], 9, coord[1]);
            BlockPos upperShelf = startPos.m_7918_(coord[0], 10, coord[1]);

            if (isInsideBox(lowerShelf, box)) level.m_7731_(lowerShelf, BOOKSHELF, 2);
            if (isInsideBox(upperShelf, box)) level.m_7731_(upperShelf, BOOKSHELF, 2);
        }

        // 🌟 3 楼：星象观测与禁忌档案
        if (isInsideBox(startPos.m_7918_(-2, 15, -2), box)) level.m_7731_(startPos.m_7918_(-2, 15, -2), LANTERN.m_61124_(LanternBlock.f_153459_, true), 2);

        BlockPos chest1Pos = startPos.m_7918_(-4, 17, 0);
        if (isInsideBox(chest1Pos, box)) {
            level.m_7731_(chest1Pos, CHEST.m_61124_(ChestBlock.f_51478_, Direction.EAST), 2);
            // The chest is reported only when it was written inside the box, so a chest is
            // recorded once for each box that contains it.
            MagicAcademyStructurePiece.recordChestPlacement(chest1Pos, MagicAcademyStructurePiece.BuildingType.WIZARD_TOWER);
        }

        BlockPos chest2Pos = startPos.m_7918_(-4, 17, -1);
        if (isInsideBox(chest2Pos, box)) {
            level.m_7731_(chest2Pos, CHEST.m_61124_(ChestBlock.f_51478_, Direction.EAST), 2);
            MagicAcademyStructurePiece.recordChestPlacement(chest2Pos, MagicAcademyStructurePiece.BuildingType.WIZARD_TOWER);
        }

        if (isInsideBox(startPos.m_7918_(3, 17, 3), box)) level.m_7731_(startPos.m_7918_(3, 17, 3), BARREL.m_61124_(BarrelBlock.f_49042_, Direction.UP), 2);
        if (isInsideBox(startPos.m_7918_(4, 17, 1), box)) level.m_7731_(startPos.m_7918_(4, 17, 1), BARREL.m_61124_(BarrelBlock.f_49042_, Direction.WEST), 2);
        // y 24 is the trim-ring row and is not a floor, so (0,-2) there was hollowed to AIR by the
        // shell before this lantern is placed.
        if (isInsideBox(startPos.m_7918_(0, 24, -2), box)) level.m_7731_(startPos.m_7918_(0, 24, -2), LANTERN.m_61124_(LanternBlock.f_153459_, true), 2);
    }

    // =========================================================
    // 🌟 4. 多层叠加圆锥顶楼
    // =========================================================
    private static void generateConicalRoof(WorldGenLevel level, BlockPos startPos, BoundingBox box) {
        // The roof starts directly above the top trim ring at y 24.
        int roofStart = TOWER_HEIGHT + 1;
        int maxRoofHeight = 7;

        for (int ry = 0; ry <= maxRoofHeight; ry++) {
            // 圆锥向上收窄，基准半径贴合墙壁
            double currentRadius = (RADIUS + 0.5) * (1.0 - (double) ry / (maxRoofHeight + 1));

            // 判定外圈边界
            for (int x = -RADIUS-1; x <= RADIUS + 1; x++) {
                // The loop runs one cell past RADIUS because the base radius of 6.5 can include
                // cells at distance 6.5.
                for (int z = -RADIUS-1; z <= RADIUS + 1; z++) {

                    // 距离计算
                    double dist = Math.sqrt(x*x + z*z);

                    BlockPos p = startPos.m_7918_(x, roofStart + ry, z);

                    if (!isInsideBox(p, box)) continue;

                    // The stair ring is one cell wide: at ry 0 it takes 5.5 < dist <= 6.5, so
                    // (6,2) at about 6.32 gets a stair and (5,0) gets ROOF_BLOCK. At ry 7 the
                    // centre (0,0) satisfies 0 <= 0.8125 and 0 > -0.1875, so the top layer is a
                    // single stair.
                    if (dist <= currentRadius && dist > currentRadius - 1.0) {
                        // 楼梯朝向推算
                        Direction stairFacing = Direction.NORTH;

                        // 找到水平/垂直法线方向
                        if (Math.abs(x) > Math.abs(z)) {
                            // Facing follows the axis with the larger offset, and ties where |x|
                            // equals |z| go to the z branch: (3,-1) gets WEST, while (2,-2) gets
                            // SOUTH.
                            stairFacing = x > 0 ? Direction.WEST : Direction.EAST;
                        } else {
                            stairFacing = z > 0 ? Direction.NORTH : Direction.SOUTH;
                        }
                        level.m_7731_(p, ROOF_STAIRS.m_61124_(StairBlock.f_56841_, stairFacing), 2);
                    }

                    // 填充严格圆内部
                    else if (dist <= currentRadius - 1.0) {
                        level.m_7731_(p, ROOF_BLOCK, 2);
                    }
                }
            }
        }

        // 避雷针顶端
        BlockPos topTip = startPos.m_7918_(0, roofStart + maxRoofHeight + 1, 0);
        // The tip sits at y 25 + 7 + 1 = 33, one row above the last roof layer.
        if (isInsideBox(topTip, box)) {
            level.m_7731_(topTip, LIGHTNING_ROD, 2);
        }
    }

    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        // With a null box this returns true for every position, so nothing is filtered out.
        return box == null || box.m_71051_(pos);
    }
}
