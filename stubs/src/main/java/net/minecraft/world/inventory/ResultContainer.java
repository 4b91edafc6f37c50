// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
