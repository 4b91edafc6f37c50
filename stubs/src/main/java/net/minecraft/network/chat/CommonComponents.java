// Stand-in for Minecraft's net.minecraft.network.chat.CommonComponents: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_130655_ = Component.m_237115_("gui.done");
}
