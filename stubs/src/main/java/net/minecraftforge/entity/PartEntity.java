// Stand-in for Forge's net.minecraftforge.entity.PartEntity: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.entity;

public class PartEntity<T> {
}
