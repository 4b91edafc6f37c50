// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.config.ConfigGroup: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftblibrary.config;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

// The editor's list of settings of a task; no editor runs here, so adding a setting does nothing.
public class ConfigGroup {
    public void addString(String id, String value, Consumer<String> setter, String defaultValue) {
    }

    public void addInt(String id, int value, Consumer<Integer> setter, int defaultValue, int min, int max) {
    }

    public void addItemStack(String id, ItemStack value, Consumer<ItemStack> setter, ItemStack defaultValue,
                             boolean allowEmpty, boolean singleItem) {
    }
}
