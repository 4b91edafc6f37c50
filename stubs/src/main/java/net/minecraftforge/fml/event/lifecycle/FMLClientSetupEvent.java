// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
