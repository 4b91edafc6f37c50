// Stand-in for Minecraft's net.minecraft.world.food.FoodData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.food;

public class FoodData {
}
