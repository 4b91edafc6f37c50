// Stand-in for Minecraft's net.minecraft.stats.Stat: not the real code; only what this project uses, with plain bodies.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }
}
