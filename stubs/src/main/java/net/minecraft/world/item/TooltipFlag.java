// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();
}
