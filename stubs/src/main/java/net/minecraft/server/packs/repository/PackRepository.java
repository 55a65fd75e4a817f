// Stand-in for Minecraft's PackRepository (plain behaviour, not the real game).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The data packs, in the order they are selected. */
public class PackRepository {
    /**
     * Only vanilla is ever selected here; the game lists the packs actually chosen.
     */
    private final List<String> selected = new ArrayList<>(List.of("vanilla"));

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
