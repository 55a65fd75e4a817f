// Stand-in for Minecraft's SingleValuePalette (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

public class SingleValuePalette<T> implements Palette<T> {
    private T value;

    public SingleValuePalette(T value) {
        this.value = value;
    }

    @Override
    public int idFor(T value, PaletteResize<T> resize) {
        if (this.value == null || this.value == value) {
            this.value = value;
            return 0;
        }
        return resize.onResize(1, value);
    }

    @Override
    public T valueFor(int id) {
        if (value == null || id != 0) throw new IllegalStateException("Missing palette entry for id " + id);
        return value;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public Palette<T> copy() {
        return new SingleValuePalette<>(value);
    }
}
