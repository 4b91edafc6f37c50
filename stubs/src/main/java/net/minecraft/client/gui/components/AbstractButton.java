// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) { m_5691_(); }
}
