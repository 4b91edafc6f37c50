// Stand-in for Minecraft's net.minecraft.client.gui.components.Checkbox: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override
    public void m_5691_() { this.selected = !this.selected; }

    public boolean m_93840_() { return selected; }
}
