// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml;

public class DistExecutor {
}
