// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public MenuType() {
    }
}
