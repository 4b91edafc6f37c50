// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block behaviour with overridable plain defaults; the settings come from Properties. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    public boolean hasBlockCollision() {
        return f_60439_.hasCollision;
    }

    public float destroyTime() {
        return f_60439_.destroyTime;
    }

    public boolean requiresTool() {
        return f_60439_.requiresCorrectTool;
    }

    public float explosionResistance() {
        return f_60439_.explosionResistance;
    }

    public MapColor mapColorSetting() {
        return f_60439_.mapColor == null ? MapColor.f_283808_ : f_60439_.mapColor;
    }

    public SoundType soundTypeSetting() {
        return f_60439_.soundType;
    }

    public boolean isReplaceableBlock() {
        return f_60439_.replaceable;
    }

    public boolean isAirBlock() {
        return f_60439_.isAir;
    }

    public boolean isLiquidBlock() {
        return f_60439_.liquid;
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    /**
     * Empty here, so a block entity at the position is kept; Minecraft removes it when the block
     * changes.
     */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /**
     * Always an empty list here; Minecraft rolls the block's loot table with the given parameters.
     */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        return Collections.emptyList();
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Fixed at 1.0 here, where Minecraft gives 0.2 for a state whose collision shape is a full
     * block.
     */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    /**
     * Always 15 here; Minecraft gives 15 only for solid-render states and otherwise 0 or 1,
     * depending on whether skylight passes down.
     */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 15;
    }

    public boolean m_7923_(BlockState state) {
        return false;
    }

    public boolean m_6724_(BlockState state) {
        return f_60439_.randomTicks;
    }

    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean requiresCorrectTool;
        boolean randomTicks;
        boolean replaceable;
        boolean isAir;
        boolean liquid;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        SoundType soundType = SoundType.f_56742_;
        MapColor mapColor;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * Always true here; Minecraft's default requires a full-block collision shape that also
         * blocks motion, and the same holds for the view-blocking default below.
         */
        StatePredicate isSuffocating = (state, level, pos) -> true;
        StatePredicate isViewBlocking = (state, level, pos) -> true;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectTool = true;
            return this;
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties m_222994_() {
            this.noLootTable = true;
            return this;
        }

        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties m_278166_(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        public Properties m_60911_(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties m_60960_(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties m_60971_(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        /**
         * Also turns collision off, unlike Minecraft, where air() only marks the block as air.
         */
        public Properties air() {
            this.isAir = true;
            this.hasCollision = false;
            return this;
        }

        /**
         * Also turns collision off; Minecraft's liquid() only sets the liquid flag.
         */
        public Properties liquid() {
            this.liquid = true;
            this.hasCollision = false;
            return this;
        }
    }
}
