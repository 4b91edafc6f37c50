// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** A block with values for its properties. Values are kept in a small map; unset properties read as their default. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner) {
        this(owner, new LinkedHashMap<>());
    }

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /**
     * Always false here; Minecraft checks whether the block belongs to the tag.
     */
    public boolean m_204336_(TagKey<Block> tag) {
        return false;
    }

    /**
     * A property the state lacks gives its default here; Minecraft throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value != null ? (T) value : property.defaultValue();
    }

    /**
     * Accepts any property and value, unlike Minecraft, which throws IllegalArgumentException for
     * a property the block lacks or a value it does not allow.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        if (value == null || value.equals(property.defaultValue())) {
            copy.remove(property);
        } else {
            copy.put(property, value);
        }
        return owner == null ? new BlockState(null, copy) : owner.stateWith(copy);
    }

    public boolean m_60795_() {
        return owner == null || owner == Blocks.f_50016_ || owner.m_49965_() == null || owner.isAirBlock();
    }

    public boolean m_278721_() {
        return owner != null && owner.isLiquidBlock();
    }

    public boolean m_247087_() {
        return m_60795_() || m_278721_() || owner.isReplaceableBlock();
    }

    public boolean m_60629_(BlockPlaceContext context) {
        return m_247087_();
    }

    public boolean m_280555_() {
        return !m_60795_() && !m_278721_();
    }

    public boolean m_280296_() {
        return m_280555_() && owner.hasBlockCollision();
    }

    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return m_280555_();
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return m_280555_();
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return m_280555_();
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner == null ? 0.0F : owner.destroyTime();
    }

    public boolean m_60634_(BlockGetter level, BlockPos pos, Entity entity) {
        return m_280296_();
    }

    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner == null ? MapColor.f_283808_ : owner.mapColorSetting();
    }

    public boolean m_60834_() {
        return owner != null && owner.requiresTool();
    }

    public boolean m_155947_() {
        return owner instanceof EntityBlock;
    }

    /**
     * The same fixed fluid state for every block here; in Minecraft the block supplies it.
     */
    public FluidState m_60819_() {
        return Fluids.f_76191_.m_76145_();
    }

    public BlockState m_60717_(Rotation rotation) {
        return owner == null ? this : owner.m_6843_(this, rotation);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BlockState state)) {
            return false;
        }
        return owner == state.owner && values.equals(state.values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + owner + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
