/*
 * Builds one 48-by-48 tile of a castle laid out as a three-by-three grid of templates, with one
 * piece per tile and all tiles sharing a chunk-aligned origin and a facing. The constructor aligns
 * the origin and computes the tile's bounding box with the same rotation steps that the per-chunk
 * placement later uses, so the box and the placed blocks cover the same area. For each chunk, the
 * tile template is placed clipped to that chunk's box, and then that chunk's share of the castle's
 * humans is queued for spawning. Origin, facing and tile index are saved to NBT, so a reloaded
 * piece places the same way.
 */
package com.aldeto.mod.core.worldgen.structure.piece;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.humans.HumanEntity;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.data.StructureRegistry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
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
 * 艾洛伊地下迷宫城堡结构组件。
 *
 * 城堡由9个模板块组成（3行 × 3列）。
 * - 总体尺寸：144×144方格
 * - 每个模板块：48×48方格
 * - 原点、朝向和模板块序号储存在NBT数据中。
 * 每个模板块作为独立组件生成，并按朝向旋转。
 * 
 * 人类生成：每座城堡总共10-100个（由城堡原点决定）。
 * 根据每个chunk的位置分配给每个chunk。
 */
public class ElroeLabyrinthCastlePiece extends StructurePiece {
    
    private static final int TILE_SIZE = 48; // Each tile is 48x48
    private static final int TOTAL_SIZE = 144; // 3x3 grid = 144x144

    private static final int SUNK_OFFSET = 0;
    
    // Tile template paths indexed by tile number (0-8)
    private static final ResourceLocation[] TILE_TEMPLATES = {
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_1"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_2"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_3"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_4"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_5"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_6"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_7"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_8"),
            new ResourceLocation("aldeto", "elroe_labyrinth_castle/elroe_labyrinth_entrance_tower_9"),
    };
    
    // Tile offsets {x, z} relative to structure origin, before rotation
    private static final int[][] TILE_OFFSETS = {
        {96, 96},
        {96, 48},
        {96, 0},
        {48, 96},
        {48, 48},
        {48, 0},
        {0, 96},
        {0, 48},
        {0, 0}
    };
    
    /**
     * These three values fully fix placement: origin is the aligned corner shared by all nine
     * tiles, facing picks the rotation, and tileIndex (0 to 8) selects both the template and its
     * grid offset.
     */
    private Direction facing;
    private BlockPos origin;
    private int tileIndex;
    
    /**
     * The box is built from the aligned position. The tile index is also passed to the base class
     * as the piece's generation depth.
     */
    public ElroeLabyrinthCastlePiece(BlockPos pos, Direction facing, int tileIndex) {
        super(StructureRegistry.ELROE_LABYRINTH_CASTLE_PIECE.get(), 
              tileIndex,
              createTileBoundingBox(snapToChunk(pos), facing, tileIndex));
        this.facing = facing;
        this.origin = snapToChunk(pos);
        this.tileIndex = tileIndex;
        // Sets the base piece's orientation. Only facing is saved, so the NBT constructor has to
        // repeat this call.
        this.m_73519_(facing);
    }
    
    /**
     * 将位置对齐到区块边界以获得一致的原点。
     * 这确保所有区块使用相同的原点，无论哪个chunk生成时，它们的位置都正确计算。
     */
    private static BlockPos snapToChunk(BlockPos pos) {
        // An arithmetic right shift rounds toward negative infinity, so x = -5 becomes chunk -1
        // and then -16, not 0. This keeps every tile on the same corner.
        final int chunkX = pos.m_123341_() >> 4;
        final int chunkZ = pos.m_123343_() >> 4;
        return new BlockPos(chunkX << 4, pos.m_123342_(), chunkZ << 4);
    }
    
    public ElroeLabyrinthCastlePiece(StructurePieceSerializationContext context, CompoundTag nbt) {
        super(StructureRegistry.ELROE_LABYRINTH_CASTLE_PIECE.get(), nbt);
        // These keys must match the ones written by the save method. The base constructor restores
        // the bounding box from the same tag.
        this.tileIndex = nbt.m_128451_("TileIndex");
        this.facing = Direction.m_122407_(nbt.m_128451_("Facing"));
        this.origin = NbtUtils.m_129239_(nbt.m_128469_("Origin"));
        this.m_73519_(facing);
    }
    
    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag nbt) {
        nbt.m_128405_("TileIndex", tileIndex);
        nbt.m_128405_("Facing", facing.m_122416_());
        nbt.m_128365_("Origin", NbtUtils.m_129224_(origin));
    }
    
    /**
     * 计算模板块的边界框，考虑旋转。
     * 坐标必须与placePos计算完全匹配。
     */
    private static BoundingBox createTileBoundingBox(BlockPos pos, Direction facing, int tileIndex) {
        // The offset is rotated about the origin and then turned into the template's zero corner,
        // the same steps as calculatePlacePos. This method uses the fixed TILE_SIZE where
        // calculatePlacePos uses the template's real size, so the two agree while each tile
        // template is 48 by 48.
        final int ox = TILE_OFFSETS[tileIndex][0];
        final int oz = TILE_OFFSETS[tileIndex][1];
        
        // Use the SAME rotation as calculatePlacePos to ensure alignment
        Rotation rotation = getRotationForFacing(facing);
        
        // Transform offset using rotation
        BlockPos relativePos = new BlockPos(ox, 0, oz);
        BlockPos transformedOffset = StructureTemplate.m_74563_(
            new StructurePlaceSettings().m_74379_(rotation), 
            relativePos
        );
        
        // Apply offset to the position (already chunk-aligned by snapToChunk)
        final BlockPos rawPos = pos.m_121955_(transformedOffset);
        
        // Calculate where the structure actually starts
        final BlockPos actualStart = StructureTemplate.m_74587_(rawPos, Mirror.NONE, rotation, TILE_SIZE, TILE_SIZE);
        
        // Create bounding box from actual start
        final BlockPos farCorner = actualStart.m_121955_(StructureTemplate.m_74563_(
            new StructurePlaceSettings().m_74379_(rotation),
            new BlockPos(TILE_SIZE - 1, 60, TILE_SIZE - 1)
        ));
        // The far corner is the start plus the rotated (47, 60, 47). Building from corners sorts
        // min and max, so a rotation that sends the corner toward negative x or z still gives a
        // valid box, 61 blocks tall.
        return BoundingBox.m_162375_(actualStart, farCorner);
    }
    
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos worldPos) {
        
        // Without a server there is no template manager, so this chunk gets neither blocks nor
        // humans.
        if (level.m_7654_() == null) return;
        
        final StructureTemplateManager templateManager = level.m_7654_().m_236738_();
        final Rotation rotation = getRotationForFacing(facing);
        final ResourceLocation templateId = TILE_TEMPLATES[tileIndex];
        final int ox = TILE_OFFSETS[tileIndex][0];
        final int oz = TILE_OFFSETS[tileIndex][1];
        
        final Optional<StructureTemplate> optional = templateManager.m_230407_(templateId);
        
        // A missing template logs a warning and skips the tile completely, including its human
        // spawns.
        if (optional.isEmpty()) {
            AldeToMod.LOGGER.warn("[ElroeLabyrinthCastle] Template not found: {}", templateId);
            return;
        }
        
        final StructureTemplate template = optional.get();
        Vec3i templateSize = template.m_163801_();
        final BlockPos placePos = calculatePlacePos(ox, oz, templateSize, rotation);
        
        // 配置は現在の chunk の範囲 (box) に制限される
        final StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rotation)
                .m_74377_(Mirror.NONE)
                .m_74381_(box)
                .m_74402_(true);
        
        // Flag 2 sends the block changes to clients.
        template.m_230328_(
            level,
            placePos,
            BlockPos.f_121853_,
            settings,
            random,
            2
        );

        spawnHumansInChunk(level, box, random);
    }
    
    /**
     * この chunk が担当する分の人類を生成する。
     * 構造物全体で 10 ~ 100 人を各 chunk に振り分ける。
     */
    private void spawnHumansInChunk(WorldGenLevel level, BoundingBox box, RandomSource random) {
        // Gets the full server level for the same dimension, whose server thread runs the deferred
        // spawns.
        final ServerLevel serverLevel = level.m_7654_().m_129880_(level.m_6018_().m_46472_());
        if (serverLevel == null) return;
        
        // 構造物全体の人数 : 10 ~ 100 人 (structure の原点から乱数で決定)
        final long structureSeed = (long) this.origin.m_123341_() * 3129871L ^ (long) this.origin.m_123343_() * 116129781L ;
        final RandomSource structureRandom = RandomSource.m_216335_(structureSeed);
        final int totalHumans = 10 + structureRandom.m_188503_(91);  // 10-100 humans
        final int totalChunks = 81;  // 9×9 grid for actual chunks in the structure
        // Integer division gives 0 for totals up to 80 and 1 for totals from 81 to 100. The
        // remainder is handed out one at a time to the lowest slot indices.
        final int humansForThisChunk = totalHumans / totalChunks;

        
        // Determine which chunk slot this is within the structure
        final int currentChunkIndex = Math.abs((box.m_162395_() >> 4) * 31 + (box.m_162398_() >> 4)) % totalChunks;

        // With 100 humans the base is 1 and the remainder is 19, so slots 0 to 18 get 2. With 50
        // humans the base is 0, so only slots below 50 get 1, and the others return early.
        int adjustHumans = humansForThisChunk;
        if (currentChunkIndex < (totalHumans % totalChunks)) {
            adjustHumans++;
        }

        if (adjustHumans <= 0) return;
        
        // この chunk に adjustHumans 人を生成する
        for (int i = 0; i < adjustHumans; i++) {
            BlockPos spawnPos = null;
            
            // Try to find valid spawn position within this chunk's bounding box
            for (int attempt = 0; attempt < 2; attempt++) {
                // Picks x and z anywhere in the chunk box, at the origin's height. Math.max(1,
                // ...) keeps the nextInt bound positive. Each human gets two attempts and is
                // skipped if both fail.
                int x = box.m_162395_() + random.m_188503_(Math.max(1, box.m_71056_()));
                int z = box.m_162398_() + random.m_188503_(Math.max(1, box.m_71058_()));
                spawnPos = findValidSpawnPosInChunk(level, box, new BlockPos(x, this.origin.m_123342_(), z));
                if (spawnPos != null) break;
            }
            
            if (spawnPos != null) {
                final BlockPos finalPos = spawnPos;

                // 生成はサーバースレッドで実行し、その時点で位置がロード済みか確認する
                serverLevel.m_7654_().execute(() -> {
                    if (!serverLevel.m_46749_(finalPos)) {
                        return;
                    }

                    HumanEntity human = new HumanEntity(MobRegistry.HUMAN.get(), serverLevel);
                    human.m_6034_(finalPos.m_123341_() + 0.5, finalPos.m_123342_(), finalPos.m_123343_() + 0.5);
                    human.m_6518_(serverLevel, serverLevel.m_6436_(finalPos), MobSpawnType.STRUCTURE, null, null);
                    serverLevel.m_7967_(human);
                });
            }
        }
    }
    
    /**
     * 指定 chunk bounding box内で立ち位置を探します。
     */
    private BlockPos findValidSpawnPosInChunk(WorldGenLevel level, BoundingBox box, BlockPos pos) {
        // その chunk の bounding box内で足場を検索。
        for (int yOff = 0; yOff <= 8; yOff++) {
            // Checks nine heights, from 0 to 8 blocks up, and ignores any outside this chunk's
            // box. It returns the first cell that is air or replaceable and sits on a block that
            // is not air, water or lava. It returns null if none qualify.
            BlockPos checkPos = pos.m_6630_(yOff);
            
            if (box.m_71051_(checkPos)) {
                BlockState state = level.m_8055_(checkPos);
                if (state.m_60795_() || state.m_247087_()) {
                    BlockState belowState = level.m_8055_(checkPos.m_7495_());
                    if (!belowState.m_60795_() && 
                        !belowState.m_60713_(Blocks.f_49990_) && 
                        !belowState.m_60713_(Blocks.f_49991_)) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Uses the same rotation and zero-corner conversion as createTileBoundingBox, but starts from
     * the stored origin and the template's actual x and z size.
     */
    private BlockPos calculatePlacePos(int ox, int oz, Vec3i size, Rotation rotation) {
        BlockPos relativePos = new BlockPos(ox, 0, oz);
        BlockPos transformedOffset = StructureTemplate.m_74563_(
            new StructurePlaceSettings().m_74379_(rotation), 
                relativePos
        );
        final BlockPos rawPos = this.origin.m_121955_(transformedOffset);
        return StructureTemplate.m_74587_(rawPos, Mirror.NONE, rotation, size.m_123341_(), size.m_123343_());
    }


    
    /**
     * facing からテンプレートの回転を求めます。
     * EAST が Rotation.NONE となる基準方向です。
     */
    private static Rotation getRotationForFacing(Direction facing) {
        // EAST is the unrotated reference. The other facings turn clockwise from it: SOUTH by 90,
        // WEST by 180 and NORTH by 270 (counterclockwise 90). Vertical facings fall back to no
        // rotation.
        return switch (facing) {
            case EAST  -> Rotation.NONE;
            case SOUTH -> Rotation.CLOCKWISE_90;
            case WEST  -> Rotation.CLOCKWISE_180;
            case NORTH -> Rotation.COUNTERCLOCKWISE_90;
            default    -> Rotation.NONE;
        };
    }
}
