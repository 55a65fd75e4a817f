// Stand-in for Minecraft's numeric, string and byte/int array tags (plain behaviour, not the real game).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/** Tag ids 1-8 and 11: one boxed value or array. */
final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return value instanceof byte[] b ? new ValueTag(id, b.clone())
                : value instanceof int[] i ? new ValueTag(id, i.clone()) : this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> {
                byte[] bytes = (byte[]) value;
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case 8 -> out.writeUTF((String) value);
            case 11 -> {
                int[] ints = (int[]) value;
                out.writeInt(ints.length);
                for (int v : ints) out.writeInt(v);
            }
            default -> throw new IOException("bad tag id " + id);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value instanceof byte[] b ? java.util.Arrays.hashCode(b)
                : value instanceof int[] i ? java.util.Arrays.hashCode(i) : value);
    }

    @Override
    public String toString() {
        // Prints only the bare value, so a byte 1 and an int 1 look alike, unlike Minecraft's
        // SNBT, which shows 1b and 1.
        return String.valueOf(value);
    }
}
