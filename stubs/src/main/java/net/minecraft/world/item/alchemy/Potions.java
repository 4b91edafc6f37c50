// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.alchemy;

public class Potions {
    public static final Potion f_43598_ = new Potion("empty");
    public static final Potion f_43599_ = new Potion("water");
}
