// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.food;

public class FoodProperties {
}
