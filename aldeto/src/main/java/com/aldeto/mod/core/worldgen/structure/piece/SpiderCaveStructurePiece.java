/*
 * Places the spider cave. Each generation call seeds a RandomSource from the origin and passes it
 * with origin, facing and the call's box to SpiderCaveGenerator. It then replaces blocks carrying
 * either of two block tags over the columns shared with the call's box, reaching 10 above the
 * piece top. Origin and facing are saved and restored under four int keys, so a reloaded piece
 * rebuilds from the same origin and seed.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.core.worldgen.structure.builder.SpiderCaveGenerator;
import com.aldeto.mod.data.StructureRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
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

public class SpiderCaveStructurePiece extends StructurePiece {
    private Direction facing;
    private BlockPos origin;

    /**
     * The box comes from createBoundingBox(pos), and facing is kept here and passed to m_73519_
     * for the base class.
     */
    public SpiderCaveStructurePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.SPIDER_CAVE_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    /**
     * Restores facing and origin from the keys m_183620_ writes and reapplies m_73519_ with that
     * facing.
     */
    public SpiderCaveStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.SPIDER_CAVE_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        this.origin = new BlockPos(
                tag.m_128451_("OriginX"),
                tag.m_128451_("OriginY"),
                tag.m_128451_("OriginZ")
        );
        this.m_73519_(facing);
    }

    /**
     * Spans 32 blocks either side in x and z and 32 below to 16 above in y. For origin (0, 40, 0)
     * that gives x -32..32, y 8..56, z -32..32.
     */
    private static BoundingBox createBoundingBox(BlockPos pos) {
        return new BoundingBox(
                pos.m_123341_() - 32,
                pos.m_123342_() - 32,
                pos.m_123343_() - 32,
                pos.m_123341_() + 32,
                pos.m_123342_() + 16,
                pos.m_123343_() + 32
        );
    }

    /**
     * Key names must match those read by the tag constructor.
     */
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
        // Same origin-only formula as the goblin village, so every call for this piece starts the
        // same sequence. Origin (0, 0, 5) seeds with 5.
        RandomSource structureRandom = RandomSource.m_216335_(origin.m_123341_() * 341873128712L +
                origin.m_123342_() * 132897987541L + origin.m_123343_());

        SpiderCaveGenerator.generate(level, origin, facing, structureRandom, box);

        // Uses a larger margin of 10 than the other pieces. With a piece top of 56 the clearing
        // reaches 66, unless the call's box ends lower.
        clearTreeBlocks(level, box, 10);
    }

    /**
     * Clips x and z to the overlap of the piece box and chunkBox, and the loops do nothing when
     * they do not overlap. The bottom comes from the piece box alone, and the top is raised by
     * extraHeight and capped at chunkBox's top.
     */
    private void clearTreeBlocks(WorldGenLevel level, BoundingBox chunkBox, int extraHeight) {
        int minX = Math.max(this.m_73547_().m_162395_(), chunkBox.m_162395_());
        int maxX = Math.min(this.m_73547_().m_162399_(), chunkBox.m_162399_());
        int minZ = Math.max(this.m_73547_().m_162398_(), chunkBox.m_162398_());
        int maxZ = Math.min(this.m_73547_().m_162401_(), chunkBox.m_162401_());
        int minY = this.m_73547_().m_162396_();
        int maxY = Math.min(this.m_73547_().m_162400_() + extraHeight, chunkBox.m_162400_());

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(checkPos);
                    // Any state with either tag is set to the default state of Blocks.f_50016_,
                    // using flag 3.
                    if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
                        level.m_7731_(checkPos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }
}
