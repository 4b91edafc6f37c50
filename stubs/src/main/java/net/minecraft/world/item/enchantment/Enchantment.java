// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    private final String name;

    public Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
