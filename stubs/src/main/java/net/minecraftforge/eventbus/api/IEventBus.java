// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    // A listener given as a lambda or method reference. It is Serializable so that the bus can read
    // the event type from the lambda's own parameter type.
    @FunctionalInterface
    interface Listener<T extends Event> extends Consumer<T>, Serializable {
    }

    // Registers the @SubscribeEvent methods of an object (instance methods) or of a Class (static methods).
    void register(Object target);

    <T extends Event> void addListener(Listener<T> listener);

    <T extends Event> void addListener(EventPriority priority, Listener<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    // Calls every listener whose event type matches; returns true when the event was cancelled.
    boolean post(Event event);
}
