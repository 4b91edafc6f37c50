// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: not the real code; only what this project uses, with plain bodies.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** The value as a number. */
    abstract Number number();

    /** The value as an int. */
    public int asInt() { return number().intValue(); }

    @Override
    public String asString() { return String.valueOf(number()); }

    @Override
    public String toString() { return asString(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).number().equals(number());
    }

    @Override
    public int hashCode() { return number().hashCode(); }
}
