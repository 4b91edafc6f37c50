// Stand-in for Forge's net.minecraftforge.client.gui.overlay.NamedGuiOverlay: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {
}
