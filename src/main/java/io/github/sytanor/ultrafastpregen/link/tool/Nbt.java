/*
 * Reads NBT data into plain Java values: compounds become insertion-ordered LinkedHashMaps, lists
 * become ArrayLists, the three array tags become primitive arrays, and scalars become boxed
 * numbers or Strings. Gzipped files come in through readGzipFile and are read whole. Chunk frames
 * come in through peekFrame, which picks a decompressor from the scheme byte and reads only the
 * asked-for top-level tags. Both paths meet in root, which recurses through payload or skip, with
 * a nesting limit and a cap on each declared length. The accessors pull typed values out of a map
 * that may be null, and same compares two such trees by content.
 */
package io.github.sytanor.ultrafastpregen.link.tool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Just enough NBT reading for the chunk-region link: whole gzipped files, or chunks
 * with only the asked-for top-level tags read, plus a few accessors and a deep compare.
 */
public final class Nbt {

    /**
     * Only static members, so there are no instances.
     */
    private Nbt() {
    }

    /** A top-level tag that was skipped on read; only its type is kept. */
    record Skipped(int type) {
    }

    // ==================================================================
    // reading
    // ==================================================================

    /** Reads a gzipped NBT file completely. */
    static Map<String, Object> readGzipFile(Path file) throws IOException {
        // The file stream is closed on its own too, since the gzip header check can throw before
        // the wrapper exists.
        try (InputStream raw = Files.newInputStream(file);
             var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            // Null keys make root read every tag, with no Skipped markers.
            return root(in, null);
        }
    }

    /**
     * Reads a chunk out of its frame (length, compression byte, payload). Top-level tags
     * not in {@code keys} are skipped. Returns null for compression scheme 4.
     */
    public static Map<String, Object> peekFrame(ByteBuffer frame, Set<String> keys) throws IOException {
        // The duplicate moves its own position, so the caller's buffer position and limit stay
        // untouched.
        ByteBuffer view = frame.duplicate();
        // The stored length is discarded, and the payload is taken as everything left in the
        // buffer.
        view.getInt();
        // The top bit is masked off, so 0x82 and 0x02 both select scheme 2.
        int scheme = Byte.toUnsignedInt(view.get()) & 0x7f;
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);

        InputStream raw = new ByteArrayInputStream(bytes);
        // Scheme 1 is gzip, 2 is zlib deflate and 3 is uncompressed. The GZIPInputStream
        // constructor already reads the gzip header, so a bad header throws here.
        InputStream source = switch (scheme) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            case 4 -> null;
            default -> throw new IOException("unknown chunk compression " + scheme);
        };
        if (source == null) {
            return null;
        }
        // Closing the DataInputStream closes the decompressor and the byte stream under it.
        try (var in = new DataInputStream(new BufferedInputStream(source, 32768))) {
            return root(in, keys);
        }
    }

    /**
     * The root must be a compound (type 10). Its name is read only to move past it.
     */
    private static Map<String, Object> root(DataInputStream in, Set<String> lookedFor) throws IOException {
        int type = in.readByte();
        if (type != 10) {
            throw new IOException("the root tag is not a compound");
        }
        in.readUTF();
        if (lookedFor == null) {
            return (Map<String, Object>) payload(in, type, 0);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        int child;
        // The loop reads child tags until the end tag 0. Each child's name is decoded even when
        // the child is then skipped.
        while ((child = in.readByte()) != 0) {
            String name = in.readUTF();
            boolean wanted = lookedFor.contains(name);
            if (wanted) {
                result.put(name, payload(in, child, 1));
            } else {
                skip(in, child, 1);
                // The key is kept, so the result still lists every top-level tag in file order,
                // and unwanted ones hold only their type.
                result.put(name, new Skipped(child));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object payload(DataInputStream in, int type, int depth) throws IOException {
        // Each list or compound level adds one to depth, so nesting past 512 fails instead of
        // recursing further.
        if (depth > 512) {
            throw new IOException("NBT nested too deep");
        }
        switch (type) {
            case 1:
                // Types 1 to 6 come back as boxed Byte, Short, Integer, Long, Float and Double.
                return in.readByte();
            case 2:
                return in.readShort();
            case 3:
                return in.readInt();
            case 4:
                return in.readLong();
            case 5:
                return in.readFloat();
            case 6:
                return in.readDouble();
            case 7:
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                return bytes;
            case 8:
                // readUTF reads a two-byte length and then modified UTF-8.
                return in.readUTF();
            case 9: {
                // A list of size 0 reads no elements, whatever element type it declares.
                int element = in.readByte();
                int size = length(in);
                // The starting capacity is capped at 4096, so a large declared size does not
                // allocate up front, and the list grows only as elements are actually read.
                List<Object> list = new ArrayList<>(Math.min(size, 4096));
                for (int i = 0; i < size; i++) {
                    list.add(payload(in, element, depth + 1));
                }
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                int child;
                while ((child = in.readByte()) != 0) {
                    map.put(in.readUTF(), payload(in, child, depth + 1));
                }
                return map;
            }
            case 11: {
                int[] array = new int[length(in)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readInt();
                }
                return array;
            }
            case 12: {
                long[] array = new long[length(in)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = in.readLong();
                }
                return array;
            }
            default:
                throw new IOException("unknown NBT tag type " + type);
        }
    }

    /**
     * Moves through the same bytes as payload but builds nothing, so the stream ends up in the
     * same place.
     */
    private static void skip(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT nested too deep");
        }
        switch (type) {
            case 1:
                skipBytes(in, 1);
                break;
            case 2:
                skipBytes(in, 2);
                break;
            case 3:
            case 5:
                skipBytes(in, 4);
                break;
            case 4:
            case 6:
                skipBytes(in, 8);
                break;
            case 7:
                skipBytes(in, length(in));
                break;
            case 8:
                // Same unsigned two-byte length prefix that readUTF uses.
                skipBytes(in, in.readUnsignedShort());
                break;
            case 9: {
                int element = in.readByte();
                int size = length(in);
                // Fixed-width elements let a whole list be skipped at once; for example, 1000
                // longs skip 8000 bytes. Strings, lists, compounds and arrays are skipped one
                // element at a time.
                long fixed = switch (element) {
                    case 1 -> 1;
                    case 2 -> 2;
                    case 3 -> 4;
                    case 4 -> 8;
                    case 5 -> 4;
                    case 6 -> 8;
                    default -> -1;
                };
                if (fixed > 0) {
                    // The product is a long, and even 8 times the largest allowed size,
                    // 67,108,864, does not overflow.
                    skipBytes(in, fixed * size);
                } else {
                    for (int i = 0; i < size; i++) {
                        skip(in, element, depth + 1);
                    }
                }
                break;
            }
            case 10: {
                int child;
                while ((child = in.readByte()) != 0) {
                    // Compound child names are skipped by their length without being decoded.
                    skipBytes(in, in.readUnsignedShort());
                    skip(in, child, depth + 1);
                }
                break;
            }
            case 11:
                // The 4L keeps the multiplication in long arithmetic.
                skipBytes(in, 4L * length(in));
                break;
            case 12:
                skipBytes(in, 8L * length(in));
                break;
            default:
                throw new IOException("unknown NBT tag type " + type);
        }
    }

    /**
     * InputStream.skip may return 0 before the end. A one-byte read then tells a real end (-1,
     * which fails) from a stall, and counts as one byte skipped.
     */
    private static void skipBytes(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("NBT cut short");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static int length(DataInputStream in) throws IOException {
        int length = in.readInt();
        // 64 << 20 is 67,108,864. Negative or larger lengths are rejected before any array is
        // allocated.
        if (length < 0 || length > 64 << 20) {
            throw new IOException("bad NBT length " + length);
        }
        return length;
    }

    // ==================================================================
    // the odd accessor
    // ==================================================================

    static Map<String, Object> compound(Map<String, Object> root, String key) {
        // A null map, a missing key or a value of another type all give null.
        Object value = root == null ? null : root.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static long number(Map<String, Object> root, String key, long fallback) {
        Object value = root == null ? null : root.get(key);
        // Any boxed number is widened through longValue, so a Float or Double is truncated (2.9
        // gives 2). A missing or non-numeric value gives fallback.
        return value instanceof Number number ? number.longValue() : fallback;
    }

    public static String string(Map<String, Object> root, String key) {
        Object value = root == null ? null : root.get(key);
        return value instanceof String s ? s : null;
    }

    /**
     * Arrays are compared by content, because their own equals compares identity. Maps and lists
     * recurse into same for each value.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof byte[] x && b instanceof byte[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof int[] x && b instanceof int[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof long[] x && b instanceof long[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            // Comparing key sets ignores insertion order, so two maps with equal entries in
            // different order still match.
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            for (Object key : x.keySet()) {
                if (!same(x.get(key), y.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Covers boxed scalars, strings, Skipped records (equal when types match) and null.
        // Mismatched kinds such as byte[] against int[] end up here and compare false.
        return Objects.equals(a, b);
    }
}
