// Stand-in for Forge's net.minecraftforge.common.ForgeHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

public class ForgeHooks {
    // Fuel burn times in ticks, by item: the game's own for its fuels the stand-in defines (coal, charcoal, blaze rod,
    // lava bucket, wooden pickaxe); setBurnTime adds others.
    private static final Map<Item, Integer> BURN_TIMES = new HashMap<>(Map.of(Items.f_42413_, 1600, Items.f_42414_, 1600,
            Items.f_42585_, 2400, Items.f_42448_, 20000, Items.f_42422_, 200));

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
