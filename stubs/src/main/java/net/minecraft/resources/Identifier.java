// Stand-in for Minecraft's Identifier (plain behaviour, not the real game).
package net.minecraft.resources;

/** A namespaced id such as minecraft:overworld. */
public record Identifier(String namespace, String path) {
    public Identifier {
        // A bad id throws IllegalArgumentException here, where Minecraft throws its own exception
        // type.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
    }

    /** An id without a namespace gets "minecraft". */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
