// Stand-in for Forge's net.minecraftforge.common.ForgeHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class ForgeHooks {
    // Fuel burn times in ticks, by item; the host fills it (nothing burns otherwise).
    private static final Map<Item, Integer> BURN_TIMES = new HashMap<>();

    public static void setBurnTime(Item item, int ticks) {
        BURN_TIMES.put(item, ticks);
    }

    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        return BURN_TIMES.getOrDefault(stack.m_41720_(), 0);
    }
}
