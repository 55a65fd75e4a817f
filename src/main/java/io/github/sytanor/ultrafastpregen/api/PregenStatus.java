/*
 * Snapshot of one run: its request, state, chunk counts, progress, speed, timing and stage text.
 * State.ended is true for every state but RUNNING.
 */
package io.github.sytanor.ultrafastpregen.api;

public record PregenStatus(
    PregenRequest request,
    State state,
    long totalChunks,
    long doneChunks,
    long keptChunks,
    double progress,
    double chunksPerSecond,
    long elapsedMillis,
    long etaMillis,
    String stage
) {
    public enum State {
        RUNNING,
        COMPLETED,
        STOPPED,
        FAILED;

        public boolean ended() {
            return this != RUNNING;
        }
    }
}
