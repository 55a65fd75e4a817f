// Stand-in for Minecraft's DimensionType (plain behaviour, not the real game).
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A kind of dimension: whether it has sky light, and its build range. */
public record DimensionType(boolean hasSkyLight, int minY, int height) {

    /**
     * Where a dimension keeps its files: the overworld in the world folder, the nether in DIM-1,
     * the end in DIM1, any other in dimensions/namespace/path.
     */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        return switch (dimension.identifier().toString()) {
            case "minecraft:overworld" -> worldFolder;
            case "minecraft:the_nether" -> worldFolder.resolve("DIM-1");
            case "minecraft:the_end" -> worldFolder.resolve("DIM1");
            default -> worldFolder.resolve("dimensions").resolve(dimension.identifier().namespace())
                    .resolve(dimension.identifier().path());
        };
    }
}
