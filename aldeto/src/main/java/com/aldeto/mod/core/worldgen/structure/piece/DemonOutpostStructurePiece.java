/*
 * Places a demon outpost around a stored origin and facing. A piece is either created with a box
 * computed from the origin, or rebuilt from a tag holding the origin and facing that m_183620_
 * wrote. Each generation call does three steps in order. It hands origin, facing and the call's
 * box to DemonOutpostBuilder, then gives one chest a loot table, then replaces blocks carrying
 * either of two block tags across the columns the piece box shares with the call's box.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.core.worldgen.structure.builder.DemonOutpostBuilder;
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
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class DemonOutpostStructurePiece extends StructurePiece {
    /**
     * Saved by m_183620_ and read back by the tag constructor, so every generate call, including
     * one after a reload, builds from the same facing and origin.
     */
    private Direction facing;
    private BlockPos origin;

    /**
     * The box comes from createBoundingBox(pos), and facing is both kept here and passed to
     * m_73519_ so the base class receives it as well.
     */
    public DemonOutpostStructurePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.DEMON_OUTPOST_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    /**
     * The base class reads its own fields through the super constructor. Facing and origin come
     * from the keys m_183620_ writes, and m_73519_ is applied again with the restored facing, as
     * in the other constructor.
     */
    public DemonOutpostStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.DEMON_OUTPOST_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        this.origin = new BlockPos(
                tag.m_128451_("OriginX"),
                tag.m_128451_("OriginY"),
                tag.m_128451_("OriginZ")
        );
        this.m_73519_(facing);
    }

    /**
     * Spans 8 blocks either side of pos in x and z, and from 8 below to 16 above in y. For pos
     * (100, 64, 200) that gives x 92..108, y 56..80, z 192..208, inclusive.
     */
    private static BoundingBox createBoundingBox(BlockPos pos) {
        return new BoundingBox(
                pos.m_123341_() - 8,
                pos.m_123342_() - 8,
                pos.m_123343_() - 8,
                pos.m_123341_() + 8,
                pos.m_123342_() + 16,
                pos.m_123343_() + 8
        );
    }

    /**
     * The key names here must match the tag constructor exactly, or a reloaded piece will not get
     * back its facing and origin.
     */
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("Facing", facing.m_122416_());
        tag.m_128405_("OriginX", origin.m_123341_());
        tag.m_128405_("OriginY", origin.m_123342_());
        tag.m_128405_("OriginZ", origin.m_123343_());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // The builder must run first, because trySetChestLootTable only acts on a chest already
        // present at the expected position.
        DemonOutpostBuilder.generate(level, origin, facing, box);
        trySetChestLootTable(level);
        clearTreeBlocks(level, box, 5);
    }

    /**
     * Works on the single position DemonOutpostBuilder.getChestPos gives for this origin and
     * facing. It returns without change when the block there is not Blocks.f_50087_ or has no
     * ChestBlockEntity.
     */
    private void trySetChestLootTable(WorldGenLevel level) {
        BlockPos chestPos = DemonOutpostBuilder.getChestPos(origin, facing);

        if (level.m_8055_(chestPos).m_60734_() != Blocks.f_50087_) return;

        if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            // The seed is the position's hashCode widened to long, so it depends on the chest
            // position alone and not on anything else about the world.
            long lootSeed = chestPos.hashCode();
            chest.m_59626_(DemonOutpostBuilder.CHEST_LOOT_TABLE, lootSeed);
            chest.m_6596_();
        }
    }

    /**
     * Clips x and z to the overlap of the piece box (m_73547_()) and chunkBox. When the two do not
     * overlap, the min exceeds the max and the loops do nothing. The top is raised by extraHeight
     * but capped at chunkBox's top, while the bottom comes from the piece box alone. With a piece
     * box y of 56..80 and extraHeight 5, y runs 56..85 unless chunkBox ends lower.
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
                    // Any state carrying either tag is replaced with the default state of
                    // Blocks.f_50016_, using flag 3.
                    if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
                        level.m_7731_(checkPos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }
}
