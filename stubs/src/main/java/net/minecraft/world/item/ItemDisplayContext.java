// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED
}
