// Stand-in for Forge's net.minecraftforge.items.ItemStackHandler: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.items;

public class ItemStackHandler {
}
