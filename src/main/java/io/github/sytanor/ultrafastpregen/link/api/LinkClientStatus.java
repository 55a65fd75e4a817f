package io.github.sytanor.ultrafastpregen.link.api;

/**
 * This server's own worker link to a host, as shown in its status.
 *
 * @param host the host address it connects to
 * @param port the host port it connects to
 */
public record LinkClientStatus(String name, String host, int port,
    String state, long tilesDone, long chunksSent) {
}
