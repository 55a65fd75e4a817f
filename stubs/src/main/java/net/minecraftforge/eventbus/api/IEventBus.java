// Stand-in for Forge's IEventBus (plain behaviour, not the real loader).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for events of the given class (and its subclasses). */
    <T> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener);

    /** Hands the event to every listener of its class, highest priority first. */
    void post(Object event);
}
