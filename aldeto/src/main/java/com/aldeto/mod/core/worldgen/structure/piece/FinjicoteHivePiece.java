/*
 * Digs a vertical cylindrical shaft below the origin, sets a hive template into one of its walls,
 * and spawns hive mobs next to the hive's entrance. Each per-chunk call reseeds a random source
 * from the origin, so every chunk derives the same radius, hive height and wall. The random draws
 * must stay in this order for all chunks to agree. Carving and template placement are both clipped
 * to the chunk box being generated. The shaft is carved before the template is placed, so template
 * blocks that reach into the shaft are kept. Mobs spawn only in the chunk that holds the entrance
 * point.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.data.StructureRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Carves a vertical cylindrical pit down from the origin and sets a hive template into one of its
 * walls. Mobs are spawned only from the chunk that contains the hive entrance.
 */
public class FinjicoteHivePiece extends StructurePiece {
    /**
     * Only these two fields are saved. Everything else about the hive is recomputed from origin on
     * every call.
     */
    private Direction facing;
    private BlockPos origin;

    /**
     * The drawn radius, 5 + nextInt(14), falls between 5 and 18, which matches these bounds. The
     * shaft bottom is always PIT_DEPTH below the origin.
     */
    private static final int PIT_MIN_RADIUS = 5;
    private static final int PIT_MAX_RADIUS = 18;
    private static final int PIT_DEPTH      = 175;

    private static final ResourceLocation HIVE_TEMPLATE =
            new ResourceLocation("aldeto", "finjicote_hive");

    /**
     * The origin is used exactly as given, and the bounding box is centred on it.
     */
    public FinjicoteHivePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.FINJICOTE_HIVE_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    public FinjicoteHivePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.FINJICOTE_HIVE_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        // Origin is read back from three int keys that match the save method.
        this.origin = new BlockPos(tag.m_128451_("OriginX"), tag.m_128451_("OriginY"), tag.m_128451_("OriginZ"));
        this.m_73519_(facing);
    }

    private static BoundingBox createBoundingBox(BlockPos pos) {
        // The half-width is the largest radius plus 10, which is 28. The box therefore spans 57
        // blocks in x and z, and from 180 below the origin to 5 above it.
        int hiveHalf = PIT_MAX_RADIUS + 10;
        return new BoundingBox(
                pos.m_123341_() - hiveHalf, pos.m_123342_() - PIT_DEPTH - 5, pos.m_123343_() - hiveHalf,
                pos.m_123341_() + hiveHalf, pos.m_123342_() + 5,              pos.m_123343_() + hiveHalf
        );
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("Facing", facing.m_122416_());
        tag.m_128405_("OriginX", origin.m_123341_());
        tag.m_128405_("OriginY", origin.m_123342_());
        tag.m_128405_("OriginZ", origin.m_123343_());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {

        // Each int coordinate times a long literal is computed in long arithmetic, so the products
        // do not overflow int. The same origin always gives the same seed.
        RandomSource structureRandom = RandomSource.m_216335_(
                origin.m_123341_() * 341873128712L + origin.m_123342_() * 132897987541L + origin.m_123343_()
        );

        // 縦穴の半径と深さ
        int radius = 5 + structureRandom.m_188503_(14);
        int topY = origin.m_123342_();
        // For example, an origin at y 64 puts the shaft bottom at -111.
        int bottomY = topY - PIT_DEPTH;

        // A coin flip picks one of two absolute height bands for the hive, 190 to 240 or 90 to
        // 120. Neither depends on the origin's y.
        boolean useInvertedArrays = structureRandom.m_188499_();
        int hiveY;
        if (useInvertedArrays) {
            hiveY = 190 + structureRandom.m_188503_(51); // 190~240
        } else {
            hiveY = 90 + structureRandom.m_188503_(31);  // 90~120
        }
        // The hive centre uses the shaft's x and z at this absolute height.
        BlockPos pitCenter = new BlockPos(origin.m_123341_(), hiveY, origin.m_123343_());

        carvePit(level, box, origin.m_123341_(), topY, origin.m_123343_(), radius, bottomY);

        // Hive 配置
        Direction wall = Direction.Plane.HORIZONTAL.m_235690_(structureRandom);
        Rotation rotation = getRotationForWall(wall);
        // Returns null when there is no server or the template is missing, and null also blocks
        // spawning below.
        BlockPos actualPlacedPos = placeHiveTemplate(level, box, pitCenter, radius, wall, rotation, structureRandom);

        // Returns the point on the shaft wall at hive height on the chosen side. The chunk that
        // contains this point is the only one that spawns mobs.
        BlockPos entrancePos = getEntrancePos(pitCenter, radius, wall);
        int originChunkX = entrancePos.m_123341_() >> 4;
        int originChunkZ = entrancePos.m_123343_() >> 4;
        // Gating on the chunk that contains the entrance spawns mobs once per hive, and keeps the
        // entrance inside that chunk's box for the spawn search.
        boolean isOriginChunk = (chunkPos.f_45578_ == originChunkX && chunkPos.f_45579_ == originChunkZ);

        // Spawning happens only on the server side, only in the entrance chunk, and only after the
        // template was placed.
        if (isOriginChunk && actualPlacedPos != null && !level.m_5776_()) {
            spawnHiveMobs(level, box, entrancePos, structureRandom);
        }
    }

    /**
     * 圆柱形に柱を切り開きます。
     */
    private void carvePit(WorldGenLevel level, BoundingBox box, int cx, int topY, int cz, int radius, int bottomY) {
        // Scans the overlap of the shaft's square with this chunk's box and skips columns outside
        // the circle. With radius 5, offset (3, 4) gives 25 and is carved, while (4, 4) gives 32
        // and is skipped.
        int radiusSq = radius * radius;

        // このchunkに該当するxz範囲
        int minX = Math.max(cx - radius, box.m_162395_());
        int maxX = Math.min(cx + radius, box.m_162399_());
        int minZ = Math.max(cz - radius, box.m_162398_());
        int maxZ = Math.min(cz + radius, box.m_162401_());
        int minY = Math.max(bottomY, box.m_162396_());
        int maxY = Math.min(topY,    box.m_162400_());

        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            int dx = x - cx;
            for (int z = minZ; z <= maxZ; z++) {
                int dz = z - cz;
                if (dx * dx + dz * dz > radiusSq) continue;

                // Every block that is not air, water or lava is set to air with flag 2. Water and
                // lava are left in place.
                for (int y = maxY; y >= minY; y--) {
                    bp.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(bp);
                    if (!state.m_60795_()
                            && !state.m_60713_(Blocks.f_49991_)
                            && !state.m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(bp, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private BlockPos placeHiveTemplate(WorldGenLevel level, BoundingBox box,
                                        BlockPos pitCenter, int pitRadius,
                                        Direction wall, Rotation rotation, RandomSource random) {
        if (level.m_7654_() == null) return null;
        StructureTemplateManager manager = level.m_7654_().m_236738_();
        var optional = manager.m_230407_(HIVE_TEMPLATE);
        if (optional.isEmpty()) {
            AldeToMod.LOGGER.warn("[FinjicoteHive] Template not found: {}", HIVE_TEMPLATE);
            return null;
        }

        StructureTemplate template = optional.get();
        Vec3i templateSize = template.m_163801_();
        // Placement is clipped to this chunk's box. It uses the structure random source, so any
        // draws made here come after the wall choice.
        BlockPos placePos = calcPlacePos(pitCenter, pitRadius, wall, templateSize, rotation);
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rotation).m_74377_(Mirror.NONE).m_74381_(box).m_74402_(true);
        template.m_230328_(level, placePos, BlockPos.f_121853_, settings, random, 2);
        return placePos;
    }

    /**
     * WEST is the unrotated reference for the hive template. EAST turns it by 180, NORTH by
     * clockwise 90 and SOUTH by counterclockwise 90.
     */
    private Rotation getRotationForWall(Direction wall) {
        return switch (wall) {
            case WEST  -> Rotation.NONE;
            case EAST  -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.COUNTERCLOCKWISE_90;
            default    -> Rotation.NONE;
        };
    }

    private BlockPos calcPlacePos(BlockPos pitCenter, int pitRadius, Direction wall,
                                   Vec3i templateSize, Rotation rotation) {
        int sx = templateSize.m_123341_();
        int sy = templateSize.m_123342_();
        int sz = templateSize.m_123343_();
        int cx = pitCenter.m_123341_();
        int cy = pitCenter.m_123342_();
        int cz = pitCenter.m_123343_();
        // Moves the template 3 blocks back toward the centre, so its inner face overlaps the shaft
        // wall.
        int depthOffset = 3;

        // Example: WEST, radius 10, centre x 0, template width 20. The start x is 0 - 10 - 20 + 3
        // = -27, and the template runs to -8, past the wall at -10. EAST mirrors this, because a
        // 180 rotation makes the template extend toward negative x, from 27 down to 8. NORTH and
        // SOUTH put sx along z, since a quarter turn swaps the template's axes. sy / 2 centres the
        // template on the hive height.
        return switch (wall) {
            case WEST  -> new BlockPos(cx - pitRadius - sx + depthOffset, cy - sy / 2, cz - sz / 2);
            case EAST  -> new BlockPos(cx + pitRadius + sx - depthOffset, cy - sy / 2, cz + sz / 2);
            case NORTH -> new BlockPos(cx + sz / 2,              cy - sy / 2, cz - pitRadius - sx + depthOffset);
            case SOUTH -> new BlockPos(cx - sz / 2,              cy - sy / 2, cz + pitRadius + sx - depthOffset);
            default    -> new BlockPos(cx - pitRadius - sx + depthOffset, cy - sy / 2, cz - sz / 2);
        };
    }

    /**
     * The fallback to pitCenter only applies to directions outside the horizontal plane.
     */
    private BlockPos getEntrancePos(BlockPos pitCenter, int pitRadius, Direction wall) {
        int cx = pitCenter.m_123341_();
        int cy = pitCenter.m_123342_();
        int cz = pitCenter.m_123343_();
        return switch (wall) {
            case WEST  -> new BlockPos(cx - pitRadius, cy, cz);
            case EAST  -> new BlockPos(cx + pitRadius, cy, cz);
            case NORTH -> new BlockPos(cx, cy, cz - pitRadius);
            case SOUTH -> new BlockPos(cx, cy, cz + pitRadius);
            default    -> pitCenter;
        };
    }

    private void spawnHiveMobs(WorldGenLevel level, BoundingBox box, BlockPos hiveAnchor, RandomSource random) {
        ServerLevel serverLevel = level.m_7654_() != null
                ? level.m_7654_().m_129880_(level.m_6018_().m_46472_()) : null;
        if (serverLevel == null) return;

        // Spawns three mobs of the higher kind and then nine regular ones, each with its own
        // position search. A mob whose search returns null is not spawned. Mobs are added directly
        // to the generation level.
        for (int i = 0; i < 3; i++) {
            BlockPos spawnPos = findValidSpawnPos(level, box, hiveAnchor, random);
            if (spawnPos != null) {
                HighFinjicote entity = new HighFinjicote(MobRegistry.HIGH_FINJICOTE.get(), serverLevel);
                entity.m_6034_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5);
                entity.m_6518_(serverLevel, serverLevel.m_6436_(spawnPos), MobSpawnType.STRUCTURE, null, null);
                level.m_7967_(entity);
            }
        }
        for (int i = 0; i < 9; i++) {
            BlockPos spawnPos = findValidSpawnPos(level, box, hiveAnchor, random);
            if (spawnPos != null) {
                Finjicote entity = new Finjicote(MobRegistry.FINJICOTE.get(), serverLevel);
                entity.m_6034_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5);
                entity.m_6518_(serverLevel, serverLevel.m_6436_(spawnPos), MobSpawnType.STRUCTURE, null, null);
                level.m_7967_(entity);
            }
        }
    }

    private BlockPos findValidSpawnPos(WorldGenLevel level, BoundingBox box, BlockPos entrancePos, RandomSource random) {
        for (int attempt = 0; attempt < 20; attempt++) {
            // Samples x and z within 2 blocks of the entrance (nextInt(5) - 2 gives -2 to 2) and 0
            // to 2 blocks above it. Candidates outside the chunk box or in an absent chunk are
            // skipped.
            int x = entrancePos.m_123341_() + random.m_188503_(5) - 2;
            int z = entrancePos.m_123343_() + random.m_188503_(5) - 2;
            int y = entrancePos.m_123342_() + random.m_188503_(3);
            BlockPos pos = new BlockPos(x, y, z);

            if (!box.m_71051_(pos)) continue;
            if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) continue;

            BlockState state = level.m_8055_(pos);
            BlockState below = level.m_8055_(pos.m_7495_());
            // The cell must be air or fail the state's shape check, and the block below must not
            // be air.
            if ((state.m_60795_() || !state.m_60838_(level, pos)) && !below.m_60795_()) {
                return pos;
            }
        }
        // After 20 failed attempts, falls back to the entrance itself if it is inside the box,
        // without checking its blocks. Otherwise returns null.
        return box.m_71051_(entrancePos) ? entrancePos : null;
    }
}
