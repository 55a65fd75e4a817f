// Stand-in for Minecraft's NbtIo (plain behaviour, not the real game).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Big-endian NBT with a named root compound; the compressed forms are gzip. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter is ignored, so no size quota ever applies; Minecraft's NbtIo charges each
        // read to it and fails once the quota is passed.
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    /**
     * Minecraft's writeCompressed closes the stream it is given when done, which this stub never
     * does.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        // Ends the gzip stream; the caller closes its own stream.
        data.flush();
        gzip.finish();
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(10, in, 0);
    }

    static Tag readPayload(int id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (id) {
            case 1: return new ValueTag(1, in.readByte());
            case 2: return new ValueTag(2, in.readShort());
            case 3: return new ValueTag(3, in.readInt());
            case 4: return new ValueTag(4, in.readLong());
            case 5: return new ValueTag(5, in.readFloat());
            case 6: return new ValueTag(6, in.readDouble());
            case 7: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ValueTag(7, bytes);
            }
            case 8: return new ValueTag(8, in.readUTF());
            case 9: {
                int element = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(element, in, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                int child;
                while ((child = in.readByte()) != 0) {
                    String name = in.readUTF();
                    tag.put(name, readPayload(child, in, depth + 1));
                }
                return tag;
            }
            case 11: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return new ValueTag(11, ints);
            }
            case 12: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new LongArrayTag(longs);
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
