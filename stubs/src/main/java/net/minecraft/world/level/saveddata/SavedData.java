// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
