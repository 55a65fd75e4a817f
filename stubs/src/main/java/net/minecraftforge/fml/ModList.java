// Stand-in for Forge's ModList (plain behaviour, not the real loader).
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.forgespi.language.IModInfo;

/** The loaded mods: whatever the host adds. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<IModInfo> mods = new CopyOnWriteArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods);
    }

    /**
     * Forge scans mod files; this stub fills only through add.
     */
    public void add(IModInfo mod) {
        mods.add(mod);
    }
}
