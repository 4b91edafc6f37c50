// Stand-in for Minecraft's net.minecraft.client.KeyMapping: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A key binding: holds its key, whether it is held, and the clicks not yet consumed. */
public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }

    public InputConstants.Key getKey() { return key; }

    public boolean m_90857_() { return down; }

    /** The host presses or releases the key. */
    public void m_7249_(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
