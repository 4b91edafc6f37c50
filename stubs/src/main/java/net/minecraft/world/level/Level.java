// Stand-in for Minecraft's net.minecraft.world.level.Level: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

/** A level: holds the entities added to it and the blocks set in it (no chunks, no physics). */
public abstract class Level implements LevelAccessor {
    /** One recipe manager shared by every level (as the server's is). */
    private static final RecipeManager RECIPE_MANAGER = new RecipeManager();

    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = new ChunkSource();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public RandomSource m_213780_() {
        return f_46441_;
    }

    public long m_46467_() {
        return gameTime;
    }

    /** Advances the game time by one tick and runs the tickers of the block entities (the start calls it). */
    public void tickTime() {
        gameTime++;
        dayTime++;
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            tickBlockEntity(blockEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = blockEntity.m_58900_();
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<T> ticker = entityBlock.m_142354_(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.m_58903_());
            if (ticker != null) {
                ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
            }
        }
    }

    public boolean m_46461_() {
        // Day is the first 13000 of each 24000 ticks of day time, so 25000 gives 1000 and day;
        // Minecraft decides from how dark the sky is instead.
        return dayTime % 24000L < 13000L;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public RecipeManager m_7465_() {
        return RECIPE_MANAGER;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public Difficulty m_46791_() {
        // Always NORMAL here; Minecraft reads the level's saved difficulty.
        return Difficulty.NORMAL;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: none of the neighbour, client or lighting updates Minecraft
        // drives from them happen here.
        BlockPos key = pos.m_7949_();
        if (state == null || state.m_60795_()) {
            blocks.remove(key);
            removeBlockEntity(key);
        } else {
            blocks.put(key, state);
            BlockEntity existing = blockEntities.get(key);
            if (existing != null && existing.m_58900_().m_60734_() == state.m_60734_()) {
                existing.m_155250_(state);
            } else if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.m_142194_(key, state);
                if (created != null) {
                    created.m_142339_(this);
                    removeBlockEntity(key);
                    blockEntities.put(key, created);
                } else {
                    removeBlockEntity(key);
                }
            } else {
                removeBlockEntity(key);
            }
        }
        // Always true here; Minecraft returns false outside the build height or when the state is
        // unchanged.
        return true;
    }

    private void removeBlockEntity(BlockPos key) {
        BlockEntity removed = blockEntities.remove(key);
        if (removed != null) {
            removed.m_7651_();
        }
    }

    // How many non-air blocks have been set in this level.
    public int blockCount() {
        return blocks.size();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Does nothing here; Minecraft tells the six neighbouring blocks of the change.
     */
    public void m_46717_(BlockPos pos, Block block) {
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    public boolean m_45756_(Entity entity, AABB area) {
        return true;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // Null here; Minecraft builds one from difficulty, day time and the chunk's inhabited
        // time.
        return null;
    }

    public boolean m_45772_(AABB area) {
        return true;
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) {
        // Refuses an entity already held, by identity; Minecraft refuses any entity whose UUID the
        // level already has.
        if (entity == null || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Takes an entity out of this level (the start and the entity stand-in call it). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Every entity held by this level, in the order they were added. */
    public List<Entity> entityList() {
        entities.removeIf(Entity::m_213877_);
        return entities;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entityList())) {
            if (type.isInstance(entity) && intersects(entity, area)) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entityList())) {
            if (entity != except && intersects(entity, area) && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    private static boolean intersects(Entity entity, AABB area) {
        AABB box = entity.m_20191_();
        return area == null || box == null || box.m_82381_(area);
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity m_6815_(int id) {
        for (Entity entity : entityList()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (uuid != null && uuid.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        // Spectators count here, unlike in Minecraft. A distance of 8 gives a bound of 64, so a
        // player 6 away (36) qualifies.
        for (Player player : m_6907_()) {
            double dx = player.m_20185_() - entity.m_20185_();
            double dy = player.m_20186_() - entity.m_20186_();
            double dz = player.m_20189_() - entity.m_20189_();
            double dist = dx * dx + dy * dy + dz * dz;
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        return nearest;
    }

    public void m_7605_(Entity entity, byte event) {
    }

    // ---- effects (no rendering, no sound) ----

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Only builds the explosion: nothing is damaged, broken or pushed, where Minecraft runs
        // the blast at once.
        return new Explosion(this, source, x, y, z, radius);
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }
}
