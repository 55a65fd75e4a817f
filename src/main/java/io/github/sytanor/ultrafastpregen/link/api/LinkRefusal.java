package io.github.sytanor.ultrafastpregen.link.api;

/**
 * A recent connection the host turned away.
 *
 * @param address who connected
 * @param reason why it was turned away
 * @param whenMillis when it happened
 */
public record LinkRefusal(String name, String address, String reason, long whenMillis) {
}
