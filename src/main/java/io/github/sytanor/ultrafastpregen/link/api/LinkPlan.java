package io.github.sytanor.ultrafastpregen.link.api;

import java.util.List;

/**
 * The work the host splits out, before a single chunk is touched.
 *
 * @param dimension where the pregen runs
 * @param centerX the center block x
 * @param centerZ the center block z
 * @param sizeK the size of the pregen area
 * @param tileChunks each tile's side, in chunks
 * @param tiles the tiles the area splits into
 */
public record LinkPlan(String dimension, int centerX, int centerZ,
    int sizeK, int tileChunks, List<LinkTile> tiles) {
}
