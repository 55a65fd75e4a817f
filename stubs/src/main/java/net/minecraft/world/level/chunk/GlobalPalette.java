// Stand-in for Minecraft's GlobalPalette (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

/** Uses the registry's own ids. */
public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    @Override
    public int idFor(T value, PaletteResize<T> resize) {
        int id = registry.getId(value);
        // Throws for an unregistered value, where Minecraft's GlobalPalette returns id 0.
        if (id < 0) throw new IllegalArgumentException("Value not in the registry: " + value);
        return id;
    }

    @Override
    public T valueFor(int id) {
        T value = registry.byId(id);
        if (value == null) throw new IllegalStateException("Missing palette entry for id " + id);
        return value;
    }

    @Override
    public int getSize() {
        return registry.size();
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
