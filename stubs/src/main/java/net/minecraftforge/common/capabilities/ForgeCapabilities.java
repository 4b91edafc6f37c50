// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
