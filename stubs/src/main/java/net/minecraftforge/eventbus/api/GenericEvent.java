// Stand-in for Forge's net.minecraftforge.eventbus.api.GenericEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus.api;

// An event that carries a type (e.g. AttachCapabilitiesEvent<Entity> carries Entity.class); a listener
// declared for Event<X> only receives events whose type is X or a subtype of X.
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    protected GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Class<T> getGenericType() {
        return type;
    }
}
