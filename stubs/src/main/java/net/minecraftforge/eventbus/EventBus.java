// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

// A plain in-process event bus: listeners are kept with their event class and called in priority order.
public class EventBus implements IEventBus {
    private record Entry(Class<?> type, Class<?> genericFilter, EventPriority priority, boolean receiveCanceled,
                         Consumer<Event> call, Object owner) {
    }

    private final String name;
    private final List<Entry> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : allMethods(cls)) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event parameter");
            }
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            Consumer<Event> call = event -> invoke(m, receiver, event);
            add(new Entry(m.getParameterTypes()[0], genericFilter(m.getGenericParameterTypes()[0]),
                    sub.priority(), sub.receiveCanceled(), call, target));
        }
    }

    private static List<Method> allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                out.add(m);
            }
        }
        return out;
    }

    private static Class<?> genericFilter(Type paramType) {
        if (paramType instanceof ParameterizedType pt && pt.getActualTypeArguments().length == 1) {
            Type arg = pt.getActualTypeArguments()[0];
            if (arg instanceof Class<?> c) {
                return c;
            }
            if (arg instanceof ParameterizedType apt && apt.getRawType() instanceof Class<?> c) {
                return c;
            }
        }
        return null;
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Listener<T> listener) {
        addListener(priority, false, eventTypeOf(listener), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(new Entry(eventType, null, priority, receiveCanceled, event -> listener.accept((T) event), listener));
    }

    // Reads the event class from the lambda's parameter type (its instantiated method type).
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventTypeOf(Listener<T> listener) {
        try {
            // The event type is read only from a serializable lambda's writeReplace, so a Listener
            // implemented by an ordinary class has no such method and this throws
            // IllegalArgumentException; Forge instead resolves the type from the listener's
            // generic type.
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(listener);
            String sig = lambda.getInstantiatedMethodType();
            String param = sig.substring(sig.indexOf("(L") + 2, sig.indexOf(';')).replace('/', '.');
            return (Class<T>) Class.forName(param, false, listener.getClass().getClassLoader());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot find the event type of listener " + listener, e);
        }
    }

    // True when a listener of this bus was registered by the class itself or by an instance of it.
    public synchronized boolean hasListenerOf(Class<?> owner) {
        for (Entry e : listeners) {
            if (e.owner() == owner || owner.isInstance(e.owner())) {
                return true;
            }
        }
        return false;
    }

    private synchronized void add(Entry entry) {
        listeners.add(entry);
    }

    @Override
    public boolean post(Event event) {
        List<Entry> matching = new ArrayList<>();
        synchronized (this) {
            for (Entry e : listeners) {
                if (!e.type().isInstance(event)) {
                    continue;
                }
                // A listener declared for Event<X> here also receives events whose generic type is
                // a subclass of X, for example Event<Entity> gets an event typed Player.class;
                // Forge delivers only when the event's generic type is exactly X.
                if (e.genericFilter() != null && event instanceof GenericEvent<?> ge
                        && (ge.getGenericType() == null || !e.genericFilter().isAssignableFrom(ge.getGenericType()))) {
                    continue;
                }
                matching.add(e);
            }
        }
        matching.sort(Comparator.comparing(Entry::priority));
        for (Entry e : matching) {
            if (event.isCanceled() && !e.receiveCanceled()) {
                continue;
            }
            e.call().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
