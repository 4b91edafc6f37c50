// Stand-in for Forge's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.byName(type.getName()).markRegistered();
    }
}
