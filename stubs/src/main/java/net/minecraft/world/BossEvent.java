// Stand-in for Minecraft's net.minecraft.world.BossEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor {
        BLUE
    }

    public enum BossBarOverlay {
        PROGRESS
    }

    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }
}
