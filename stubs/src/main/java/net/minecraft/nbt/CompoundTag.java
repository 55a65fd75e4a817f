// Stand-in for Minecraft's CompoundTag (plain behaviour, not the real game).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Named tags. The *Or getters give the fallback for a missing key or another tag type; the
 *  *OrEmpty getters give the stored container itself, or a new empty one. */
public final class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so write and toString follow it; Minecraft's CompoundTag
     * keeps them in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ValueTag(1, value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(3, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new ValueTag(4, value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(8, value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ValueTag(7, value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n : null;
    }

    public byte getByteOr(String key, byte or) {
        Number n = number(key);
        return n == null ? or : n.byteValue();
    }

    public int getIntOr(String key, int or) {
        Number n = number(key);
        return n == null ? or : n.intValue();
    }

    public long getLongOr(String key, long or) {
        Number n = number(key);
        return n == null ? or : n.longValue();
    }

    public boolean getBooleanOr(String key, boolean or) {
        Number n = number(key);
        return n == null ? or : n.byteValue() != 0;
    }

    public String getStringOr(String key, String or) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof String s ? s : or;
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof byte[] b ? Optional.of(b) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && t.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints as a Java map such as {a=1, b=x}, unlike Minecraft, which prints SNBT with quoted
        // strings and type suffixes such as 1b.
        return tags.toString();
    }
}
