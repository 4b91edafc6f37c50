/*
 * Tries to give the title named at construction to the player's data when the item is used.
 * tryAcquireTitle decides whether this succeeds, so unlike the skill item a title can be refused
 * while the item is kept.
 */
package com.aldeto.mod.core.evolution;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class TitleItem extends Item {
    private final String titleName;

    public TitleItem(String titleName, Properties properties) {
        super(properties);
        this.titleName = titleName;
    }

    public String getTitleName() { return titleName; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Runs only when level.f_46443_ is false, and the same stack is returned through m_19090_
        // on both sides.
        if (!level.f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (!data.hasTitle(titleName)) {
                    // Only a true result consumes an item; a false result sends the
                    // unmet-condition message and leaves the stack as it was.
                    boolean ok = data.tryAcquireTitle(titleName);
                    if (ok) {
                        player.m_5661_(Component.m_237113_("Gained title: " + titleName), true);
                        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    } else {
                        player.m_5661_(Component.m_237113_("You do not meet the condition for title: " + titleName), true);
                    }
                } else {
                    player.m_5661_(Component.m_237113_("You already have the title: " + titleName), true);
                }
            });
        }
        return InteractionResultHolder.m_19090_(stack);
    }
}
