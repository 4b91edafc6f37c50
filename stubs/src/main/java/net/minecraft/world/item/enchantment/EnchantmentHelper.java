// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** Damage protection from enchantments: none are modelled, so 0. */
    public static int m_44856_(Iterable<ItemStack> stacks, DamageSource source) {
        return 0;
    }
}
