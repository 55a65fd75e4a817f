// Stand-in for Minecraft's NbtOps (plain behaviour, not the real game).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        // Gives a new empty compound here, where Minecraft's NbtOps gives the end tag.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag type from the boxed class here; Minecraft's createNumeric always makes a
        // double tag and leaves typed tags to createInt and the like.
        if (value instanceof Byte) return new ValueTag(1, value);
        if (value instanceof Short) return new ValueTag(2, value);
        if (value instanceof Integer) return new ValueTag(3, value);
        if (value instanceof Long) return new ValueTag(4, value);
        if (value instanceof Float) return new ValueTag(5, value);
        return new ValueTag(6, value.doubleValue());
    }

    @Override
    public Tag createString(String value) {
        return new ValueTag(8, value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof ValueTag v && v.value instanceof Number n ? DataResult.success(n)
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof ValueTag v && v.value instanceof String s ? DataResult.success(s)
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag longs ? DataResult.success(LongStream.of(longs.getAsLongArray()))
                : DataResult.error(() -> "Not a long array: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : tag.keySet()) map.put(key, tag.get(key));
        return DataResult.success(map);
    }
}
