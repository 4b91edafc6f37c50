// Stand-in for Minecraft's net.minecraft.client.MouseHandler: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
    // The mod's mixin injects into this (mouse button press).
    private void onPress(long window, int button, int action, int mods) { }
}
