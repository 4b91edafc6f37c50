// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

// Collects named suppliers; when the bus it is attached to posts a RegisterEvent, every entry is made
// (and put into the matching Forge registry, if there is one).
public class DeferredRegister<T> {
    // Set once the first RegisterEvent reached any register: from then on entries are made on request.
    private static volatile boolean registering;

    private final String modid;
    private final IForgeRegistry<T> registry;
    private final List<RegistryObject<? extends T>> entries = new ArrayList<>();
    private boolean attached;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.byKey(key), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name), this, sup);
        entries.add(obj);
        return obj;
    }

    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("DeferredRegister of " + modid + " is already attached to a bus");
        }
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            registering = true;
            for (RegistryObject<? extends T> obj : new ArrayList<>(entries)) {
                obj.create();
            }
        });
    }

    public Collection<RegistryObject<T>> getEntries() {
        @SuppressWarnings("unchecked")
        Collection<RegistryObject<T>> view = (Collection<RegistryObject<T>>) (Collection<?>) Collections.unmodifiableList(entries);
        return view;
    }

    boolean isRunning() {
        return attached && registering;
    }

    void onCreated(ResourceLocation id, Object value) {
        if (registry != null) {
            @SuppressWarnings("unchecked")
            T v = (T) value;
            registry.register(id, v);
        }
    }
}
