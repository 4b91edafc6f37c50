/*
 * Places the magic academy and assigns chest loot by building type. A static list collects
 * positions reported through recordChestPlacement. m_213694_ holds the list's lock while it clears
 * the list, runs MagicAcademyBuilder over the call's box and walks the collected entries.
 * Dormitory chests get the village plains house table, and all other types get the academy table.
 * Origin and facing round-trip through four int keys.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.core.worldgen.structure.builder.MagicAcademyBuilder;
import com.aldeto.mod.data.StructureRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class MagicAcademyStructurePiece extends StructurePiece {
    /**
     * Loot table used for every BuildingType except DORMITORY.
     */
    private static final ResourceLocation MAGIC_ACADEMY_LOOT = new ResourceLocation("aldeto", "chests/magic_academy_loot");
    private static final ResourceLocation VILLAGE_LOOT = new ResourceLocation("minecraft", "chests/village/village_plains_house");

    /**
     * Tag carried with each recorded chest; only DORMITORY changes the table chosen.
     */
    public enum BuildingType {
        DORMITORY,
        WIZARD_TOWER,
        GRAND_ARCHIVE
    }

    /**
     * Shared by every instance and thread, and also used as the lock. Entries are kept from one
     * clear in m_213694_ until the next.
     */
    private static final List<ChestPlacement> CHEST_PLACEMENTS = new ArrayList<>();

    private Direction facing;
    private BlockPos origin;

    public MagicAcademyStructurePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.MAGIC_ACADEMY_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    public MagicAcademyStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.MAGIC_ACADEMY_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        this.origin = new BlockPos(
                tag.m_128451_("OriginX"),
                tag.m_128451_("OriginY"),
                tag.m_128451_("OriginZ")
        );
        this.m_73519_(facing);
    }

    /**
     * Spans 55 blocks either side in x and z and 2 below to 100 above in y. For origin (0, 70, 0)
     * that gives x -55..55, y 68..170, z -55..55.
     */
    private static BoundingBox createBoundingBox(BlockPos pos) {
        return new BoundingBox(
                pos.m_123341_() - 55,
                pos.m_123342_() - 2,
                pos.m_123343_() - 55,
                pos.m_123341_() + 55,
                pos.m_123342_() + 100,
                pos.m_123343_() + 55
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
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos) {
        // Java monitors are reentrant, so a recordChestPlacement call made on this thread during
        // generate proceeds. Calls from other threads wait until the block ends, and their entries
        // are dropped by the next clear.
        synchronized (CHEST_PLACEMENTS) {
            CHEST_PLACEMENTS.clear();
            MagicAcademyBuilder.generate(level, origin, facing, box);
            applyLootTablesFromPlacements(level);
        }
    }

    /**
     * Appends under the same lock m_213694_ holds. Entries are read only by the next
     * applyLootTablesFromPlacements before a clear.
     */
    public static void recordChestPlacement(BlockPos pos, BuildingType type) {
        synchronized (CHEST_PLACEMENTS) {
            CHEST_PLACEMENTS.add(new ChestPlacement(pos, type));
        }
    }

    /**
     * Iterates without locking, so the caller must already hold the CHEST_PLACEMENTS lock. Entries
     * whose block is not Blocks.f_50087_ or that lack a ChestBlockEntity are skipped, and
     * positions are not filtered by the call's box.
     */
    private void applyLootTablesFromPlacements(WorldGenLevel level) {
        for (ChestPlacement placement : CHEST_PLACEMENTS) {
            if (level.m_8055_(placement.pos).m_60734_() != Blocks.f_50087_) {
                continue;
            }

            if (level.m_7702_(placement.pos) instanceof ChestBlockEntity chest) {
                ResourceLocation lootTable = placement.type == BuildingType.DORMITORY
                        ? VILLAGE_LOOT
                        : MAGIC_ACADEMY_LOOT;

                // The seed is level.m_7328_() plus the value from m_121878_, so it varies with the
                // world and with the chest position.
                long seed = level.m_7328_() + placement.pos.m_121878_();
                chest.m_59626_(lootTable, seed);
                chest.m_6596_();
            }
        }
    }

    /**
     * Immutable pair of a reported position and its building type.
     */
    private static class ChestPlacement {
        final BlockPos pos;
        final BuildingType type;

        ChestPlacement(BlockPos pos, BuildingType type) {
            this.pos = pos;
            this.type = type;
        }
    }
}
