// Stand-in for Minecraft's LinearPalette (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import java.util.Arrays;

/** Up to 2^bits values, looked up by a linear scan. */
public class LinearPalette<T> implements Palette<T> {
    private final Object[] values;
    private final int bits;
    private int size;

    public LinearPalette(int bits) {
        this.bits = bits;
        this.values = new Object[1 << bits];
    }

    private LinearPalette(int bits, Object[] values, int size) {
        this.bits = bits;
        this.values = values;
        this.size = size;
    }

    @Override
    public int idFor(T value, PaletteResize<T> resize) {
        for (int id = 0; id < size; id++) {
            if (values[id] == value) return id;
        }
        if (size < values.length) {
            values[size] = value;
            return size++;
        }
        return resize.onResize(bits + 1, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T valueFor(int id) {
        // An id outside the filled range throws IllegalStateException in this stub, unlike
        // Minecraft, which throws its own MissingPaletteEntryException.
        if (id < 0 || id >= size) throw new IllegalStateException("Missing palette entry for id " + id);
        return (T) values[id];
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public Palette<T> copy() {
        return new LinearPalette<>(bits, Arrays.copyOf(values, values.length), size);
    }
}
