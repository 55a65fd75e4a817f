// Stand-in for Minecraft's RegionFileStorage (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileStorageAccessor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** The region files of one folder (region/ or entities/), opened as needed. */
public class RegionFileStorage implements RegionFileStorageAccessor, AutoCloseable {
    private final Path folder;
    /**
     * Files stay open until close, however many there are; Minecraft keeps at most 256 open and
     * closes the least recently used.
     */
    private final Map<Long, RegionFile> regionCache = new HashMap<>();

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    /** The chunk's region file, created when missing. */
    synchronized RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.pack(pos.x() >> 5, pos.z() >> 5);
        RegionFile file = regionCache.get(key);
        if (file == null) {
            Files.createDirectories(folder);
            file = new RegionFile(folder.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca"));
            regionCache.put(key, file);
        }
        return file;
    }

    /** The stored chunk, or null; a missing region file is not created. */
    public CompoundTag read(ChunkPos pos) throws IOException {
        if (!Files.exists(folder.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca"))) return null;
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    /** Stores the chunk zlib-compressed. */
    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // This is always zlib, while Minecraft uses the region compression set in
        // server.properties, which is zlib by default.
        frame.write(new byte[]{0, 0, 0, 0, (byte) RegionFileVersion.VERSION_DEFLATE.getId()});
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.VERSION_DEFLATE.wrap(frame))) {
            NbtIo.write(tag, out);
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame.toByteArray());
        buffer.putInt(0, buffer.remaining() - 4);
        getRegionFile(pos).write(pos, buffer);
    }

    @Override
    public synchronized void close() throws IOException {
        for (RegionFile file : regionCache.values()) file.close();
        regionCache.clear();
    }

    @Override
    public RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException {
        return getRegionFile(pos);
    }

    @Override
    public Path pregen$getFolder() {
        return folder;
    }
}
