// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

// A handle to a registered object: get() gives it once its DeferredRegister has run.
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final DeferredRegister<? super T> owner;
    private final Supplier<? extends T> factory;
    private T value;

    RegistryObject(ResourceLocation id, DeferredRegister<? super T> owner, Supplier<? extends T> factory) {
        this.id = id;
        this.owner = owner;
        this.factory = factory;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return value != null;
    }

    // Made on first request once the registers run, so entries may use each other in any order.
    synchronized void create() {
        if (value == null) {
            value = factory.get();
            if (value == null) {
                throw new IllegalStateException("Supplier for " + id + " returned null");
            }
            owner.onCreated(id, value);
        }
    }

    @Override
    public T get() {
        if (value == null && owner.isRunning()) {
            create();
        }
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }
}
