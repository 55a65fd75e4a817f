package io.github.sytanor.ultrafastpregen.link.api;

/**
 * One tile of the host's plan, starting at chunk {@code (minChunkX, minChunkZ)}.
 *
 * @param planned the machine the tile is planned for
 * @param worker the machine working on it
 */
public record LinkTile(int tileX, int tileZ, int minChunkX, int minChunkZ,
    String planned, State state, String worker) {

  /**
   * A tile moves from PENDING to ASSIGNED while a worker has it, then to DONE.
   */
  public enum State { PENDING, ASSIGNED, DONE }

  /** The same tile, planned for another machine. */
  public LinkTile withPlanned(String machine) {
    // The state and worker are kept; only the planned machine differs.
    return new LinkTile(tileX, tileZ, minChunkX, minChunkZ,
        machine, state, worker);
  }
}
