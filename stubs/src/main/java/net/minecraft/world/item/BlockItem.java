// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        if (block != null) {
            Block.BLOCK_ITEMS.put(block, this);
        }
    }

    /**
     * Using the item on a block places its block: in the clicked spot when that is air, else against the clicked
     * face, in the state the block chooses for the placement; one item is used unless the player builds instantly.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        BlockPos pos = level.m_8055_(clicked).m_60795_() ? clicked : clicked.m_121945_(context.m_43719_());
        BlockPlaceContext place = new BlockPlaceContext(level, player, context.m_43724_(), stack,
                new BlockHitResult(Vec3.m_82512_(pos), context.m_43719_(), pos, false));
        BlockState state = block == null ? null : block.m_5573_(place);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        level.m_7731_(pos, state, 11);
        block.m_6402_(level, pos, state, player, stack);
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
