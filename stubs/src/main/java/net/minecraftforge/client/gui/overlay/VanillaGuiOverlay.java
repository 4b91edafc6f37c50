// Stand-in for Forge's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"),
    AIR_LEVEL("air_level"),
    EXPERIENCE_BAR("experience_bar");

    private final ResourceLocation id;
    private final NamedGuiOverlay overlay;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
        this.overlay = new NamedGuiOverlay(this.id);
    }

    public ResourceLocation id() { return id; }

    /** The overlay object render events carry for this vanilla overlay. */
    public NamedGuiOverlay type() { return overlay; }
}
