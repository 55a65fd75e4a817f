package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Telling which worlds are pregen separate worlds, and finding and deleting their folders.
 */
final class SeparateWorld {
    private SeparateWorld() {
    }

    static String idFor(String dimension) {
        int colon = dimension.indexOf(':');
        // Requires a namespaced id: without a colon, substring throws. For example, "a:b/c"
        // becomes "ufplink:pregen_a_b_c".
        return "ufplink:pregen_" + dimension.substring(0, colon) + "_"
                + dimension.substring(colon + 1).replace('/', '_');
    }

    /** Whether a dimension belongs to a pregen separate world. */
    static boolean isOne(String dimension) {
        // Matches the ids made by idFor, in the ufplink namespace, and dimensions containing
        // ":ufplink_pregen_".
        return dimension.startsWith("ufplink:") || dimension.contains(":ufplink_pregen_");
    }

    /** A dimension's folder under the given save, wherever the dimension folder lives. */
    static Path folderIn(Path world, String dimension) {
        PregenWorlds worlds = UfpLink.worlds();
        // Mirrors where the main world keeps this dimension; when that folder is absent, it falls
        // back to dimensions/<namespace>/<path>.
        Path same = world.resolve(worlds.worldFolder().relativize(worlds.dimensionFolder(dimension))).normalize();
        if (Files.isDirectory(same)) {
            return same;
        }
        int colon = dimension.indexOf(':');
        return world.resolve("dimensions").resolve(dimension.substring(0, colon))
                .resolve(dimension.substring(colon + 1));
    }

    /** The separate world's whole folder, from any of its dimension folders. */
    private static Path whole(Path folder) throws IOException {
        Path start = folder.toAbsolutePath().normalize();
        Path worlds = UfpLink.worlds().worldFolder().getParent();
        // Walks upward only while strictly below the folder that holds the world. Without a
        // "pregen_" folder in that range it throws, so delete removes nothing outside it.
        for (Path path = start; path != null && path.startsWith(worlds) && !path.equals(worlds);
             path = path.getParent()) {
            if (path.getFileName().toString().contains("pregen_")) {
                return path;
            }
        }
        throw new IOException("not deleting " + start + ": it is not a separate world's folder");
    }

    /** Deletes a separate world's folder. */
    static void delete(Path folder) throws IOException {
        Path target = whole(folder);
        if (!Files.exists(target)) {
            return;
        }
        try (Stream<Path> files = Files.walk(target)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            List<Path> all = files.sorted(Comparator.reverseOrder()).toList();
            for (Path file : all) {
                Files.deleteIfExists(file);
            }
        }
    }
}
