// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    // The side this process runs as; the start may set it before loading the mods.
    public static Dist dist = Dist.DEDICATED_SERVER;

    public static boolean production = false;
}
