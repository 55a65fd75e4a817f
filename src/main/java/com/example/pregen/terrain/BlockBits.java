/*
 * Reads and writes the packed block storage of a chunk section's PalettedContainer directly
 * instead of going block by block. A MethodHandle found by reflection reads the container's
 * non-static field whose type implements Data, which exposes its BitStorage and Palette.
 * sameContents compares two containers by their storage and palette entries. fillAir fills an
 * all-air box with one state, and replaceColumn swaps one state for another in a column. Both
 * write the first block through setBlockState so that the palette and the section's counts take in
 * the new state, then patch the remaining 4-bit lanes in place and scale the counts by the change
 * that first write made.
 */
package com.example.pregen.terrain;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.LevelChunkSectionAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;

public final class BlockBits {
    /**
     * Read once from the fastpregen.blockBits system property and true by default; volatile, so a
     * change made at run time is seen by every thread.
     */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.blockBits", "true"));

    /**
     * FILLED counts blocks written by fillAir's raw path, REPLACED counts blocks changed by
     * replaceColumn's raw path, and LEFT counts calls that declined or fell back to setBlockState
     * for each block.
     */
    public static final LongAdder FILLED = new LongAdder();
    public static final LongAdder REPLACED = new LongAdder();
    public static final LongAdder LEFT = new LongAdder();

    // A 1 in every 4-bit lane; multiplying a palette id by it repeats the id across a row.
    private static final long EVERY_NIBBLE = 0x1111_1111_1111_1111L;
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Null when no matching field exists or reflection fails; usable() and sameContents then take
     * no raw path.
     */
    private static final MethodHandle DATA = dataGetter();

    private BlockBits() { }

    public interface Data {
        BitStorage pregen$storage();
        Palette<?> pregen$palette();
    }

    /**
     * Makes the same field search as dataGetter but returns the field's type, or null when there
     * is none or reflection throws.
     */
    public static Class<?> dataClass() {
        try {
            for (Field field : PalettedContainer.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && Data.class.isAssignableFrom(field.getType())) {
                    return field.getType();
                }
            }
            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static MethodHandle dataGetter() {
        try {
            for (Field field : PalettedContainer.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && Data.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    // asType fixes the handle's type to (PalettedContainer)Data, which the
                    // invokeExact call in data() must match exactly, hence the raw
                    // PalettedContainer cast there.
                    return MethodHandles.lookup().unreflectGetter(field).asType(
                            MethodType.methodType(Data.class, PalettedContainer.class));
                }
            }
            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static boolean usable() {
        return enabled && DATA != null && WorldgenCompat.blockBitsAllowed();
    }

    /**
     * Any failure of the handle yields null, which every caller treats as "no raw access".
     */
    private static Data data(PalettedContainer<BlockState> states) {
        try {
            return (Data) DATA.invokeExact((PalettedContainer) states);
        } catch (Throwable unreadable) {
            return null;
        }
    }

    /**
     * Gives false whenever the contents cannot be compared directly, so false means "not shown
     * equal" rather than "different".
     */
    public static boolean sameContents(PalettedContainer<BlockState> first, PalettedContainer<BlockState> second) {
        if (DATA == null) { return false; }

        Data firstData = data(first);
        Data secondData = data(second);

        if (firstData == null || secondData == null) { return false; }

        BitStorage storageA = firstData.pregen$storage();
        BitStorage storageB = secondData.pregen$storage();

        if (storageA.getClass() != storageB.getClass()
                || storageA.getBits() != storageB.getBits()
                || storageA.getSize() != storageB.getSize()) {
            return false;
        }

        Palette<?> paletteA = firstData.pregen$palette();
        Palette<?> paletteB = secondData.pregen$palette();
        if (paletteA.getClass() != paletteB.getClass()) { return false; }

        if (!Arrays.equals(storageA.getRaw(), storageB.getRaw())) { return false; }
        // A global palette's ids are the registry's own state ids, so equal raw longs already mean
        // equal blocks.
        if (paletteA.getClass() == GlobalPalette.class) { return true; }

        // For other palettes each id of the first container must name the same state object in the
        // second; the second may hold more ids, but only the first's ids are compared, and a
        // smaller second palette cannot match them all.
        int ids = paletteA.getSize();
        if (ids > paletteB.getSize()) { return false; }

        for (int id = 0; id < ids; id++) {
            if (paletteA.valueFor(id) != paletteB.valueFor(id)) { return false; }
        }

        return true;
    }

    // Raw longs of a 4-bit linear section: one long per (y, z) row, 16 x values of 4 bits each.
    private static long[] nibbles(Data data) {
        // Any other layout, or null data, gives null, which callers take to mean "no fast path";
        // 4096 entries of 4 bits fill 256 longs, and the row for (y, z) sits at index y * 16 + z,
        // so y = 2, z = 5 is row 37.
        return data != null
                && data.pregen$palette().getClass() == LinearPalette.class
                && data.pregen$storage().getClass() == SimpleBitStorage.class
                && data.pregen$storage().getBits() == 4
                && data.pregen$storage().getSize() == 4096
                ? data.pregen$storage().getRaw() : null;
    }

    /**
     * Searches from the highest id down and matches by reference; -1 when the palette lacks the
     * state.
     */
    private static int idOf(Palette<?> palette, BlockState state) {
        for (int id = palette.getSize() - 1; id >= 0; id--) {
            if (palette.valueFor(id) == state) { return id; }
        }

        return -1;
    }

    /**
     * Fills the square box of width x width columns and the given height starting at (x0, y0, z0);
     * true means the whole box now holds the state, and false means nothing was written. Air and
     * any state carrying a fluid are refused, and the box must lie within 0..16 on every axis.
     */
    public static boolean fillAir(LevelChunkSection section, int x0, int y0, int z0,
                                  int width, int height, BlockState state) {
        if (!usable()
                || state == AIR
                || !state.getFluidState().isEmpty()
                || width <= 0 || height <= 0
                || x0 < 0 || z0 < 0 || y0 < 0
                || x0 + width > 16 || z0 + width > 16 || y0 + height > 16) {
            return false;
        }

        PalettedContainer<BlockState> states = section.getStates();
        Data data = data(states);
        if (data == null) { return false; }

        // Java takes long shift counts mod 64, so 1L << 64 would be 1, hence the width 16 case;
        // for x0 = 2 and width = 3 the mask is 0xFFF shifted left by 8, that is 0xFFF00, covering
        // the x lanes 2..4 of each row.
        long boxMask = (width == 16 ? -1L : (1L << (4 * width)) - 1L) << (4 * x0);
        Palette<?> palette = data.pregen$palette();

        // A single-value palette holds one state for the whole section, so the box is all air
        // exactly when that state is air.
        if (palette.getClass() == SingleValuePalette.class) {
            if (palette.getSize() != 1 || palette.valueFor(0) != AIR) { return false; }
        } else {
            long[] raw = nibbles(data);
            // Without the 4-bit linear layout or an air entry in the palette there is no bit
            // pattern to test, so the call declines.
            int air = raw == null ? -1 : idOf(palette, AIR);

            if (air < 0) {
                LEFT.increment();
                return false;
            }

            // For an air id of 2, with x0 = 4 and width = 4, the mask is 0xFFFF0000 and airBits is
            // 0x22220000.
            long airBits = air * EVERY_NIBBLE & boxMask;

            // Every row in the box must hold air in all masked lanes; any other block makes the
            // call decline before anything is written.
            for (int y = y0; y < y0 + height; y++) {
                for (int z = z0; z < z0 + width; z++) {
                    if ((raw[y << 4 | z] & boxMask) != airBits) {
                        LEFT.increment();
                        return false;
                    }
                }
            }
        }

        // The first block goes through setBlockState so the palette and counts learn the state;
        // the rest of the box is written straight into the raw storage.
        LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
        // The counts are read before the first write so the change it makes can be measured; since
        // every block in the box was air, each of the other writes would change the counts by that
        // same amount.
        short blocks = counts.pregen$getNonEmptyBlockCount();
        short ticking = counts.pregen$getTickingBlockCount();
        section.setBlockState(x0, y0, z0, state, false);
        int others = width * width * height - 1;

        // setBlockState can resize the container or change its palette, so the data, raw longs and
        // id are read again; if the layout is no longer 4-bit linear the id is -1.
        data = data(states);
        long[] raw = nibbles(data);
        int id = raw == null ? -1 : idOf(data.pregen$palette(), state);

        // Without the raw layout the rest goes through setBlockState one block at a time, which
        // keeps the counts itself; the box is still filled, so the result is true.
        if (id < 0) {
            for (int y = y0; y < y0 + height; y++) {
                for (int z = z0; z < z0 + width; z++) {
                    for (int x = x0; x < x0 + width; x++) {
                        if (x == x0 && y == y0 && z == z0) { continue; }
                        section.setBlockState(x, y, z, state, false);
                    }
                }
            }

            LEFT.increment();
            return true;
        }

        long stateBits = id * EVERY_NIBBLE & boxMask;

        for (int y = y0; y < y0 + height; y++) {
            for (int z = z0; z < z0 + width; z++) {
                int at = y << 4 | z;
                // Clears the box lanes of each row and writes the state id into them, leaving the
                // other x lanes as they were.
                raw[at] = raw[at] & ~boxMask | stateBits;
            }
        }

        // If the first write raised the non-empty count from 10 to 11, a 4 x 4 x 2 box has 31
        // other blocks and the count becomes 11 + 1 * 31 = 42; the ticking count is scaled the
        // same way.
        counts.pregen$setNonEmptyBlockCount(
                (short) (counts.pregen$getNonEmptyBlockCount()
                        + (counts.pregen$getNonEmptyBlockCount() - blocks) * others));
        counts.pregen$setTickingBlockCount(
                (short) (counts.pregen$getTickingBlockCount()
                        + (counts.pregen$getTickingBlockCount() - ticking) * others));
        // Adds the first block too, so the count is the whole box.
        FILLED.add(others + 1);
        return true;
    }

    /**
     * Works on local coordinates, with x, z and the inclusive y range from minLocalY to maxLocalY
     * used directly as indexes. Gives -1 when it cannot work on this section (switched off, equal
     * states, a state carrying a fluid, or not a 4-bit linear section), 0 when from is missing
     * from the palette or the range, and otherwise the number of blocks changed.
     */
    public static int replaceColumn(LevelChunkSection section, int x, int z, int minLocalY, int maxLocalY,
                                    BlockState from, BlockState to) {
        if (!usable() || from == to || !from.getFluidState().isEmpty() || !to.getFluidState().isEmpty()) {
            return -1;
        }

        PalettedContainer<BlockState> states = section.getStates();
        Data data = data(states);
        long[] raw = nibbles(data);

        if (raw == null) {
            LEFT.increment();
            return -1;
        }

        int fromId = idOf(data.pregen$palette(), from);
        if (fromId < 0) { return 0; }

        // Each x takes a 4-bit lane, so x = 3 reads bits 12 to 15 of a row.
        int shift = x << 2;
        int first = -1;

        // Finds the lowest y in range holding from; only that block goes through setBlockState.
        for (int y = minLocalY; y <= maxLocalY; y++) {
            if ((int) (raw[y << 4 | z] >>> shift & 0xFL) == fromId) {
                first = y;
                break;
            }
        }

        if (first < 0) { return 0; }

        LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
        short blocks = counts.pregen$getNonEmptyBlockCount();
        short ticking = counts.pregen$getTickingBlockCount();
        // Writing the first block through setBlockState adds to to the palette if needed, and the
        // count changes it causes become the amount applied for each further block.
        section.setBlockState(x, first, z, to, false);
        int blocksEach = counts.pregen$getNonEmptyBlockCount() - blocks;
        int tickingEach = counts.pregen$getTickingBlockCount() - ticking;

        // The write may have resized the container or renumbered its palette, so the raw longs and
        // both ids are read again.
        data = data(states);
        raw = nibbles(data);
        int toId = raw == null ? -1 : idOf(data.pregen$palette(), to);
        fromId = raw == null ? -1 : idOf(data.pregen$palette(), from);

        int changed = 1;

        // Raw path: each later row whose x lane still holds fromId gets toId, with the other lanes
        // kept.
        if (toId >= 0 && fromId >= 0) {
            long clear = ~(0xFL << shift);
            long toBits = (long) toId << shift;

            for (int y = first + 1; y <= maxLocalY; y++) {
                int at = y << 4 | z;
                long row = raw[at];

                if ((int) (row >>> shift & 0xFL) == fromId) {
                    raw[at] = row & clear | toBits;
                    changed++;
                }
            }
            // If the first write lowered the non-empty count by 1 and 5 blocks changed in all, it
            // drops by 4 more here.
            if (changed > 1) {
                counts.pregen$setNonEmptyBlockCount(
                        (short) (counts.pregen$getNonEmptyBlockCount() + blocksEach * (changed - 1)));
                counts.pregen$setTickingBlockCount(
                        (short) (counts.pregen$getTickingBlockCount() + tickingEach * (changed - 1)));
            }

            REPLACED.add(changed);
            return changed;
        }

        // Fallback when the raw layout is gone after the first write: each block is compared and
        // set through setBlockState, which keeps the counts, and LEFT records the fallback.
        for (int y = first + 1; y <= maxLocalY; y++) {
            if (section.getBlockState(x, y, z) == from) {
                section.setBlockState(x, y, z, to, false);
                changed++;
            }
        }

        LEFT.increment();
        return changed;
    }
}
