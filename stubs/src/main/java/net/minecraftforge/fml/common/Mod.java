// Stand-in for Forge's net.minecraftforge.fml.common.Mod: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.common;

public @interface Mod {
}
