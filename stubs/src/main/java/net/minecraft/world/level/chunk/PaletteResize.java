// Stand-in for Minecraft's PaletteResize (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

public interface PaletteResize<T> {
    /** Grows the container to the given bits per entry and returns the value's id there. */
    int onResize(int bits, T value);

    static <T> PaletteResize<T> noResizeExpected() {
        return (bits, value) -> {
            throw new IllegalArgumentException("Unexpected palette resize, bits = " + bits + ", added value = " + value);
        };
    }
}
