// Stand-in for Forge's FMLPaths (plain behaviour, not the real loader).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Folders of the game: the game folder the host sets, and config/ inside it. */
public enum FMLPaths {
    /**
     * Forge's FMLPaths also lists GAMEDIR, MODSDIR and more.
     */
    CONFIGDIR("config");

    private static Path gameDirectory = Path.of("");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDirectory(Path directory) {
        gameDirectory = directory;
    }

    public Path get() {
        return gameDirectory.resolve(relative).toAbsolutePath().normalize();
    }
}
