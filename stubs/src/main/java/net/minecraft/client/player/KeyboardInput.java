// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    public KeyboardInput(Options options) {
    }
}
