// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44983_ = new Enchantment("mending");
}
