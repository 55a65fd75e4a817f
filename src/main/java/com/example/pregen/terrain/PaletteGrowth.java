package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/** Switch and counter of the single-value palette growth shortcut (PalettedDataMixin). */
public final class PaletteGrowth {
    /** Set fastpregen.paletteGrowth=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.paletteGrowth", "true"));

    /** Growths that only cleared the new storage. */
    public static final LongAdder CLEARED = new LongAdder();

    private PaletteGrowth() { }
}
