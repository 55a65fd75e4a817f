// Stand-in for Forge's MinecraftForge (plain behaviour, not the real loader).
package net.minecraftforge.common;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game's event bus: it keeps its listeners and posts events to them. */
    public static final IEventBus EVENT_BUS = new GameBus();

    private MinecraftForge() {
    }

    private static final class GameBus implements IEventBus {
        private record Listener(EventPriority priority, Class<?> type, Consumer<Object> action) {
        }

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        /**
         * Here receiveCancelled is ignored and nothing can be cancelled, unlike Forge, where a
         * cancelled event skips listeners that did not ask for it.
         */
        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                                 Consumer<T> listener) {
            listeners.add(new Listener(priority, eventType, (Consumer<Object>) listener));
            // A stable sort keeps the order of adding within one priority.
            List<Listener> sorted = listeners.stream().sorted(Comparator.comparing(Listener::priority)).toList();
            listeners.clear();
            listeners.addAll(sorted);
        }

        @Override
        public void post(Object event) {
            for (Listener listener : listeners) {
                if (listener.type().isInstance(event)) listener.action().accept(event);
            }
        }
    }
}
