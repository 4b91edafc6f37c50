// Stand-in for Forge's net.minecraftforge.network.NetworkHooks: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class NetworkHooks {
    // No client to spawn the entity on: there is no packet.
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }

    // The server side of the menu is made and becomes the player's open menu; when this process is a client, the
    // open-screen message follows: the client's menu is made by the menu type's factory from the extra data, and the
    // screen registered for the type is shown (with no client player, the one in this process stands for it).
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        AbstractContainerMenu menu = containerSupplier.m_7208_(++lastContainerId, player.m_150109_(), player);
        if (menu != null) {
            player.f_36096_ = menu;
            if (FMLEnvironment.dist == Dist.CLIENT) {
                FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
                extraDataWriter.accept(extraData);
                Minecraft minecraft = Minecraft.m_91087_();
                Player client = minecraft.f_91074_ != null ? minecraft.f_91074_ : player;
                AbstractContainerMenu clientMenu = menu.m_6772_().create(lastContainerId, client.m_150109_(), extraData);
                MenuScreens.ScreenConstructor<AbstractContainerMenu, ?> screen = screenFor(menu.m_6772_());
                if (clientMenu != null && screen != null) {
                    if (minecraft.f_91074_ != null) {
                        minecraft.f_91074_.f_36096_ = clientMenu;
                    }
                    minecraft.m_91152_(screen.m_96214_(clientMenu, client.m_150109_(), containerSupplier.m_5446_()));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static MenuScreens.ScreenConstructor<AbstractContainerMenu, ?> screenFor(MenuType<?> type) {
        return (MenuScreens.ScreenConstructor<AbstractContainerMenu, ?>) MenuScreens.getConstructor(type);
    }

    private static int lastContainerId;
}
