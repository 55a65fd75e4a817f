/*
 * Outcome of start or resume: refused carries only a message and an empty status, started carries
 * a message and the run's status.
 */
package io.github.sytanor.ultrafastpregen.api;

import java.util.Optional;

public record StartResult(boolean started, String message, Optional<PregenStatus> status) {

    public static StartResult refused(String message) {
        return new StartResult(false, message, Optional.empty());
    }

    public static StartResult started(String message, PregenStatus status) {
        return new StartResult(true, message, Optional.of(status));
    }
}
