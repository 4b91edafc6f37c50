// Stand-in for Minecraft's net.minecraft.world.item.crafting.CookingBookCategory: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory {
    FOOD("food"),
    BLOCKS("blocks"),
    MISC("misc");

    public static final EnumCodec f_244271_ = new EnumCodec();

    private final String name;

    CookingBookCategory(String name) {
        this.name = name;
    }

    public String m_7912_() {
        return name;
    }

    /** Looks a category up by its name. */
    public static final class EnumCodec {
        public CookingBookCategory m_262792_(String name, CookingBookCategory fallback) {
            for (CookingBookCategory category : values()) {
                if (category.name.equals(name)) {
                    return category;
                }
            }
            return fallback;
        }
    }
}
