// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.SelectWorldScreen: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    public SelectWorldScreen(Screen lastScreen) {
        super(Component.m_237115_("selectWorld.title"));
    }
}
