// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0);
    public static final MapColor f_283915_ = new MapColor(0);
    public static final MapColor f_283927_ = new MapColor(0);
    public static final MapColor f_283947_ = new MapColor(0);

    public final int f_283871_;

    public MapColor(int color) {
        this.f_283871_ = color;
    }
}
