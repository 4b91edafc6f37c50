// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeMenuType: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    // A menu type whose client-side menus are made by the factory.
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }
}
