// Stand-in for Minecraft's RegionFile (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.RegionFileInvoker;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.world.level.ChunkPos;

/**
 * One r.X.Z.mca file: 1024 sector offsets ((sector << 8) | count), 1024 timestamps, then per chunk
 * a 4-byte length, a compression byte and the compressed NBT, in 4 KiB sectors.
 */
public class RegionFile implements RegionFileInvoker, AutoCloseable {
    private static final int SECTOR = 4096;

    private final FileChannel channel;
    private final int[] offsets = new int[1024];
    private final BitSet used = new BitSet();

    public RegionFile(Path file) throws IOException {
        channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        used.set(0, 2);
        ByteBuffer header = ByteBuffer.allocate(2 * SECTOR);
        if (channel.size() < 2 * SECTOR) {
            channel.write(header, 0);
            return;
        }
        channel.read(header, 0);
        header.flip();
        for (int i = 0; i < 1024; i++) {
            offsets[i] = header.getInt();
            if (offsets[i] != 0) used.set(offsets[i] >>> 8, (offsets[i] >>> 8) + (offsets[i] & 0xFF));
        }
    }

    private static int index(ChunkPos pos) {
        return (pos.x() & 31) + (pos.z() & 31) * 32;
    }

    /** The chunk's NBT stream, or null when the chunk is not stored. */
    public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int offset = offsets[index(pos)];
        if (offset == 0) return null;
        ByteBuffer record = ByteBuffer.allocate((offset & 0xFF) * SECTOR);
        channel.read(record, (long) (offset >>> 8) * SECTOR);
        record.flip();
        int length = record.getInt();
        int compression = record.get();
        // A bad length throws here, and so does an unknown compression below; Minecraft's
        // RegionFile logs either one and returns null, as if the chunk were absent.
        if (length <= 0 || length - 1 > record.remaining()) throw new IOException("Bad chunk length " + length + " at " + pos);
        InputStream raw = new ByteArrayInputStream(record.array(), 5, length - 1);
        // Minecraft also reads LZ4 (4) and chunks kept in a separate file (128 added to this
        // byte).
        return new DataInputStream(switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unknown chunk compression " + compression + " at " + pos);
        });
    }

    /** Writes a framed record (length, compression byte, payload) in place of the chunk's old one. */
    protected synchronized void write(ChunkPos pos, ByteBuffer frame) throws IOException {
        int index = index(pos);
        int sectors = (frame.remaining() + SECTOR - 1) / SECTOR;
        // Minecraft stores a chunk this large in a separate .mcc file instead of throwing.
        if (sectors > 255) throw new IOException("Chunk " + pos + " is too large for a region file");
        int old = offsets[index];
        if (old != 0) used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
        int start = 2;
        while (used.nextSetBit(start) >= 0 && used.nextSetBit(start) < start + sectors) start = used.nextClearBit(used.nextSetBit(start));
        used.set(start, start + sectors);
        ByteBuffer padded = ByteBuffer.allocate(sectors * SECTOR).put(frame);
        padded.flip();
        padded.limit(sectors * SECTOR);
        channel.write(padded, (long) start * SECTOR);
        offsets[index] = start << 8 | sectors;
        ByteBuffer entry = ByteBuffer.allocate(4);
        entry.putInt(0, offsets[index]);
        channel.write(entry, index * 4L);
        entry.putInt(0, (int) (System.currentTimeMillis() / 1000L));
        entry.rewind();
        channel.write(entry, SECTOR + index * 4L);
    }

    @Override
    public void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException {
        write(pos, frame);
    }

    @Override
    public synchronized void close() throws IOException {
        channel.force(true);
        channel.close();
    }
}
