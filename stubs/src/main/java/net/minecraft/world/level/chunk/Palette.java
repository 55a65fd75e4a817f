// Stand-in for Minecraft's Palette (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

/** Maps the values of a container to the small ids kept in its bit storage. */
public interface Palette<T> {
    /** The value's id, added when missing; asks resize for a bigger palette when full. */
    int idFor(T value, PaletteResize<T> resize);

    T valueFor(int id);

    int getSize();

    Palette<T> copy();
}
