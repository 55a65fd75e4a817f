// Stand-in for Minecraft's PalettedContainer (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import com.example.pregen.terrain.BlockBits;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/** Values of a section's cells: a palette of values plus one palette id per cell in a bit storage. */
public class PalettedContainer<T> implements PaletteResize<T> {
    private final Strategy<T> strategy;
    private volatile Data<T> data;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.strategy = strategy;
        this.data = createData(0);
        data.palette.idFor(value, this);
    }

    private PalettedContainer(Strategy<T> strategy, Data<T> data) {
        this.strategy = strategy;
        this.data = data;
    }

    private Data<T> createData(int bits) {
        int storageBits = strategy.storageBits(bits);
        int size = strategy.entryCount();
        BitStorage storage = storageBits == 0 ? new ZeroBitStorage(size) : new SimpleBitStorage(storageBits, size);
        return new Data<>(storage, strategy.createPalette(storageBits));
    }

    @Override
    public int onResize(int bits, T value) {
        Data<T> old = data;
        Data<T> grown = createData(bits);
        grown.copyFrom(old.palette, old.storage);
        data = grown;
        return grown.palette.idFor(value, PaletteResize.noResizeExpected());
    }

    public T get(int x, int y, int z) {
        return get(strategy.getIndex(x, y, z));
    }

    private T get(int index) {
        Data<T> current = data;
        return current.palette.valueFor(current.storage.get(index));
    }

    /**
     * Waits on the container's monitor here; Minecraft's getAndSet instead takes a
     * threading-detector lock and throws when two threads use the container at once.
     */
    public synchronized T getAndSet(int x, int y, int z, T value) {
        return getAndSetUnchecked(x, y, z, value);
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return set(strategy.getIndex(x, y, z), value);
    }

    private T set(int index, T value) {
        int id = data.palette.idFor(value, this);
        Data<T> current = data;
        return current.palette.valueFor(current.storage.getAndSet(index, id));
    }

    /** Whether a palette entry matches (the palette may hold values no cell uses anymore). */
    public boolean maybeHas(Predicate<T> predicate) {
        Palette<T> palette = data.palette;
        for (int id = 0; id < palette.getSize(); id++) {
            if (predicate.test(palette.valueFor(id))) return true;
        }
        return false;
    }

    public PalettedContainer<T> copy() {
        Data<T> current = data;
        return new PalettedContainer<>(strategy, new Data<>(current.storage.copy(), current.palette.copy()));
    }

    /**
     * Saved as {palette: [values], data: [longs]}: the palette holds only the values in use, and data
     * (left out for a single value) packs their ids with the fewest bits that fit.
     */
    public static <T> Codec<PalettedContainer<T>> codecRW(Codec<T> elementCodec, Strategy<T> strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <S> DataResult<S> encodeStart(DynamicOps<S> ops, PalettedContainer<T> input) {
                int size = strategy.entryCount();
                List<T> values = new ArrayList<>();
                Map<T, Integer> ids = new IdentityHashMap<>();
                int[] cells = new int[size];
                for (int i = 0; i < size; i++) {
                    cells[i] = ids.computeIfAbsent(input.get(i), value -> {
                        values.add(value);
                        return values.size() - 1;
                    });
                }
                List<S> palette = new ArrayList<>(values.size());
                for (T value : values) {
                    Optional<S> encoded = elementCodec.encodeStart(ops, value).result();
                    if (encoded.isEmpty()) return DataResult.error(() -> "Cannot encode palette entry " + value);
                    palette.add(encoded.get());
                }
                Map<String, S> map = new LinkedHashMap<>();
                map.put("palette", ops.createList(palette.stream()));
                if (values.size() > 1) {
                    SimpleBitStorage storage = new SimpleBitStorage(strategy.diskBits(values.size()), size);
                    for (int i = 0; i < size; i++) storage.set(i, cells[i]);
                    map.put("data", ops.createLongList(LongStream.of(storage.getRaw())));
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <S> DataResult<PalettedContainer<T>> parse(DynamicOps<S> ops, S input) {
                Optional<Map<String, S>> map = ops.getMap(input).result();
                if (map.isEmpty() || !map.get().containsKey("palette")) return DataResult.error(() -> "No palette");
                Optional<List<S>> entries = ops.getStream(map.get().get("palette")).result().map(s -> s.toList());
                if (entries.isEmpty()) return DataResult.error(() -> "Palette is not a list");
                List<T> values = new ArrayList<>();
                for (S entry : entries.get()) {
                    Optional<T> value = elementCodec.parse(ops, entry).result();
                    if (value.isEmpty()) return DataResult.error(() -> "Cannot parse palette entry " + entry);
                    values.add(value.get());
                }
                if (values.isEmpty()) return DataResult.success(new PalettedContainer<>(defaultValue, strategy));
                PalettedContainer<T> container = new PalettedContainer<>(values.get(0), strategy);
                if (values.size() == 1) return DataResult.success(container);
                S packed = map.get().get("data");
                Optional<long[]> raw = packed == null ? Optional.empty()
                        : ops.getLongStream(packed).result().map(LongStream::toArray);
                int size = strategy.entryCount();
                int bits = strategy.diskBits(values.size());
                if (raw.isEmpty() || raw.get().length != (size + 64 / bits - 1) / (64 / bits))
                    return DataResult.error(() -> "Missing or wrong-sized data");
                SimpleBitStorage storage = new SimpleBitStorage(bits, size, raw.get());
                for (int i = 0; i < size; i++) {
                    int id = storage.get(i);
                    if (id >= values.size()) return DataResult.error(() -> "Palette id out of range: " + id);
                    container.set(i, values.get(id));
                }
                return DataResult.success(container);
            }
        };
    }

    /** The storage and palette in use; replaced as a whole when the palette grows. */
    static final class Data<T> implements BlockBits.Data {
        private final BitStorage storage;
        private final Palette<T> palette;

        Data(BitStorage storage, Palette<T> palette) {
            this.storage = storage;
            this.palette = palette;
        }

        /** Fills this storage with the values of the old one, re-numbered by this palette. */
        void copyFrom(Palette<T> oldPalette, BitStorage oldStorage) {
            for (int i = 0; i < oldStorage.getSize(); i++) {
                T value = oldPalette.valueFor(oldStorage.get(i));
                storage.set(i, palette.idFor(value, PaletteResize.noResizeExpected()));
            }
        }

        @Override
        public BitStorage pregen$storage() {
            return storage;
        }

        @Override
        public Palette<?> pregen$palette() {
            return palette;
        }
    }
}
