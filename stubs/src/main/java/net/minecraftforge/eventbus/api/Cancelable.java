// Stand-in for Forge's net.minecraftforge.eventbus.api.Cancelable: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus.api;

public @interface Cancelable {
}
