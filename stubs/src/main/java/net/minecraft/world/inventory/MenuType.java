// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    // Makes the client's menu from the extra data the server sent (Forge's menu types); null for a plain type.
    private final IContainerFactory<T> factory;

    public MenuType() {
        this(null);
    }

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    // Forge's IForgeMenuType.create: the client's menu for a window the server opened.
    public T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        return this.factory != null ? this.factory.create(windowId, playerInv, extraData) : null;
    }
}
