// Stand-in for Minecraft's net.minecraft.network.chat.Component: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.chat;

public class Component {
}
