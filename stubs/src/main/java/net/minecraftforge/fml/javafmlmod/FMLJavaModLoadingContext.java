// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
