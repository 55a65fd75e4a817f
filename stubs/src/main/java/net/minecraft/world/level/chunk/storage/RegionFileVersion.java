// Stand-in for Minecraft's RegionFileVersion (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** A chunk's compression in a region file; only zlib (id 2) is written. */
public final class RegionFileVersion {
    /**
     * Minecraft also defines GZip (1), uncompressed (3) and LZ4 (4).
     */
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2);

    private final int id;

    private RegionFileVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public OutputStream wrap(OutputStream out) {
        return new DeflaterOutputStream(out);
    }

    public InputStream wrap(InputStream in) {
        return new InflaterInputStream(in);
    }
}
