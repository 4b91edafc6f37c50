// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType f_73378_;
    protected BoundingBox f_73383_;
    protected int f_73384_;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.f_73378_ = type;
        this.f_73384_ = genDepth;
        this.f_73383_ = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // Reads the box from six separate int keys, while Minecraft decodes a single "BB" tag with
        // the BoundingBox codec.
        this(type, tag.m_128451_("GD"), new BoundingBox(tag.m_128451_("BBx0"), tag.m_128451_("BBy0"), tag.m_128451_("BBz0"),
                tag.m_128451_("BBx1"), tag.m_128451_("BBy1"), tag.m_128451_("BBz1")));
        int orientationData = tag.m_128451_("O");
        this.orientation = orientationData == -1 ? null : Direction.m_122407_(orientationData);
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                   RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pos);

    public BoundingBox m_73547_() {
        return f_73383_;
    }

    /**
     * Only stores the direction, while Minecraft's setter also sets the piece's mirror and
     * rotation from it.
     */
    public void m_73519_(Direction orientation) {
        this.orientation = orientation;
    }

    public StructurePieceType m_213846_() {
        return f_73378_;
    }
}
