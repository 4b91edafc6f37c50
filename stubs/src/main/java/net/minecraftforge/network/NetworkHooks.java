// Stand-in for Forge's net.minecraftforge.network.NetworkHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    // No client to spawn the entity on: there is no packet.
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    // No client screen to open: the server side of the menu is made and becomes the player's open menu.
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        AbstractContainerMenu menu = containerSupplier.m_7208_(++lastContainerId, player.m_150109_(), player);
        if (menu != null) {
            player.f_36096_ = menu;
        }
    }

    private static int lastContainerId;
}
