// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityManager: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();

    // The capability of the token's type; the same type always gives the same instance.
    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) byName(token.getType());
    }

    static synchronized Capability<?> byName(String name) {
        return CAPABILITIES.computeIfAbsent(name, Capability::new);
    }
}
