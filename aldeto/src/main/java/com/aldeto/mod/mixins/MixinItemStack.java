/*
 * Adds the MODIFIERS bit to the first int stored in getTooltipLines, the hide-flags value, for
 * swords, axes, armor, bows, tridents, crossbows and digger tools. Their vanilla attribute lines
 * are then omitted, while other items keep their original flags.
 */
package com.aldeto.mod.mixins;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemStack.class)
public abstract class MixinItemStack {

    /**
     * Only the first int store in getTooltipLines is changed; OR-ing keeps every flag already set
     * and is harmless if MODIFIERS was already hidden.
     */
    @ModifyVariable(method = "getTooltipLines", at = @At(value = "STORE", ordinal = 0), ordinal = 0)
    private int modifyHideFlags(int originalFlags) {
        ItemStack stack = (ItemStack)(Object)this;

        // 对应属性显示的白名单
        if (stack.m_41720_() instanceof SwordItem ||
                stack.m_41720_() instanceof AxeItem ||
                stack.m_41720_() instanceof ArmorItem ||
                stack.m_41720_() instanceof BowItem ||
                stack.m_41720_() instanceof TridentItem ||
                stack.m_41720_() instanceof CrossbowItem ||
                stack.m_41720_() instanceof DiggerItem) {

            // 把 MODIFIERS 位加入隐藏标志, 隐藏原版属性显示
            return originalFlags | ItemStack.TooltipPart.MODIFIERS.m_41809_();
        }

        return originalFlags;
    }
}
