// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
