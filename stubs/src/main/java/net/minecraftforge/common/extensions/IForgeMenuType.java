// Stand-in for Forge's net.minecraftforge.common.extensions.IForgeMenuType: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.extensions;

public class IForgeMenuType {
}
