package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Height answers for ore placement in one FEATURES region of a grid: each blob asks for the columns of
 * its square until one reaches it, and nearby blobs ask for the same columns, so the region is asked
 * once per column.
 */
public final class OreHeights {
    /** Set fastpregen.oreHeights=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.oreHeights", "true"));
    public static final LongAdder ANSWERED = new LongAdder();

    final WorldGenRegion region;
    /** Per heightmap type, the heights by packed block column. A region places its features on one thread. */
    private final Map<Heightmap.Types, Long2IntMap> heights = new EnumMap<>(Heightmap.Types.class);

    public OreHeights(WorldGenRegion region) {
        this.region = region;
    }

    /** The region's height of the column, as the region gives it. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        ANSWERED.increment();
        return heights.computeIfAbsent(type, any -> new Long2IntOpenHashMap())
                .computeIfAbsent(ChunkPos.pack(x, z), column -> region.getHeight(type, x, z));
    }

    /** Added to a WorldGenRegion by WorldGenRegionMixin. */
    public interface Region {
        /** Null unless the region is a grid's FEATURES region. */
        OreHeights pregen$oreHeights();
    }
}
