// Stand-in for Forge's EventBus (EventBus 7): the bus of one event type; its listeners run in the
// order they were added.
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventBus<T> {
    final List<Predicate<T>> listeners = new ArrayList<>();

    EventBus() {}

    public static <T> EventBus<T> create(Class<T> type) { return new EventBus<>(); }

    /** The bus of this event type in the group, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return (EventBus<T>) group.buses.computeIfAbsent(type, t -> new EventBus<>());
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(event -> {
            listener.accept(event);
            return false;
        });
    }

    /** Runs the listeners; true when one cancelled the event, which only a cancellable bus allows. */
    public boolean post(T event) {
        for (Predicate<T> listener : List.copyOf(listeners)) if (listener.test(event)) return true;
        return false;
    }
}
