// Stand-in for Minecraft's Tag (plain behaviour, not the real game).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** The NBT type id, 1 to 12. */
    byte getId();

    Tag copy();

    /** Writes the payload only, without id and name. */
    void write(DataOutput out) throws IOException;
}
