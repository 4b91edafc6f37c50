// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

// A capability key: one instance per type name (see CapabilityManager.get); compared by identity.
public final class Capability<T> {
    private final String name;
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    void markRegistered() {
        registered = true;
    }

    // The given optional (cast) when toCheck is this capability, else an empty one.
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
