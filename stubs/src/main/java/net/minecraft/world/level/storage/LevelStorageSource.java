// Stand-in for Minecraft's LevelStorageSource (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public final class LevelStorageSource {
    private LevelStorageSource() {
    }

    /** One open world folder. */
    public static final class LevelStorageAccess {
        private final Path levelPath;

        public LevelStorageAccess(Path levelPath) {
            this.levelPath = levelPath;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelPath.resolve(resource.id());
        }
    }
}
