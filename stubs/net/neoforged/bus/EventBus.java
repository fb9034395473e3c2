// Stand-in for NeoForge's event bus. NeoForge reads a listener's event type from its lambda;
// the stand-in learns it on first delivery: a listener whose parameter type does not fit fails
// its cast inside the lambda itself, and is then skipped for that event class.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    private static final class Listener {
        final Class<?> type;
        final Consumer<Object> consumer;
        final Map<Class<?>, Boolean> fits = new HashMap<>();

        @SuppressWarnings("unchecked")
        Listener(Class<?> type, Consumer<?> consumer) {
            this.type = type;
            this.consumer = (Consumer<Object>) consumer;
        }
    }

    @Override public <T extends Event> void addListener(Consumer<T> listener) { listeners.add(new Listener(null, listener)); }
    @Override public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) { listeners.add(new Listener(type, listener)); }

    public int listenerCount() { return listeners.size(); }

    @Override
    public <T extends Event> T post(T event) {
        // Every listener runs even after one cancels; NeoForge skips later listeners that do not
        // receive cancelled events.
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.type != null) {
                if (listener.type.isInstance(event)) listener.consumer.accept(event);
                continue;
            }
            Boolean fits = listener.fits.get(event.getClass());
            if (fits == Boolean.FALSE) continue;
            try {
                listener.consumer.accept(event);
                listener.fits.put(event.getClass(), true);
            } catch (ClassCastException e) {
                // The lambda's own frame is hidden, so a failed cast of the event shows this class on top.
                if (fits != null || !e.getStackTrace()[0].getClassName().equals(EventBus.class.getName())) throw e;
                listener.fits.put(event.getClass(), false);
            }
        }
        return event;
    }
}
