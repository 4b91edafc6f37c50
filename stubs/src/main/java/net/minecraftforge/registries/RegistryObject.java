// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
