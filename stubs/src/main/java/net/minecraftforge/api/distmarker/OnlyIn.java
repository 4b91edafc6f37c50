// Stand-in for Forge's net.minecraftforge.api.distmarker.OnlyIn: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.api.distmarker;

public @interface OnlyIn {
}
