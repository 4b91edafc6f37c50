/*
 * Picks a spawn dimension and target height for a race id, then searches that level for a block
 * where a player can stand and moves the player there. teleportPlayerToRaceSpawn drives the flow:
 * getSpawnLocation chooses the target, and the goblin race goes through a biome search that falls
 * back to the general layered scan. Other races go straight to that scan, and every candidate is
 * checked by isValidSpawnPosition. Races with no entry, including human and any unknown id, get
 * null, and the player is left untouched.
 */
package com.aldeto.mod.core.spawn;

import com.aldeto.mod.AldeToMod;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class RaceSpawnConfig {

    // ── ДИМЕНЦИИ
    public static final ResourceKey<Level> GREAT_ELROE_LABYRINTH_KEY =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    // ── БИОМ
    public static final ResourceKey<Biome> MYSTIC_MOUNTAINS_KEY =
            ResourceKey.m_135785_(Registries.f_256952_,
                    new ResourceLocation("aldeto", "mystic_mountains"));

    // ── ВЫСОТЫ СТРАТУМОВ ЛАБИРИНТА
    public static final int UPPER_STRATUM_Y = 220;
    /**
     * Used only for fire_dragon. spider and earth_dragon share the upper value.
     */
    public static final int MIDDLE_STRATUM_Y = 135;

    /**
     * dimension is the level key the player is sent to. y is the height that
     * findValidSpawnPosition starts its layered scan from.
     */
    public record SpawnLocation(ResourceKey<Level> dimension, int y) {}

    public static SpawnLocation getSpawnLocation(String raceId) {
        // A plain String switch, so a null raceId throws NullPointerException rather than reaching
        // default.
        return switch (raceId) {
            // ── Таратект (spider) → верхний стратум ─────────────────────
            case "spider" -> new SpawnLocation(GREAT_ELROE_LABYRINTH_KEY, UPPER_STRATUM_Y);

            // ── Ториан (earth_dragon) → верхний стратум ─────────────────
            case "earth_dragon" -> new SpawnLocation(GREAT_ELROE_LABYRINTH_KEY, UPPER_STRATUM_Y);

            // ── Тандерсы (fire_dragon) → средний стратум ────────────────
            case "fire_dragon" -> new SpawnLocation(GREAT_ELROE_LABYRINTH_KEY, MIDDLE_STRATUM_Y);

            // ── Годроб (goblin) → Mystic Mountains в обычном мире ────────
            case "goblin" -> new SpawnLocation(Level.f_46428_, 70);

            // ── Стандартный спавн для остальных рас ──────────────────────
            case "human" -> null;

            // Both human and unknown ids return null, which teleportPlayerToRaceSpawn treats as
            // "do nothing".
            default -> null;
        };
    }

    // ─────────────────────────────────────────────────────────────
    // Телепортация
    // ─────────────────────────────────────────────────────────────

    public static void teleportPlayerToRaceSpawn(ServerPlayer player, String raceId) {
        SpawnLocation spawn = getSpawnLocation(raceId);
        // No log is written here, unlike the two failure branches below.
        if (spawn == null) return;

        // The key comes from the SpawnLocation. If the server yields no level for it, the warning
        // below is logged and the player is not moved.
        ServerLevel targetLevel = player.m_20194_().m_129880_(spawn.dimension());
        if (targetLevel == null) {
            AldeToMod.LOGGER.warn("[RaceSpawnConfig] Dimension not found: {}",
                    spawn.dimension().m_135782_());
            return;
        }

        // A player already in the target dimension is searched around their own block. Otherwise
        // the search centres on the position targetLevel.m_220360_ returns, so the same race can
        // land in different places depending on where it starts.
        BlockPos centerPos = player.m_9236_().m_46472_().equals(spawn.dimension())
                ? player.m_20183_()
                : targetLevel.m_220360_();

        BlockPos spawnPos;
        // For goblin only the dimension of the SpawnLocation is read. The heights come from
        // findMysticMountainsSpawn itself.
        if ("goblin".equals(raceId)) {
            spawnPos = findMysticMountainsSpawn(targetLevel, centerPos);
        } else {
            spawnPos = findValidSpawnPosition(targetLevel, centerPos, spawn.y());
        }

        if (spawnPos != null) {
            // Точка возрождения — место спавна расы
            player.m_9158_(spawn.dimension(), spawnPos, player.m_146908_(), true, false);

            // The dimension is compared again after m_9158_. A player in another level is moved
            // with m_8999_ and targetLevel, and a player already there is moved through f_8906_.
            if (!player.m_9236_().m_46472_().equals(spawn.dimension())) {
                player.m_8999_(targetLevel,
                        spawnPos.m_123341_() + 0.5,
                        spawnPos.m_123342_() + 0.1,
                        spawnPos.m_123343_() + 0.5,
                        player.m_146908_(),
                        player.m_146909_());
            } else {
                // The +0.5 offsets put the player at the centre of the block column. The +0.1
                // lifts them just above the floor checked by isValidSpawnPosition.
                player.f_8906_.m_9774_(
                        spawnPos.m_123341_() + 0.5,
                        spawnPos.m_123342_() + 0.1,
                        spawnPos.m_123343_() + 0.5,
                        player.m_146908_(),
                        player.m_146909_());
            }
        } else {
            AldeToMod.LOGGER.warn("[RaceSpawnConfig] Could not find valid spawn position for {}", raceId);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Поиск по биому Mystic Mountains — для Годроба
    // ─────────────────────────────────────────────────────────────

    public static BlockPos findMysticMountainsSpawn(ServerLevel level, BlockPos center) {
        // Ищем ближайший биом кастомным предикатом.
        // Возвращает Pair<BlockPos, Holder<Biome>>, а не ResourceKey<Biome>.
        Pair<BlockPos, Holder<Biome>> result = level.m_215069_(
                biome -> biome.m_203565_(MYSTIC_MOUNTAINS_KEY),
                center,
                6400,  // radius
                32,    // horizontal step
                64     // vertical step
        );

        // A null result means no matching biome was found within the 6400 radius at the given
        // steps, so the general search below runs instead.
        if (result != null) {
            BlockPos biomePos = result.getFirst();
            // The heightmap gives the top surface of the column where the biome was found. Only
            // that single x/z column is then scanned.
            BlockPos topSurface = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, biomePos);
            // Null here, meaning no standable block in that column, also drops through to the
            // fallback at height 100.
            BlockPos spawnPos = findValidSpawnPositionAt(level, topSurface);
            if (spawnPos != null) return spawnPos;
        }

        // Fallback — обычный поиск, если биом не найден или в нём нет подходящего места
        return findValidSpawnPosition(level, center, 100);
    }

    private static BlockPos findValidSpawnPositionAt(ServerLevel level, BlockPos pos) {
        // The scan runs from 10 above the given height down to 32 below it, top first. For
        // example, a surface at y=80 checks y=90 down to y=48, which is 43 positions.
        for (int y = pos.m_123342_() + 10; y >= pos.m_123342_() - 32; y--) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (isValidSpawnPosition(level, checkPos)) return checkPos;
        }
        return null;
    }

    // ─────────────────────────────────────────────────────────────
    // Поиск безопасной позиции спавна
    // ─────────────────────────────────────────────────────────────

    public static BlockPos findValidSpawnPosition(ServerLevel level, BlockPos center, int targetY) {
        // With radius 16, each layer covers x and z offsets from -16 to 16. That is 33×33 = 1089
        // positions per y, checked row by row, and the first valid one wins.
        int radius = 16;

        // Поиск вниз — от targetY до targetY - 32
        for (int y = targetY; y >= targetY - 32; y--) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = new BlockPos(
                            center.m_123341_() + x, y, center.m_123343_() + z);
                    if (isValidSpawnPosition(level, pos)) return pos;
                }
            }
        }

        // Поиск вверх если вниз не нашёл
        for (int y = targetY; y <= targetY + 32; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = new BlockPos(
                            center.m_123341_() + x, y, center.m_123343_() + z);
                    if (isValidSpawnPosition(level, pos)) return pos;
                }
            }
        }

        // Последний рубеж — вернуть точку над центром на целевой высоте
        return new BlockPos(center.m_123341_(), targetY, center.m_123343_());
    }

    /**
     * A spot needs three blocks: the floor below, the feet block and the head block above.
     */
    private static boolean isValidSpawnPosition(ServerLevel level, BlockPos pos) {
        BlockPos belowPos = pos.m_7495_();
        BlockState below = level.m_8055_(belowPos);
        BlockState at = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());

        // The floor's upward face must pass the m_60783_ check for that position.
        boolean isValidFloor = below.m_60783_(level, belowPos, Direction.UP);

        // Even a floor that passes the face check is rejected if it is any of these four block
        // types.
        boolean isDangerousFloor = below.m_60713_(Blocks.f_50450_)
                || below.m_60713_(Blocks.f_50128_)
                || below.m_60713_(Blocks.f_50685_)
                || below.m_60713_(Blocks.f_49991_);

        // Each of the feet and head blocks counts as clear if any one of its three tests passes.
        boolean isFeetClear = at.m_60795_()
                || at.m_247087_()
                || !at.m_280555_();

        boolean isHeadClear = above.m_60795_()
                || above.m_247087_()
                || !above.m_280555_();

        // Fluid state is read at both the feet and head positions, and both must be empty.
        boolean isLiquidFree = level.m_6425_(pos).m_76178_()
                && level.m_6425_(pos.m_7494_()).m_76178_();

        // All five conditions must hold. A single failure makes the callers move on to the next
        // candidate.
        return isValidFloor && !isDangerousFloor && isFeetClear && isHeadClear && isLiquidFree;
    }
}
