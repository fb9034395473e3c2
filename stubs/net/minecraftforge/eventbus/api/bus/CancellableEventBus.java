// Stand-in for Forge's CancellableEventBus (EventBus 7): a listener that returns true cancels the
// event, and the listeners after it do not run.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public class CancellableEventBus<T> extends EventBus<T> {
    private CancellableEventBus() {}

    public static <T> CancellableEventBus<T> create(Class<T> type) { return new CancellableEventBus<>(); }

    public void addListener(Predicate<T> listener) { listeners.add(listener); }
}
