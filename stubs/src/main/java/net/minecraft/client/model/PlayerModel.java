// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
