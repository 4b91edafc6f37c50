/*
 * Declares the mod's worldgen registry entries in four deferred registers: structure types,
 * structure piece types, one biome source codec and one chunk generator codec. Each structure is
 * registered as a pair, one structure type and one piece type, and the piece id is the structure
 * id plus "_piece". The entries are static fields, so they are created when the class initializes.
 * Calling register() is what triggers that initialization.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.worldgen.LabyrinthBiomeSource;
import com.aldeto.mod.core.worldgen.LabyrinthChunkGenerator;
import com.aldeto.mod.core.worldgen.structure.DemonOutpostStructure;
import com.aldeto.mod.core.worldgen.structure.ElroeLabyrinthCastleStructure;
import com.aldeto.mod.core.worldgen.structure.FinjicoteHiveStructure;
import com.aldeto.mod.core.worldgen.structure.GoblinVillageStructure;
import com.aldeto.mod.core.worldgen.structure.MagicAcademyStructure;
import com.aldeto.mod.core.worldgen.structure.PitStructure;
import com.aldeto.mod.core.worldgen.structure.SpiderCaveStructure;
import com.aldeto.mod.core.worldgen.structure.piece.DemonOutpostStructurePiece;
import com.aldeto.mod.core.worldgen.structure.piece.ElroeLabyrinthCastlePiece;
import com.aldeto.mod.core.worldgen.structure.piece.FinjicoteHivePiece;
import com.aldeto.mod.core.worldgen.structure.piece.GoblinVillageStructurePiece;
import com.aldeto.mod.core.worldgen.structure.piece.MagicAcademyStructurePiece;
import com.aldeto.mod.core.worldgen.structure.piece.PitStructurePiece;
import com.aldeto.mod.core.worldgen.structure.piece.SpiderCaveStructurePiece;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** 结构与相关注册项入口。 */
public class StructureRegistry {
    // registry
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.f_256938_, "aldeto");

    /**
     * All four registers share the "aldeto" namespace, so entries resolve as aldeto:<name>.
     * Those ids are what data files and saved worlds refer to, so renaming one breaks existing
     * references.
     */
    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECE_TYPES =
            DeferredRegister.create(Registries.f_256786_, "aldeto");

    /**
     * The value stored here is a codec, not a biome source. A biome source whose type id is
     * aldeto:labyrinth_biome_source is read and written through LabyrinthBiomeSource.CODEC.
     */
    public static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.f_256826_, "aldeto");

    /**
     * Likewise holds codecs: a chunk generator whose type id is aldeto:labyrinth is decoded with
     * LabyrinthChunkGenerator.CODEC, so changing that codec changes how such generators are read
     * from existing data.
     */
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "aldeto");

    // 洞窟
    public static final RegistryObject<StructureType<SpiderCaveStructure>> SPIDER_CAVE_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("elroe_entrance", () -> () -> SpiderCaveStructure.CODEC);

    /**
     * Each piece constructor reference becomes the StructurePieceType itself. The piece class
     * therefore needs a constructor matching that interface's single method, or saved pieces
     * cannot be rebuilt.
     */
    public static final RegistryObject<StructurePieceType> SPIDER_CAVE_PIECE =
            STRUCTURE_PIECE_TYPES.register("elroe_entrance_piece", () -> SpiderCaveStructurePiece::new);

    // 前线
    public static final RegistryObject<StructureType<DemonOutpostStructure>> DEMON_OUTPOST_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("demon_outpost", () -> () -> DemonOutpostStructure.CODEC);

    /**
     * Structure types and piece types live in separate registries, so a structure and its piece
     * can share a stem without clashing. Keeping both ids stable matters, because saved pieces are
     * looked up by their piece id.
     */
    public static final RegistryObject<StructurePieceType> DEMON_OUTPOST_PIECE =
            STRUCTURE_PIECE_TYPES.register("demon_outpost_piece", () -> DemonOutpostStructurePiece::new);

    // 村庄
    public static final RegistryObject<StructureType<GoblinVillageStructure>> GOBLIN_VILLAGE_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("goblin_village", () -> () -> GoblinVillageStructure.CODEC);

    public static final RegistryObject<StructurePieceType> GOBLIN_VILLAGE_PIECE =
            STRUCTURE_PIECE_TYPES.register("goblin_village_piece", () -> GoblinVillageStructurePiece::new);

    // 学校
    public static final RegistryObject<StructureType<MagicAcademyStructure>> MAGIC_ACADEMY_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("magic_academy", () -> () -> MagicAcademyStructure.CODEC);

    public static final RegistryObject<StructurePieceType> MAGIC_ACADEMY_PIECE =
            STRUCTURE_PIECE_TYPES.register("magic_academy_piece", () -> MagicAcademyStructurePiece::new);

    /**
     * In each structure type registration, the outer lambda is the supplier the deferred register
     * calls once. The inner lambda is the StructureType itself, whose single method returns the
     * structure's codec, here PitStructure.CODEC.
     */
    public static final RegistryObject<StructureType<PitStructure>> PIT_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("pit", () -> () -> PitStructure.CODEC);

    public static final RegistryObject<StructurePieceType> PIT_PIECE =
            STRUCTURE_PIECE_TYPES.register("pit_piece", () -> PitStructurePiece::new);

    /**
     * The pattern matches every other pair: the codec is read from a static field when the outer
     * supplier runs, so FinjicoteHiveStructure.CODEC must already be set by then.
     */
    public static final RegistryObject<StructureType<FinjicoteHiveStructure>> FINJICOTE_HIVE_STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("finjicote_hive", () -> () -> FinjicoteHiveStructure.CODEC);

    public static final RegistryObject<StructurePieceType> FINJICOTE_HIVE_PIECE =
            STRUCTURE_PIECE_TYPES.register("finjicote_hive_piece", () -> FinjicoteHivePiece::new);

    public static final RegistryObject<StructureType<ElroeLabyrinthCastleStructure>> ELROE_LABYRINTH_CASTLE_TYPE =
            STRUCTURE_TYPES.register("elroe_labyrinth_castle", () -> () -> ElroeLabyrinthCastleStructure.CODEC);

    /**
     * A piece registered under one type but saved with another id would fail to load, since
     * rebuilding looks up the constructor through this registry entry.
     */
    public static final RegistryObject<StructurePieceType> ELROE_LABYRINTH_CASTLE_PIECE =
            STRUCTURE_PIECE_TYPES.register("elroe_labyrinth_castle_piece", () -> ElroeLabyrinthCastlePiece::new);

    // 地牢生物群系源
    public static final RegistryObject<Codec<LabyrinthBiomeSource>> LABYRINTH_BIOME_SOURCE =
            BIOME_SOURCES.register("labyrinth_biome_source", () -> LabyrinthBiomeSource.CODEC);

    // 迷宫地形生成器
    public static final RegistryObject<Codec<LabyrinthChunkGenerator>> LABYRINTH_GENERATOR =
            CHUNK_GENERATORS.register("labyrinth", () -> LabyrinthChunkGenerator.CODEC);

    /**
     * Calling any static method forces this class to initialize. That creates every
     * DeferredRegister and entry above, even though the body only logs.
     */
    public static void register() {
        // The log line is the only visible effect; the real work is the class initialization that
        // calling this method forces.
        AldeToMod.LOGGER.info("Registering structures...");
    }
}
