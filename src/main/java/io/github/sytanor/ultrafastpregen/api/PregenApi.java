/*
 * Declares what other mods can do with the pregenerator: start, resume and stop runs, read status,
 * register listeners, reach world storage through PregenWorlds, and declare mixin or terrain
 * requirements.
 */
package io.github.sytanor.ultrafastpregen.api;

import java.util.Optional;

public interface PregenApi {

    int apiVersion();

    String modVersion();

    StartResult start(PregenRequest request);

    StartResult resume(String dimension);

    boolean stop();

    boolean isRunning();

    Optional<PregenStatus> status();

    void addListener(PregenListener listener);

    void removeListener(PregenListener listener);

    PregenWorlds worlds();

    void declareCompatibleMixin(String config);

    void requireMinecraftTerrain(String enforcerModId, String reason);
}
