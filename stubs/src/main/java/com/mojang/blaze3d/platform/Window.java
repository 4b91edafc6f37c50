// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

/** The game window: only its sizes; there is no real window. */
public class Window {
    private final int guiScaledWidth = 427;
    private final int guiScaledHeight = 240;

    public int m_85445_() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }
    public int m_85443_() { return guiScaledWidth * 2; }
    public int m_85444_() { return guiScaledHeight * 2; }
    public long m_85439_() { return 0L; }
}
