/*
 * Names the generation stages in the order a batch runs them, each with the short title the driver
 * adds to the stage text it shows.
 */
package com.example.pregen;

/** The stages a batch goes through, in order; the config calls the first four "Stage 1-4". */
enum ChunkLayer {
    STRUCTURES("structures"),
    TERRAIN_PIPELINE("terrain"),
    CARVERS("carvers"),
    FEATURES("features"),
    LIGHTING("light");

    /** The name shown in the run's stage. */
    final String title;

    ChunkLayer(String title) {
        this.title = title;
    }
}
