/*
 * Carves a vertical cylinder down from a point, places the finjicote_hive template in one side
 * wall, and spawns bees near the hive entrance. generate picks a radius of 5 to 18 and a hive
 * height from one of two absolute bands. It then runs carvePit, placeHiveTemplate (which uses
 * getRotationForDirection and calcPlacePos) and, when m_5776_ is false, spawnHiveMobs at the point
 * getEntrancePos returns. All steps draw from the same RandomSource, so reordering them changes
 * the results. An optional chunkBox confines carving, template placement and spawn points to that
 * box; null removes the limit.
 */
package com.aldeto.mod.core.worldgen.structure.builder;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.data.MobRegistry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class FinjicoteHiveBuilder {

    // 坑洞半徑範圍
    private static final int PIT_MIN_RADIUS = 5;
    /**
     * The radius is drawn inclusively between the two bounds: the bound passed is 18 - 5 + 1 = 14,
     * added to 5.
     */
    private static final int PIT_MAX_RADIUS = 18;

    // 坑洞往下挖深 175
    private static final int PIT_DEPTH = 175;

    // 結構模板 ID（放在 data/<namespace>/structures/finjicote_hive.nbt）
    private static final ResourceLocation HIVE_TEMPLATE =
            new ResourceLocation("aldeto", "finjicote_hive");

    /**
     * 不限制 chunk 範圍的版本。
     *
     * @param level   WorldGenLevel
     * @param pos     結構原點
     * @param facing  模板朝向
     * @param random  RandomSource
     */
    public static void generate(WorldGenLevel level, BlockPos pos,
                                Direction facing, RandomSource random) {
        // 沒有 chunkBox 時不限制範圍
        generate(level, pos, facing, null, random);
    }

    /**
     * 完整版本，帶 chunkBox 用於限制挖掘與放置只在當前 chunk 範圍；chunkBox 為 null 時不限制。
     */
    public static void generate(WorldGenLevel level, BlockPos pos,
                                Direction facing, BoundingBox chunkBox,
                                RandomSource random) {
        // ── 坑洞半徑（5~18 隨機）──────────────────────────────────────────────
        int radius = PIT_MIN_RADIUS + random.m_188503_(PIT_MAX_RADIUS - PIT_MIN_RADIUS + 1);

        // ── 坑洞中心（結構原點）───────────────────────────────────────────────
        int centerX = pos.m_123341_();
        // topY is the origin's own y, so the cylinder runs from pos down PIT_DEPTH blocks; for
        // example, an origin at y 250 is carved down to y 75.
        int topY = pos.m_123342_();
        int centerZ = pos.m_123343_();

        // ── 怪物巢位置 ────────────────────────────────────────────────────────
        // 一半機率：90~120，另一半：190~240
        boolean useUpperRange = random.m_188499_();
        // The bands are absolute y values, not offsets from pos. With topY 250 both bands lie
        // inside the carved span from 75 to 250, but a lower origin could put the upper band above
        // the pit.
        int hiveY = useUpperRange
                ? 190 + random.m_188503_(51)   // 190~240
                : 90  + random.m_188503_(31);  // 90~120

        // 坑洞垂直範圍從 topY 到 topY - PIT_DEPTH，半徑內全填空氣
        int bottomY = topY - PIT_DEPTH;

        BlockPos hiveDesiredPos = new BlockPos(centerX, hiveY, centerZ);

        // ── 1. 挖坑洞 ─────────────────────────────────────────────────────────
        carvePit(level, chunkBox, centerX, topY, centerZ, radius, bottomY);

        // ── 2. 放置怪物巢模板
        placeHiveTemplate(level, chunkBox, hiveDesiredPos, radius, facing, random);

        // ── 3. 怪物巢入口周圍生成怪物 ─────────────────────────────────────────
        if (!level.m_5776_()) {
            // Spawning comes after template placement, so the block reads in findValidSpawnPos see
            // the placed hive. The entrance is the pit edge at hive height on the facing side.
            BlockPos entrancePos = getEntrancePos(hiveDesiredPos, radius, facing);
            spawnHiveMobs(level, chunkBox, entrancePos, random);
        }
    }

    // ── 坑洞挖掘 ─────────────────────────────────────────────────────────────

    private static void carvePit(WorldGenLevel level, BoundingBox chunkBox,
                                 int cx, int topY, int cz, int radius, int bottomY) {
        // Squared distances avoid square roots: a column is carved when dx² + dz² ≤ radius², so
        // radius 5 keeps (3, 4) but drops (4, 4).
        int radiusSq = radius * radius;

        int minX = cx - radius, maxX = cx + radius;
        int minZ = cz - radius, maxZ = cz + radius;
        int minY = bottomY,     maxY = topY;

        // A single mutable cursor is reused for every position; it is overwritten on each step and
        // must not be kept.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            int dx = x - cx;
            for (int z = minZ; z <= maxZ; z++) {
                int dz = z - cz;
                if (dx * dx + dz * dz > radiusSq) continue;

                // Each column is walked from topY down to bottomY inclusive, so a depth of 175
                // touches 176 layers.
                for (int y = maxY; y >= minY; y--) {
                    cursor.m_122178_(x, y, z);

                    // 有 chunkBox 時只挖當前 chunk
                    if (chunkBox != null && !chunkBox.m_71051_(cursor)) continue;

                    // Blocks passing m_60795_ and the two excluded types Blocks.f_49991_ and
                    // Blocks.f_49990_ stay in place; every other block is set to the default state
                    // of Blocks.f_50016_ with flag 2.
                    BlockState state = level.m_8055_(cursor);
                    if (!state.m_60795_()
                            && !state.m_60713_(Blocks.f_49991_)
                            && !state.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    // ── 朝向 → Rotation ──────────────────────────────────────────────────────

    /**
     * 每個牆壁對應的模板 Rotation。
     *
     * WEST（-X）  → NONE
     * EAST（+X）  → CLOCKWISE_180
     * NORTH（-Z） → CLOCKWISE_90
     * SOUTH（+Z） → COUNTERCLOCKWISE_90
     */
    private static Rotation getRotationForDirection(Direction wallFacing) {
        // UP and DOWN fall through to the default and are treated like WEST.
        return switch (wallFacing) {
            case WEST  -> Rotation.NONE;
            case EAST  -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.COUNTERCLOCKWISE_90;
            default    -> Rotation.NONE;
        };
    }

    // ── 怪物巢模板放置 ──────────────────────────────────────────────────────────

    /**
     * 在坑洞牆壁一側放置怪物巢模板。
     *
     * @param pitCenter  坑洞中心 XZ + hiveY
     * @param pitRadius  坑洞半徑（供計算模板放置座標用）
     * @param wallFacing 牆壁朝向（決定模板放在哪側及 Rotation）
     * @return 模板放置座標；伺服器或模板不存在時返回 null
     */
    private static net.minecraft.core.BlockPos placeHiveTemplate(
            WorldGenLevel level, BoundingBox chunkBox,
            BlockPos pitCenter, int pitRadius, Direction wallFacing,
            RandomSource random) {

        // With no server there is no template manager, so nothing is placed and null is returned;
        // generate ignores the return value in every case.
        if (level.m_7654_() == null) return null;

        StructureTemplateManager manager =
                level.m_7654_().m_236738_();
        // A missing template is only logged, so the pit is still carved and mobs can still spawn.
        Optional<StructureTemplate> optional = manager.m_230407_(HIVE_TEMPLATE);
        if (optional.isEmpty()) {
            AldeToMod.LOGGER.warn("[FinjicoteHiveBuilder] Template not found: {}", HIVE_TEMPLATE);
            return null;
        }

        StructureTemplate template = optional.get();
        Vec3i size = template.m_163801_();

        Rotation rotation = getRotationForDirection(wallFacing);
        BlockPos placePos = calcPlacePos(pitCenter, pitRadius, wallFacing, size, rotation);

        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74377_(Mirror.NONE)
                .m_74402_(true);
        if (chunkBox != null) settings.m_74381_(chunkBox);

        template.m_230328_(level, placePos, BlockPos.f_121853_, settings, random, 2);

        return placePos;
    }

    /**
     * 計算模板放置座標 placePos。
     */
    private static BlockPos calcPlacePos(BlockPos pitCenter, int pitRadius,
                                         Direction wallFacing, Vec3i size,
                                         Rotation rotation) {
        int sx = size.m_123341_();
        int sy = size.m_123342_();
        int sz = size.m_123343_();
        int cx = pitCenter.m_123341_();
        int cy = pitCenter.m_123342_();
        int cz = pitCenter.m_123343_();

        // 向坑洞中心方向偏移 3 格
        int innerOffset = 3;
        // Worked example for WEST: with a centre x of 0, radius 10 and template size x 12, x = 0 -
        // 10 - 12 + 3 = -19. The y value centres the template on hiveY using integer halving, so a
        // height of 7 gives cy - 3. NORTH and SOUTH use sz for the lateral offset and sx for the
        // outward one.
        return switch (wallFacing) {
            case WEST  -> new BlockPos(cx - pitRadius - sx + innerOffset, cy - sy / 2, cz - sz / 2);
            case EAST  -> new BlockPos(cx + pitRadius + sx - innerOffset, cy - sy / 2, cz + sz / 2);
            case NORTH -> new BlockPos(cx + sz / 2, cy - sy / 2, cz - pitRadius - sx + innerOffset);
            case SOUTH -> new BlockPos(cx - sz / 2, cy - sy / 2, cz + pitRadius + sx - innerOffset);
            default    -> new BlockPos(cx - pitRadius - sx + innerOffset, cy - sy / 2, cz - sz / 2);
        };
    }

    /**
     * 怪物入口位置
     * = 坑洞中心往牆壁方向移動 pitRadius
     */
    private static BlockPos getEntrancePos(BlockPos pitCenter, int pitRadius,
                                           Direction wallFacing) {
        int cx = pitCenter.m_123341_();
        int cy = pitCenter.m_123342_();
        int cz = pitCenter.m_123343_();
        // For example, centre (0, 100, 0), radius 8 and facing NORTH give (0, 100, -8); vertical
        // facings return the centre itself.
        return switch (wallFacing) {
            case WEST  -> new BlockPos(cx - pitRadius, cy, cz);
            case EAST  -> new BlockPos(cx + pitRadius, cy, cz);
            case NORTH -> new BlockPos(cx, cy, cz - pitRadius);
            case SOUTH -> new BlockPos(cx, cy, cz + pitRadius);
            default    -> pitCenter;
        };
    }

    // ── 怪物生成 ─────────────────────────────────────────────────────────────

    /**
     * 在怪物巢入口周圍生成 3 隻 HighFinjicote 與 9 隻 Finjicote。
     */
    private static void spawnHiveMobs(WorldGenLevel level, BoundingBox chunkBox,
                                      BlockPos entrancePos, RandomSource random) {

        // Entities are built against the ServerLevel found by the dimension key of m_6018_ and are
        // then added through the world-gen level; if that lookup gives null, no mobs spawn.
        ServerLevel server = level.m_7654_().m_129880_(level.m_6018_().m_46472_());
        if (server == null) return;

        // HighFinjicote × 3
        for (int i = 0; i < 3; i++) {
            // Each of the 3 + 9 mobs gets its own search, and a null result skips only that mob,
            // so fewer than twelve may appear.
            BlockPos spawnPos = findValidSpawnPos(level, chunkBox, entrancePos, random);
            if (spawnPos == null) continue;

            HighFinjicote entity = new HighFinjicote(MobRegistry.HIGH_FINJICOTE.get(), server);
            // Adding 0.5 centres the mob on the block in x and z.
            entity.m_6034_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5);
            entity.m_6518_(server, server.m_6436_(spawnPos),
                    MobSpawnType.STRUCTURE, null, null);
            level.m_7967_(entity);
        }

        // Finjicote × 9
        for (int i = 0; i < 9; i++) {
            BlockPos spawnPos = findValidSpawnPos(level, chunkBox, entrancePos, random);
            if (spawnPos == null) continue;

            Finjicote entity = new Finjicote(MobRegistry.FINJICOTE.get(), server);
            entity.m_6034_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5);
            entity.m_6518_(server, server.m_6436_(spawnPos),
                    MobSpawnType.STRUCTURE, null, null);
            level.m_7967_(entity);
        }
    }

    /**
     * 在入口周圍找一個可站立的位置作為怪物生成點。
     */
    private static BlockPos findValidSpawnPos(WorldGenLevel level, BoundingBox chunkBox,
                                              BlockPos entrancePos, RandomSource random) {
        // 在入口周圍 5×3×5 範圍找
        for (int attempt = 0; attempt < 20; attempt++) {
            // Offsets are -2 to 2 on x and z and 0 to 2 on y. For example, draws of 4, 0 and 1
            // give entrance + (2, 1, -2). After 20 rejected tries the entrance itself is returned,
            // or null when chunkBox excludes it.
            int tx = entrancePos.m_123341_() + random.m_188503_(5) - 2;
            int tz = entrancePos.m_123343_() + random.m_188503_(5) - 2;
            int ty = entrancePos.m_123342_() + random.m_188503_(3);
            BlockPos candidate = new BlockPos(tx, ty, tz);

            if (chunkBox != null && !chunkBox.m_71051_(candidate)) continue;
            // Candidates whose chunk fails the m_7232_ check are skipped before any block state is
            // read.
            if (!level.m_7232_(candidate.m_123341_() >> 4, candidate.m_123343_() >> 4)) continue;

            BlockState state = level.m_8055_(candidate);
            BlockState below = level.m_8055_(candidate.m_7495_());
            // A spot qualifies when its own block passes m_60795_ or fails m_60838_, and the block
            // beneath fails m_60795_.
            if ((state.m_60795_() || !state.m_60838_(level, candidate))
                    && !below.m_60795_()) {   // 底下要有方塊才能站
                return candidate;
            }
        }
        // fallback：直接用入口位置
        return (chunkBox == null || chunkBox.m_71051_(entrancePos)) ? entrancePos : null;
    }
}
