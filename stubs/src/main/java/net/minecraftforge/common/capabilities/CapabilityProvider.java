// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityProvider: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

// Base of the objects that carry capabilities (entities, block entities). On first use it posts an
// AttachCapabilitiesEvent<B> on MinecraftForge.EVENT_BUS and keeps the providers the listeners add;
// getCapability asks each of them in turn.
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> providers;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    // Posts the attach event once; later calls do nothing.
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        if (providers != null) {
            return;
        }
        providers = new LinkedHashMap<>();
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers.putAll(event.getCapabilities());
    }

    // Adds a provider directly (as a listener of the attach event would).
    public void attachCapability(ResourceLocation key, ICapabilityProvider provider) {
        gatherCapabilities();
        providers.put(key, provider);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        gatherCapabilities();
        if (!valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider p : providers.values()) {
            LazyOptional<T> result = p.getCapability(cap, side);
            if (result != null && result.isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
    }

    public void reviveCaps() {
        valid = true;
    }

    // The saved data of each serializable provider, under its key (for the owner's save).
    public CompoundTag serializeCaps() {
        gatherCapabilities();
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) {
                tag.m_128365_(e.getKey().toString(), s.serializeNBT());
            }
        }
        return tag;
    }

    // Loads what serializeCaps wrote (compound data only).
    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        gatherCapabilities();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof INBTSerializable<?> s && tag.m_128441_(key)) {
                ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128469_(key));
            }
        }
    }
}
