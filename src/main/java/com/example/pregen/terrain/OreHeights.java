package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.level.WorldGenRegion;

/** Height answers for ore placement in one FEATURES region of a grid. */
public final class OreHeights {
    /** Set fastpregen.oreHeights=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.oreHeights", "true"));
    public static final LongAdder ANSWERED = new LongAdder();

    final WorldGenRegion region;

    public OreHeights(WorldGenRegion region) {
        this.region = region;
    }

    /** Added to a WorldGenRegion by WorldGenRegionMixin. */
    public interface Region {
        /** Null unless the region is a grid's FEATURES region. */
        OreHeights pregen$oreHeights();
    }
}
