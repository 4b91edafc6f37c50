// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
