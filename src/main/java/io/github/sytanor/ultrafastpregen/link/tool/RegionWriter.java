package io.github.sytanor.ultrafastpregen.link.tool;

import io.github.sytanor.ultrafastpregen.link.region.RegionReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes chunk frames into a .mca region file: the location and timestamp tables, the
 * chunk sectors, and the {@code .mcc} sidecar for a chunk of 256 sectors or more.
 *
 * Writes go into a temporary copy first and the original is only replaced by an
 * atomic rename on commit, so an aborted write leaves it as it was.
 */
public final class RegionWriter implements AutoCloseable {

    private static final int SECTOR = 4096;

    private final Path file;

    private final Path temp;

    private final FileChannel channel;

    private final int regionX;

    private final int regionZ;

    private final int[] offsets = new int[1024];

    private final int[] timestamps = new int[1024];

    private final List<Path[]> externalMoves = new ArrayList<>();

    private final List<Path> externalDeletes = new ArrayList<>();

    private long nextSector;

    private boolean changed;

    private boolean done;

    private RegionWriter(Path file, Path temp, FileChannel channel, int regionX, int regionZ) {
        this.file = file;
        this.temp = temp;
        this.channel = channel;
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    private static int[] region(Path file) throws IOException {
        int[] region = RegionReader.regionOf(file);
        if (region == null) {
            throw new IOException("Not a region file name: " + file);
        }
        return region;
    }

    public static RegionWriter open(Path file) throws IOException {
        int[] region = region(file);
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".ufplink-tmp");
        if (Files.isRegularFile(file)) {
            // Copying the original keeps the unchanged slots valid in the temp file. Without an
            // original, a leftover temp is removed so the region starts empty.
            Files.copy(file, temp, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.deleteIfExists(temp);
        }
        FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        return init(new RegionWriter(file, temp, channel, region[0], region[1]));
    }

    /** Opens the region read-only; writes and removals are ignored. */
    static RegionWriter inspect(Path file) throws IOException {
        int[] region = region(file);
        FileChannel channel = Files.isRegularFile(file)
                ? FileChannel.open(file, StandardOpenOption.READ) : null;
        return init(new RegionWriter(file, null, channel, region[0], region[1]));
    }

    private static RegionWriter init(RegionWriter writer) throws IOException {
        try {
            writer.readHeader();
            return writer;
        } catch (IOException | RuntimeException failure) {
            writer.abort();
            throw failure;
        }
    }

    private void readHeader() throws IOException {
        // With no file, the tables stay zeroed and appends start at sector 2.
        long size = channel == null ? 0 : channel.size();
        if (size >= 2L * SECTOR) {
            ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
            read(header, 0);
            header.flip();
            for (int i = 0; i < 1024; i++) {
                offsets[i] = header.getInt();
            }
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = header.getInt();
            }
        }
        long end = 2;
        for (int packed : offsets) {
            // A packed slot holds the sector offset in its high 24 bits and the sector count in
            // its low 8. For example, 0x00000301 means sector 3, one sector long. Offsets below 2
            // would point into the header, so they are ignored.
            if (packed >>> 8 >= 2) {
                end = Math.max(end, (packed >>> 8) + (packed & 0xFF));
            }
        }
        // New sectors go after both the last sector in use and the end of the file (9000 bytes
        // rounds up to 3 sectors). Writes only ever append, so old data is never overwritten and
        // freed space is never reused.
        nextSector = Math.max(end, (size + SECTOR - 1) / SECTOR);
    }

    private int index(int chunkX, int chunkZ) {
        // Arithmetic shift keeps negative coordinates right: chunk -1 is in region -1 at x index
        // 31.
        if ((chunkX >> 5) != regionX || (chunkZ >> 5) != regionZ) {
            throw new IllegalArgumentException("chunk outside the region");
        }
        return (chunkX & 31) + (chunkZ & 31) * 32;
    }

    boolean has(int chunkX, int chunkZ) {
        int packed = offsets[index(chunkX, chunkZ)];
        return packed >>> 8 >= 2 && (packed & 0xFF) > 0;
    }

    /**
     * The stored chunk frame, or null if the chunk is absent. An overflow chunk is
     * read from its sidecar.
     */
    ByteBuffer frame(int chunkX, int chunkZ) throws IOException {
        if (!has(chunkX, chunkZ)) {
            return null;
        }
        int packed = offsets[index(chunkX, chunkZ)];

        ByteBuffer head = ByteBuffer.allocate(5);
        read(head, (packed >>> 8) * (long) SECTOR);
        head.flip();
        int length = head.getInt();
        int scheme = Byte.toUnsignedInt(head.get());
        // The stored length counts the scheme byte and the payload, not its own 4 bytes, so it
        // must fit within sectors × 4096 − 4.
        if (length <= 0 || length > (packed & 0xFF) * SECTOR - 4) {
            throw new IOException("bad stored length " + length);
        }

        if ((scheme & RegionReader.EXTERNAL_FLAG) != 0) {
            byte[] data = Files.readAllBytes(externalFile(chunkX, chunkZ));
            ByteBuffer frame = ByteBuffer.allocate(5 + data.length);
            // Rebuilds an ordinary frame from the sidecar so readers such as peekFrame need no
            // special case; the length covers the scheme byte plus the data.
            frame.putInt(1 + data.length).put((byte) (scheme & ~RegionReader.EXTERNAL_FLAG)).put(data).flip();
            return frame;
        }

        ByteBuffer frame = ByteBuffer.allocate(4 + length);
        read(frame, (packed >>> 8) * (long) SECTOR);
        frame.flip();
        return frame;
    }

    private void read(ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("unexpected end of " + file.getFileName());
            }
        }
    }

    private Path externalFile(int chunkX, int chunkZ) {
        return file.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc");
    }

    /** Whether the chunk has a sidecar on disk, or one that an earlier write of this session queued. */
    private boolean hasSidecar(Path external) {
        return Files.exists(external) || externalMoves.stream().anyMatch(move -> move[1].equals(external));
    }

    /** A chunk in the Minecraft chunk frame: length, scheme byte, payload. */
    public void write(int chunkX, int chunkZ, ByteBuffer frame) throws IOException {
        int index = index(chunkX, chunkZ);
        if (temp == null) {
            // The index is checked first, so a chunk outside the region throws even in inspection
            // mode.
            return; // inspection mode
        }
        ByteBuffer data = frame.duplicate();
        // The count includes the 4-byte length prefix, so a 5000-byte frame needs 2 sectors.
        int sectors = (data.remaining() + SECTOR - 1) / SECTOR;
        Path external = externalFile(chunkX, chunkZ);

        // The count field is 8 bits, so 256 or more sectors cannot be recorded in the slot.
        if (sectors >= 256) {
            // An overflow chunk goes into a sidecar file; its slot keeps only the
            // scheme byte with the flag bit set.
            ByteBuffer payload = data.duplicate();
            // Moves past the length and the scheme byte. The sidecar holds only the compressed
            // bytes that follow them.
            payload.position(payload.position() + 4);
            int scheme = Byte.toUnsignedInt(payload.get());

            Path externalTemp = external.resolveSibling(external.getFileName() + ".ufplink-tmp");
            try (FileChannel out = FileChannel.open(externalTemp, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                while (payload.hasRemaining()) {
                    out.write(payload);
                }
                out.force(true);
            }
            // The same chunk written again reuses its temp sidecar, so only one move is queued.
            externalMoves.removeIf(move -> move[1].equals(external));
            externalMoves.add(new Path[]{externalTemp, external});
            // Writing the chunk again cancels any earlier pending deletion of its sidecar.
            externalDeletes.removeIf(external::equals);

            data = ByteBuffer.allocate(5).putInt(1).put((byte) (scheme | RegionReader.EXTERNAL_FLAG)).flip();
            sectors = 1;
        } else if (hasSidecar(external)) {
            // The chunk now fits in the region, so its old sidecar, or the one an earlier write of
            // this session queued, goes stale and is deleted after commit.
            externalDeletes.add(external);
        }

        long position = nextSector * (long) SECTOR;
        // Padding to whole sectors keeps the file length a multiple of 4096.
        ByteBuffer padded = ByteBuffer.allocate(sectors * SECTOR);
        padded.put(data).position(0);
        while (padded.hasRemaining()) {
            channel.write(padded, position + padded.position());
        }

        offsets[index] = (int) (nextSector << 8) | sectors;
        timestamps[index] = (int) (System.currentTimeMillis() / 1000);
        nextSector += sectors;
        changed = true;
    }

    /** Drops a chunk's slot and marks its sidecar, if any, for deletion. */
    void remove(int chunkX, int chunkZ) {
        int index = index(chunkX, chunkZ);
        // Only the slot is cleared. The chunk's sectors stay in the file unreferenced.
        if (temp == null || offsets[index] == 0) {
            return;
        }
        offsets[index] = 0;
        timestamps[index] = 0;
        Path external = externalFile(chunkX, chunkZ);
        // A sidecar an earlier write of this session queued goes stale too.
        if (hasSidecar(external)) {
            externalDeletes.add(external);
        }
        changed = true;
    }

    public void commit() throws IOException {
        if (done) {
            return;
        }
        if (temp == null || !changed) {
            abort();
            return;
        }
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        for (int packed : offsets) {
            header.putInt(packed);
        }
        for (int timestamp : timestamps) {
            header.putInt(timestamp);
        }
        header.flip();
        while (header.hasRemaining()) {
            channel.write(header, header.position());
        }
        channel.force(true);
        channel.close();
        // Set once the header is written, so a failed header write still lets close drop the temp
        // file, and close after a commit does nothing.
        done = true;

        // Sidecars are moved into place before the region is renamed, so the committed region
        // never points at a missing sidecar. Stale sidecars are deleted only after the new region
        // has replaced the old one.
        for (Path[] move : externalMoves) {
            Files.move(move[0], move[1], StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        for (Path stale : externalDeletes) {
            Files.deleteIfExists(stale);
        }
    }

    /** Drops everything written so far and leaves the original unchanged. */
    void abort() throws IOException {
        if (done) {
            return;
        }
        done = true;
        if (channel != null) {
            channel.close();
        }
        if (temp == null) {
            return;
        }
        Files.deleteIfExists(temp);
        for (Path[] move : externalMoves) {
            Files.deleteIfExists(move[0]);
        }
    }

    @Override
    public void close() throws IOException {
        abort();
    }
}
