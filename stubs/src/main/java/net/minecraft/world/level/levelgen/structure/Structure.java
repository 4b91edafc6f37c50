// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    protected final StructureSettings f_226555_;

    protected Structure(StructureSettings settings) {
        this.f_226555_ = settings;
    }

    /**
     * Returns a new Codec without using the factory, unlike Minecraft, which builds a codec for
     * the structure from its settings.
     */
    public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
        return new Codec<>();
    }

    protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    public abstract StructureType<?> m_213658_();

    public static class StructureSettings {
    }

    public record GenerationContext(ChunkGenerator f_226622_, RandomState f_226624_, RandomSource f_226626_,
                                    ChunkPos f_226628_, LevelHeightAccessor f_226629_) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
