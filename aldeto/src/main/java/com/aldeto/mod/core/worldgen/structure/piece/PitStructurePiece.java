package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.data.StructureRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Elroe pit — a round shaft carved down from the origin as part of world generation.
 * Air, water and lava are left in place; every other block inside the shaft becomes air.
 */
public class PitStructurePiece extends StructurePiece {

    private Direction facing;
    /**
     * Only facing and origin are saved. The radius is rebuilt from origin on every carve, so
     * changing the seed formula or the radius limits reshapes pits in chunks carved after the
     * change.
     */
    private BlockPos origin;

    // 半径（沿 X/Z）
    private static final int PIT_MIN_RADIUS = 3;
    /**
     * Keep this at most 18, the half-width used in createBoundingBox, or columns past the piece's
     * box may never be carved.
     */
    private static final int PIT_MAX_RADIUS = 15;

    // 从中心下降 175 格
    private static final int PIT_DEPTH = 175;

    public PitStructurePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.PIT_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    /**
     * Rebuilds a saved piece. The keys read here must match the ones m_183620_ writes.
     */
    public PitStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.PIT_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        this.origin = new BlockPos(tag.m_128451_("OriginX"), tag.m_128451_("OriginY"), tag.m_128451_("OriginZ"));
        // This is the same call as in the placing constructor, so a piece read back from its tag
        // ends up like one just placed.
        this.m_73519_(facing);
    }

    private static BoundingBox createBoundingBox(BlockPos pos) {
        // 以中心点为基准向 X / Z 各扩展半径，向下 PIT_DEPTH (+5 冗余)，向上 +5
        int radius = 18; // 足够覆盖半径 15 的圆
        // With origin Y 64 the box spans X/Z ±18 and Y -116 to 69. The carve only reaches Y 64
        // down to -111, which stays inside it.
        return new BoundingBox(
                pos.m_123341_() - radius, pos.m_123342_() - PIT_DEPTH - 5, pos.m_123343_() - radius,
                pos.m_123341_() + radius, pos.m_123342_() + 5, pos.m_123343_() + radius
        );
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // Renaming a key, or changing how facing becomes an int, stops pieces already saved from
        // reading back their values.
        tag.m_128405_("Facing", facing.m_122416_());
        tag.m_128405_("OriginX", origin.m_123341_());
        tag.m_128405_("OriginY", origin.m_123342_());
        tag.m_128405_("OriginZ", origin.m_123343_());
    }

    /**
     * The multipliers are long literals, so each int coordinate is widened and the products are
     * taken in long. The random passed in is ignored so that every chunk draws the same radius.
     */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pos) {
        // Use position-based deterministic seed — ensures the pit profile is identical
        // regardless of which chunk's structure generation call triggers carving.
        RandomSource pitRandom = RandomSource.m_216335_(
                origin.m_123341_() * 341873128712L + origin.m_123342_() * 132897987541L + origin.m_123343_());

        // The bound is 15 - 3 + 1 = 13. The +1 keeps PIT_MAX_RADIUS itself in reach of the draw.
        int radius = PIT_MIN_RADIUS + pitRandom.m_188503_(PIT_MAX_RADIUS - PIT_MIN_RADIUS + 1);
        int bottomY = origin.m_123342_() - PIT_DEPTH;

        carvePit(level, chunkBox, origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                radius, bottomY);
    }

    /**
     * Carve a simple flat-bottom pit of the given radius from topY down to bottomY
     * centred on (cx, cz).  Each column is clipped to chunkBox.
     * Air, water and lava blocks are skipped.
     */
    private void carvePit(WorldGenLevel level, BoundingBox chunkBox,
                          int cx, int topY, int cz, int radius, int bottomY) {
        // A cell is kept when x² + z² <= radius². At radius 3, (3,0) is carved, while (2,3) gives
        // 13 and is not.
        int radiusSq = radius * radius;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radiusSq) continue;

                int worldX = cx + x;
                int worldZ = cz + z;

                // Column cull: only process columns that overlap the current box
                if (worldX < chunkBox.m_162395_() || worldX > chunkBox.m_162399_()
                 || worldZ < chunkBox.m_162398_() || worldZ > chunkBox.m_162401_()) continue;

                // The loop runs inclusive from topY to bottomY, so PIT_DEPTH 175 gives 176 layers
                // per column.
                for (int y = topY; y >= bottomY; y--) {
                    if (y < chunkBox.m_162396_() || y > chunkBox.m_162400_()) continue;

                    BlockPos bp = new BlockPos(worldX, y, worldZ);
                    BlockState existing = level.m_8055_(bp);
                    if (existing.m_60795_() || existing.m_60713_(Blocks.f_49991_)
                     || existing.m_60713_(Blocks.f_49990_)) continue;
                    level.m_7731_(bp, Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
