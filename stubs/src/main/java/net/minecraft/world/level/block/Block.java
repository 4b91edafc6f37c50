// Stand-in for Minecraft's net.minecraft.world.level.block.Block: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Description ids here come from the lowercased class name, as "block.<name>", where Minecraft
 * builds "block.<namespace>.<path>" from the registry id.
 */
public class Block extends BlockBehaviour implements ItemLike {
    /** Item of each block, filled when a BlockItem is made. */
    public static final Map<Block, Item> BLOCK_ITEMS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> stateCache = new HashMap<>();
    private BlockState defaultState;
    private Holder.Reference<Block> holder;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(definition -> stateWith(new HashMap<>()));
        this.defaultState = f_49792_.m_61090_();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** The one state of this block with the given (non-default) property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return stateCache.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * Empty here; Minecraft spawns the stack as an item entity at the position.
     */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
    }

    public SoundType m_49962_(BlockState state) {
        return soundTypeSetting();
    }

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /**
     * Always false here; Minecraft works this out from the block's shape and fluid state.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return null;
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    public String m_7705_() {
        return "block." + getClass().getSimpleName().toLowerCase();
    }

    public float m_7325_() {
        return explosionResistance();
    }

    /**
     * Made lazily with a placeholder key unless bound; Minecraft creates the holder in the
     * constructor and binds the real key at registration.
     */
    public Holder.Reference<Block> m_204297_() {
        if (holder == null) {
            holder = new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation("unregistered")), this);
        }
        return holder;
    }

    /** Binds the registry holder of this block (the registry stand-in calls it). */
    public void bindHolder(Holder.Reference<Block> holder) {
        this.holder = holder;
    }

    @Override
    public Item m_5456_() {
        Item item = BLOCK_ITEMS.get(this);
        if (item == null && this != Blocks.f_50016_) {
            item = new BlockItem(this, new Item.Properties());
        }
        return item;
    }
}
