// Stand-in for Forge's IModInfo (plain behaviour, not the real loader).
package net.minecraftforge.forgespi.language;

import java.util.Map;

/** One loaded mod as its mods.toml describes it. */
public interface IModInfo {
    String getModId();

    String getVersion();

    Map<String, Object> getModProperties();
}
