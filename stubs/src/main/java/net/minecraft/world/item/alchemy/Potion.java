// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
