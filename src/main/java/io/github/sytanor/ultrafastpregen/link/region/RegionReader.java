package io.github.sytanor.ultrafastpregen.link.region;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one region file: the chunk offset table, then each chunk's record as
 * the file holds it.
 */
public final class RegionReader implements AutoCloseable {

  /** The region file's sector size: offsets and lengths are multiples of it. */
  public static final int SECTOR = 4096;

  /** The compression byte's high bit: the chunk's data sits in a separate .mcc file. */
  public static final int EXTERNAL_FLAG = 0x80;

  /**
   * Coordinates may be negative, as in r.-1.0.mca.
   */
  private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

  private final Path file;

  private final FileChannel channel;

  private final int regionX;

  private final int regionZ;

  /**
   * There is one packed entry per chunk slot, 32 by 32. The table stays all zero, meaning every
   * chunk absent, unless the header is read.
   */
  private final int[] offsets = new int[1024];

  private RegionReader(Path file, FileChannel channel, int regionX, int regionZ) {
    this.file = file;
    this.channel = channel;
    this.regionX = regionX;
    this.regionZ = regionZ;
  }

  /** The region coordinates from an {@code r.<x>.<z>.mca} file name, or null. */
  public static int[] regionOf(Path file) {
    Matcher matcher = NAME.matcher(file.getFileName().toString());
    return matcher.matches()
        ? new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))}
        : null;
  }

  /**
   * Opens a region file by name.
   *
   * @throws IOException the name is not a region file name, or the file
   *         cannot be read
   */
  public static RegionReader open(Path file) throws IOException {
    int[] region = regionOf(file);
    if (region == null) {
      throw new IOException("Not a region file name: " + file);
    }
    FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
    RegionReader reader = new RegionReader(file, channel, region[0], region[1]);
    // If the header cannot be read, the channel is closed before rethrowing, so a failed open
    // holds no file.
    try {
      reader.readHeader();
      return reader;
    } catch (IOException | RuntimeException failure) {
      channel.close();
      throw failure;
    }
  }

  /** Reads the offset table: {@code (sector << 8) | sectors} per chunk slot.
   * A file shorter than the table reads as empty. */
  private void readHeader() throws IOException {
    // A file shorter than one sector leaves every offset zero, so has() is false everywhere.
    if (channel.size() < SECTOR) {
      return;
    }
    ByteBuffer header = ByteBuffer.allocate(SECTOR);
    readFully(header, 0);
    header.flip();
    for (int i = 0; i < 1024; i++) {
      offsets[i] = header.getInt();
    }
  }

  public int regionX() {
    return regionX;
  }

  public int regionZ() {
    return regionZ;
  }

  private static int index(int chunkX, int chunkZ) {
    // The low five bits keep negative coordinates in range: chunk (-1, 33) gives 31 + 1 * 32 = 63.
    return (chunkX & 31) + (chunkZ & 31) * 32;
  }

  private boolean inRegion(int chunkX, int chunkZ) {
    // >> 5 floors, so chunk -1 belongs to region -1, not region 0.
    return (chunkX >> 5) == regionX && (chunkZ >> 5) == regionZ;
  }

  /** Whether the offset table names this chunk; not whether its data is intact. */
  public boolean has(int chunkX, int chunkZ) {
    if (!inRegion(chunkX, chunkZ)) {
      return false;
    }
    int packed = offsets[index(chunkX, chunkZ)];
    // Sectors 0 and 1 hold the region's header tables, so data must start at sector 2 or later and
    // span at least one sector.
    return packed >>> 8 >= 2 && (packed & 0xFF) > 0;
  }

  /** Every chunk the offset table names, in region order. */
  public List<int[]> chunks() {
    List<int[]> chunks = new ArrayList<>();
    for (int i = 0; i < 1024; i++) {
      int chunkX = regionX * 32 + (i & 31);
      // Row and column are taken the same way index() builds them, so i and the chunk name the
      // same slot.
      int chunkZ = regionZ * 32 + (i >> 5);
      if (has(chunkX, chunkZ)) {
        chunks.add(new int[]{chunkX, chunkZ});
      }
    }
    return chunks;
  }

  /**
   * The chunk's record as stored: a big-endian length, one compression byte,
   * then the compressed body. An external chunk's body is read from its .mcc
   * file and given the same prefix, with the external flag cleared.
   *
   * @return null when the offset table says the chunk is absent
   * @throws IOException the chunk's record is damaged or cannot be read
   */
  public ByteBuffer frame(int chunkX, int chunkZ) throws IOException {
    if (!has(chunkX, chunkZ)) {
      return null;
    }
    int packed = offsets[index(chunkX, chunkZ)];
    // The offset is computed as a long because a 24-bit sector number times 4096 passes the int
    // range.
    long start = (long) (packed >>> 8) * SECTOR;
    int sectors = packed & 0xFF;

    ByteBuffer head = ByteBuffer.allocate(5);
    readFully(head, start);
    head.flip();
    int length = head.getInt();
    int compression = Byte.toUnsignedInt(head.get());
    // The length counts the compression byte and the body but not its own 4 bytes. With 2 sectors,
    // it can be at most 8188.
    if (length <= 0 || length > sectors * SECTOR - 4) {
      throw new IOException("Chunk [" + chunkX + ", " + chunkZ + "] in " + file.getFileName()
          + " has a bad length " + length);
    }
    if ((compression & EXTERNAL_FLAG) != 0) {
      Path external = file.resolveSibling(
          "c." + chunkX + "." + chunkZ + ".mcc");
      // The external body comes from the .mcc file beside the region file; the in-file length is
      // not used for it.
      byte[] data = Files.readAllBytes(external);
      ByteBuffer frame = ByteBuffer.allocate(5 + data.length);
      // The rebuilt length is 1 + body, matching the in-file layout, and the flag is cleared so
      // callers see an ordinary frame.
      frame.putInt(1 + data.length).put((byte) (compression & ~EXTERNAL_FLAG)).put(data).flip();
      return frame;
    }
    // The buffer holds the 4 length bytes plus length more, re-read from the record's start so the
    // frame keeps its prefix.
    ByteBuffer frame = ByteBuffer.allocate(4 + length);
    readFully(frame, start);
    frame.flip();
    return frame;
  }

  private void readFully(ByteBuffer buffer, long position) throws IOException {
    while (buffer.hasRemaining()) {
      // Positional reads leave the channel's position alone. The loop is needed because one read
      // may fill only part of the buffer.
      int read = channel.read(buffer, position + buffer.position());
      if (read < 0) {
        throw new IOException("Unexpected end of " + file.getFileName());
      }
    }
  }

  /** The compression byte of a {@link #frame} result, read in place. */
  public static int compression(ByteBuffer frame) {
    // This is an absolute get just past the 4-byte length, so the frame's position does not move.
    return Byte.toUnsignedInt(frame.get(frame.position() + 4));
  }

  @Override
  public void close() throws IOException {
    channel.close();
  }
}
