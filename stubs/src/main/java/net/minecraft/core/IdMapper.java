// Stand-in for Minecraft's IdMapper (plain behaviour, not the real game).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Hands out ids 0, 1, 2... in the order values are added. */
public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        // Adding a value twice keeps its first id and the same size here, whereas Minecraft's
        // IdMapper maps it again to the next id.
        if (ids.putIfAbsent(value, values.size()) == null) values.add(value);
    }

    @Override
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    @Override
    public synchronized int size() {
        return values.size();
    }
}
