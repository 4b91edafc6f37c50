// Stand-in for Minecraft's net.minecraft.core.Position: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

public interface Position {
    double m_7096_();

    double m_7098_();

    double m_7094_();
}
