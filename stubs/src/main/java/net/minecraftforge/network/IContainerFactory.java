// Stand-in for Forge's net.minecraftforge.network.IContainerFactory: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

// Makes a menu on the client from the extra data the server sent with it.
@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> {
    T create(int windowId, Inventory inv, FriendlyByteBuf data);
}
