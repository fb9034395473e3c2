// Stand-in for Forge's BusGroup (EventBus 7): a group of event buses, one per event type, such as
// a mod's bus group for its registration events.
package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;

public final class BusGroup {
    final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

    private BusGroup() {}

    public static BusGroup create(String name) { return new BusGroup(); }
}
