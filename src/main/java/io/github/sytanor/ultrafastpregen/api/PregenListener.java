/*
 * Callbacks for server lifecycle and run events; each method has an empty default body, so a
 * listener overrides only the events it cares about.
 */
package io.github.sytanor.ultrafastpregen.api;

public interface PregenListener {

    default void onServerStarted() {
    }

    default void onServerStopping() {
    }

    default void onStart(PregenStatus status) {
    }

    default void onProgress(PregenStatus status) {
    }

    default void onChunksSaved(String dimension, long[] chunks) {
    }

    default void onFinish(PregenStatus status) {
    }
}
