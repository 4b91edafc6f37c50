// Stand-in for Minecraft's net.minecraft.world.item.UseAnim: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW
}
