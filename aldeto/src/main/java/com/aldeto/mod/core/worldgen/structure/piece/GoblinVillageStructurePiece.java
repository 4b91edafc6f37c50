/*
 * Places a goblin village and populates it. Each generation call seeds a RandomSource from the
 * origin and lets GoblinVillageBuilder build inside the call's box. It then gives every
 * Blocks.f_50087_ chest in that box a loot table, replaces blocks carrying two block tags, and
 * spawns goblins near the origin. Origin and facing round-trip through four int keys, so a
 * reloaded piece uses the same origin and therefore the same seed. spawnGoblins relies on
 * adjustToGroundLevel to move each candidate spot to a usable height or reject it.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.worldgen.structure.builder.GoblinVillageBuilder;
import com.aldeto.mod.data.StructureRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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

public class GoblinVillageStructurePiece extends StructurePiece {
    private Direction facing;
    private BlockPos origin;

    /**
     * The box comes from createBoundingBox(pos), and facing is kept here and also passed to
     * m_73519_ for the base class.
     */
    public GoblinVillageStructurePiece(BlockPos pos, Direction facing) {
        super(StructureRegistry.GOBLIN_VILLAGE_PIECE.get(), 0, createBoundingBox(pos));
        this.facing = facing;
        this.origin = pos;
        this.m_73519_(facing);
    }

    /**
     * Restores facing and origin from the keys m_183620_ writes, then applies m_73519_ with the
     * restored facing, matching the other constructor.
     */
    public GoblinVillageStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructureRegistry.GOBLIN_VILLAGE_PIECE.get(), tag);
        this.facing = Direction.m_122407_(tag.m_128451_("Facing"));
        this.origin = new BlockPos(
                tag.m_128451_("OriginX"),
                tag.m_128451_("OriginY"),
                tag.m_128451_("OriginZ")
        );
        this.m_73519_(facing);
    }

    /**
     * Spans 12 blocks either side in x and z and 8 below to 12 above in y. For origin (0, 64, 0)
     * that gives x -12..12, y 56..76, z -12..12, which is 25 blocks across.
     */
    private static BoundingBox createBoundingBox(BlockPos pos) {
        return new BoundingBox(
                pos.m_123341_() - 12,
                pos.m_123342_() - 8,
                pos.m_123343_() - 12,
                pos.m_123341_() + 12,
                pos.m_123342_() + 12,
                pos.m_123343_() + 12
        );
    }

    /**
     * Writes the keys the tag constructor reads, and the names must stay identical in both places.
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
        // The seed uses origin only, with each int coordinate promoted to long by its multiplier.
        // Origin (1, 0, 0) gives 341873128712, and (0, 1, 0) gives 132897987541. Every call for
        // this piece therefore starts the same sequence, and the builder draws from it before
        // spawnGoblins does. Adding or removing draws in the builder changes goblin counts and
        // spots.
        RandomSource structureRandom = RandomSource.m_216335_(origin.m_123341_() * 341873128712L +
                origin.m_123342_() * 132897987541L +
                origin.m_123343_());

        GoblinVillageBuilder.generate(level, origin, facing, box, structureRandom);
        // Must follow generate, since the chest scan only finds chests the builder has already
        // placed.
        trySetAllChestLootTables(level, box);
        clearTreeBlocks(level, box, 5);
        spawnGoblins(level, box, structureRandom);
    }

    /**
     * Creating and adding entities needs a ServerLevel, obtained through level.m_7654_(). When
     * that is null the method returns before any random value is drawn.
     */
    private void spawnGoblins(WorldGenLevel level, BoundingBox box, RandomSource random) {
        ServerLevel serverLevel = level.m_7654_() != null ?
                level.m_7654_().m_129880_(level.m_6018_().m_46472_()) :
                null;

        if (serverLevel == null) return;

        // The count is fixed before any spot is tried; for example, a draw of 2 gives 5 goblins.
        // Rejected spots are skipped, not retried, so fewer goblins may appear.
        int goblinCount = 3 + random.m_188503_(6);

        for (int i = 0; i < goblinCount; i++) {
            // A draw of 0 gives an offset of -6 and a draw of 8 gives 2. The same rule applies to
            // z, and the start height is one above origin before ground adjustment.
            int offsetX = -6 + random.m_188503_(12);
            int offsetZ = -6 + random.m_188503_(12);

            BlockPos spawnPos = origin.m_7918_(offsetX, 1, offsetZ);
            spawnPos = adjustToGroundLevel(level, spawnPos);

            // A spot is kept only when adjustToGroundLevel found a height and box.m_71051_ accepts
            // it for this call's box. Offsets are drawn even for rejected spots.
            if (spawnPos != null && box.m_71051_(spawnPos)) {
                GoblinMob goblin = GoblinMob.create(serverLevel, spawnPos, null);
                // GoblinMob.create may return null, in which case that goblin is skipped.
                if (goblin != null) {
                    serverLevel.m_7967_(goblin);
                }
            }
        }
    }

    /**
     * Looks for the nearest height within 10 blocks where the block passes the three-part test
     * (m_60795_, Blocks.f_50125_, m_247087_) and the block below fails it. A failing start is
     * searched with m_6630_ offsets 1..10. A passing start is searched with m_6625_ offsets 0..10,
     * so the start itself can be returned. For example, a passing start above a passing block
     * above a failing one returns offset 1. The method returns null if nothing in range matches.
     */
    private BlockPos adjustToGroundLevel(WorldGenLevel level, BlockPos pos) {
        BlockState startState = level.m_8055_(pos);
        boolean isCurrentReplaceable = startState.m_60795_() ||
                startState.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_) ||
                startState.m_247087_();

        boolean isBuried = !isCurrentReplaceable;

        if (isBuried) {
            for (int yOffset = 1; yOffset <= 10; yOffset++) {
                BlockPos checkPos = pos.m_6630_(yOffset);
                BlockState current = level.m_8055_(checkPos);
                BlockState below = level.m_8055_(checkPos.m_7495_());

                boolean replaceable = current.m_60795_() ||
                        current.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_) ||
                        current.m_247087_();

                // belowIsSolid is the exact negation of the same three-part test, so "solid" here
                // means anything the test rejects.
                boolean belowIsSolid = !below.m_60795_() &&
                        !below.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_) &&
                        !below.m_247087_();

                if (replaceable && belowIsSolid) {
                    return checkPos;
                }
            }
        } else {
            for (int yOffset = 0; yOffset <= 10; yOffset++) {
                BlockPos checkPos = pos.m_6625_(yOffset);
                BlockState current = level.m_8055_(checkPos);
                BlockState below = level.m_8055_(checkPos.m_7495_());

                boolean replaceable = current.m_60795_() ||
                        current.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_) ||
                        current.m_247087_();

                boolean belowIsSolid = !below.m_60795_() &&
                        !below.m_60713_(net.minecraft.world.level.block.Blocks.f_50125_) &&
                        !below.m_247087_();

                if (replaceable && belowIsSolid) {
                    return checkPos;
                }
            }
        }

        return null;
    }

    /**
     * Visits every position of the call's box rather than the piece box, so its cost grows with
     * that box's full volume. Every Blocks.f_50087_ with a ChestBlockEntity gets CHEST_LOOT_TABLE,
     * including chests the builder did not place.
     */
    private void trySetAllChestLootTables(WorldGenLevel level, BoundingBox box) {
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.m_8055_(p).m_60734_() == Blocks.f_50087_) {
                        if (level.m_7702_(p) instanceof ChestBlockEntity chest) {
                            // Adds level.m_7328_() to the position value from m_121878_, so the
                            // seed varies with both the world and the chest position. Long
                            // overflow wraps silently.
                            long seed = level.m_7328_() + p.m_121878_();
                            chest.m_59626_(GoblinVillageBuilder.CHEST_LOOT_TABLE, seed);
                            chest.m_6596_();
                        }
                    }
                }
            }
        }
    }

    /**
     * Limits x and z to the columns shared by the piece box and chunkBox, which is an empty loop
     * when they do not meet. y runs from the piece bottom up to min(piece top + extraHeight,
     * chunkBox top). With the 56..76 box and extraHeight 5, that is 56..81.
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
                    // States with either tag become the default state of Blocks.f_50016_, using
                    // flag 3.
                    if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
                        level.m_7731_(checkPos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }
}
