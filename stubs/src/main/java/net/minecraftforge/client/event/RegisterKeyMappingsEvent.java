// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** Every key mapping registered so far. */
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        if (!REGISTERED.contains(key)) REGISTERED.add(key);
    }
}
