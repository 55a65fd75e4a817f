// Stand-in for Minecraft's ChunkStatus (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

/** The generation steps in order; saved by name ("full", or "minecraft:full"). */
public final class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();
    private static final EnumSet<Heightmap.Types> WORLDGEN =
            EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
    private static final EnumSet<Heightmap.Types> FINAL = EnumSet.of(Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", WORLDGEN);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", WORLDGEN);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", WORLDGEN);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", WORLDGEN);
    /**
     * Carvers already gets the four final heightmaps in this stub, unlike Minecraft, where carvers
     * still keeps the two worldgen heightmaps and the switch to the final set comes at features.
     */
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", FINAL);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", FINAL);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FINAL);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", FINAL);
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", FINAL);
    public static final ChunkStatus FULL = new ChunkStatus("full", FINAL);

    private final String name;
    private final int index;
    private final EnumSet<Heightmap.Types> heightmapsAfter;

    private ChunkStatus(String name, EnumSet<Heightmap.Types> heightmapsAfter) {
        this.name = name;
        this.index = ALL.size();
        this.heightmapsAfter = heightmapsAfter;
        ALL.add(this);
    }

    /** The status with this name, with or without "minecraft:"; EMPTY when there is none. */
    public static ChunkStatus byName(String name) {
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        for (ChunkStatus status : ALL) {
            if (status.name.equals(path)) return status;
        }
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    /** The heightmaps kept up while a chunk is at this status. */
    public EnumSet<Heightmap.Types> heightmapsAfter() {
        return EnumSet.copyOf(heightmapsAfter);
    }

    @Override
    public String toString() {
        return getName();
    }
}
