// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A server level: a Level with a server, saved data and server-side helpers (no chunks, no world generation). */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    /**
     * Fixed at 0, 64, 0 here; Minecraft reads the shared spawn from the level data.
     */
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public Entity m_8791_(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        for (Entity entity : entityList()) {
            if (uuid.equals(entity.m_20148_())) {
                return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entityList());
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : m_6907_()) {
            if (filter.test(player)) {
                players.add(player);
            }
        }
        return players;
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        // Sends nothing and returns 0, unlike Minecraft, which sends the particles to nearby
        // players and counts them.
        return 0;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                      int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public BlockPos m_215011_(TagKey<Structure> structureTag, BlockPos origin, int radius, boolean skipExisting) {
        // Always null here, unlike Minecraft, which searches the chunks for the structure.
        return null;
    }

    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> filter, BlockPos origin, int radius,
                                                  int horizontalStep, int verticalStep) {
        // Always null here, while Minecraft searches the biomes around the origin.
        return null;
    }
}
