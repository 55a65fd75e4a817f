package io.github.sytanor.ultrafastpregen.link.api;

/**
 * One connected machine, as the host sees it.
 *
 * @param address where it connects from
 * @param version its Ultra Fast Pregen Link version
 * @param maxHeapBytes how much memory it is allowed
 * @param system its hardware description
 * @param state what it is doing
 * @param tileX the tile it is on (meaningful when {@code busy})
 * @param chunksReceived total chunks it has delivered so far
 * @param bytesReceived total region bytes it has delivered
 * @param chunksPerSecond its recent delivery rate
 * @param connectedMillis how long this connection has been held
 */
public record LinkMachine(String name, String address, String version,
    int threads, long maxHeapBytes, String system, String state,
    int tileX, int tileZ, boolean busy,
    long tilesDone, long chunksReceived, long bytesReceived,
    double chunksPerSecond, long connectedMillis) {
}
