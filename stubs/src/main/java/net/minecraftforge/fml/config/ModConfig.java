// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.config;

public class ModConfig {
}
