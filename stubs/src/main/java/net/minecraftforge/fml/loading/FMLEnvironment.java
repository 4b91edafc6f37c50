// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
