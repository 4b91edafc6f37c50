// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    boolean m_5818_(C container, Level level);

    ItemStack m_5874_(C container, RegistryAccess registryAccess);

    boolean m_8004_(int width, int height);

    ItemStack m_8043_(RegistryAccess registryAccess);

    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    RecipeType<?> m_6671_();

    default java.util.List<Ingredient> m_7527_() {
        return java.util.List.of();
    }

    /**
     * Gives the empty stack here; Minecraft's default gives a crafting table.
     */
    default ItemStack m_8042_() {
        return ItemStack.f_41583_;
    }
}
