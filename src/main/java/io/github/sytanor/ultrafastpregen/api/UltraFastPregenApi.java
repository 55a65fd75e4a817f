/*
 * Static holder for the single PregenApi: provide sets it once and throws on a second call, and
 * get throws until provide has run. The volatile field lets get read it without locking.
 */
package io.github.sytanor.ultrafastpregen.api;

public final class UltraFastPregenApi {

    public static final int VERSION = 2;

    private static volatile PregenApi instance;

    private UltraFastPregenApi() {
    }

    public static PregenApi get() {
        PregenApi api = instance;
        if (api == null) {
            throw new IllegalStateException("Ultra Fast Pregen has not initialized yet");
        }
        return api;
    }

    public static synchronized void provide(PregenApi api) {
        if (instance != null) {
            throw new IllegalStateException("Ultra Fast Pregen's API is already provided");
        }
        instance = api;
    }
}
