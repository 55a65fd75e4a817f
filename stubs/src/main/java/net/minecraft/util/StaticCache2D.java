// Stand-in for Minecraft's StaticCache2D (plain behaviour, not the real game).
package net.minecraft.util;

import java.util.function.Consumer;

/** The values of a square of positions around a centre, made once when the cache is made. */
public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] values;

    public interface Initializer<T> {
        T get(int x, int z);
    }

    private StaticCache2D(int centerX, int centerZ, int radius, Initializer<T> initializer) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = 2 * radius + 1;
        this.values = new Object[size * size];
        for (int dz = 0; dz < size; dz++)
            for (int dx = 0; dx < size; dx++)
                values[dz * size + dx] = initializer.get(minX + dx, minZ + dz);
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX, centerZ, radius, initializer);
    }

    public boolean contains(int x, int z) {
        return x >= minX && x < minX + size && z >= minZ && z < minZ + size;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        return (T) values[(z - minZ) * size + x - minX];
    }

    @SuppressWarnings("unchecked")
    public void forEach(Consumer<T> consumer) {
        for (Object value : values) consumer.accept((T) value);
    }

    @Override
    public String toString() {
        return "StaticCache2D[" + minX + ", " + minZ + ", " + (minX + size - 1) + ", " + (minZ + size - 1) + "]";
    }
}
