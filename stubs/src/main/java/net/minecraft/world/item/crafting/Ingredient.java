// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Matches stacks whose item is one of a list (tags are not resolved: a tag entry matches nothing). */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient m_151265_() {
        return f_43901_;
    }

    public ItemStack[] m_43908_() {
        return items;
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (items.length == 0) {
            return stack.m_41619_();
        }
        for (ItemStack item : items) {
            if (item.m_41720_() == stack.m_41720_()) {
                return true;
            }
        }
        return false;
    }

    public static Ingredient m_43917_(JsonElement json) {
        return m_288218_(json, true);
    }

    public static Ingredient m_288218_(JsonElement json, boolean allowEmpty) {
        List<ItemStack> stacks = new ArrayList<>();
        // A null element yields no entries here, and one that is neither object nor array is
        // passed on and yields none; Minecraft throws a JsonSyntaxException for both.
        if (json != null && json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) {
                addEntry(element, stacks);
            }
        } else if (json != null) {
            addEntry(json, stacks);
        }
        if (stacks.isEmpty() && !allowEmpty) {
            throw new com.google.gson.JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
        }
        return new Ingredient(stacks.toArray(new ItemStack[0]));
    }

    private static void addEntry(JsonElement element, List<ItemStack> stacks) {
        // Only objects with an "item" key count: a "tag" entry, which Minecraft resolves to its
        // items, and an unknown item id, for which it throws, are skipped.
        if (element.isJsonObject() && element.getAsJsonObject().has("item")) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(element.getAsJsonObject().get("item").getAsString()));
            if (item != null) {
                stacks.add(new ItemStack(item));
            }
        }
    }

    public JsonElement m_43942_() {
        JsonArray array = new JsonArray();
        for (ItemStack stack : items) {
            JsonObject entry = new JsonObject();
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            entry.addProperty("item", String.valueOf(id));
            array.add(entry);
        }
        return items.length == 1 ? array.get(0) : array;
    }

    public static Ingredient m_43940_(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        ItemStack[] stacks = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            stacks[i] = buffer.m_130267_();
        }
        return new Ingredient(stacks);
    }

    public void m_43923_(FriendlyByteBuf buffer) {
        buffer.m_130130_(items.length);
        for (ItemStack stack : items) {
            buffer.m_130055_(stack);
        }
    }
}
