// Stand-in for Minecraft's net.minecraft.world.item.Items: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /**
     * Every item here is a plain Item with default properties (stacks of 64, no durability),
     * unlike the game, where the pickaxes are PickaxeItem with a tier and durability, ender
     * pearls, snowballs, eggs and buckets stack to 16, and filled buckets, potions and enchanted
     * books to 1.
     */
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_41863_ = new Item(new Item.Properties());
    public static final Item f_42385_ = new Item(new Item.Properties());
    public static final Item f_42390_ = new Item(new Item.Properties());
    public static final Item f_42395_ = new Item(new Item.Properties());
    public static final Item f_42413_ = new Item(new Item.Properties());
    public static final Item f_42414_ = new Item(new Item.Properties());
    public static final Item f_42417_ = new Item(new Item.Properties());
    public static final Item f_42422_ = new Item(new Item.Properties());
    public static final Item f_42427_ = new Item(new Item.Properties());
    public static final Item f_42446_ = new Item(new Item.Properties());
    public static final Item f_42447_ = new Item(new Item.Properties());
    public static final Item f_42448_ = new Item(new Item.Properties());
    public static final Item f_42452_ = new Item(new Item.Properties());
    public static final Item f_42516_ = new Item(new Item.Properties());
    public static final Item f_42517_ = new Item(new Item.Properties());
    public static final Item f_42518_ = new Item(new Item.Properties());
    public static final Item f_42521_ = new Item(new Item.Properties());
    public static final Item f_42584_ = new Item(new Item.Properties());
    public static final Item f_42585_ = new Item(new Item.Properties());
    public static final Item f_42589_ = new Item(new Item.Properties());
    public static final Item f_42590_ = new Item(new Item.Properties());
    public static final Item f_42612_ = new Item(new Item.Properties());
    public static final Item f_42613_ = new Item(new Item.Properties());
    public static final Item f_42616_ = new Item(new Item.Properties());
    public static final Item f_42656_ = new Item(new Item.Properties());
    public static final Item f_42690_ = new Item(new Item.Properties());
    public static final Item f_42730_ = new Item(new Item.Properties());
    public static final Item f_42736_ = new Item(new Item.Properties());
    public static final Item f_42739_ = new Item(new Item.Properties());

    // The game's item registry holds its items by name (an item the callers never name is held under its field name).
    static {
        register("air", f_41852_);
        register("f_41863_", f_41863_);
        register("iron_pickaxe", f_42385_);
        register("diamond_pickaxe", f_42390_);
        register("netherite_pickaxe", f_42395_);
        register("coal", f_42413_);
        register("charcoal", f_42414_);
        register("gold_ingot", f_42417_);
        register("wooden_pickaxe", f_42422_);
        register("stone_pickaxe", f_42427_);
        register("bucket", f_42446_);
        register("water_bucket", f_42447_);
        register("lava_bucket", f_42448_);
        register("snowball", f_42452_);
        register("f_42516_", f_42516_);
        register("book", f_42517_);
        register("f_42518_", f_42518_);
        register("egg", f_42521_);
        register("ender_pearl", f_42584_);
        register("blaze_rod", f_42585_);
        register("potion", f_42589_);
        register("glass_bottle", f_42590_);
        register("experience_bottle", f_42612_);
        register("fire_charge", f_42613_);
        register("emerald", f_42616_);
        register("f_42656_", f_42656_);
        register("enchanted_book", f_42690_);
        register("f_42730_", f_42730_);
        register("splash_potion", f_42736_);
        register("lingering_potion", f_42739_);
    }

    private static void register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
    }
}
