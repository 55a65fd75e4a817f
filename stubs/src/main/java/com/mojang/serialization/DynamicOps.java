// Stand-in for DataFixerUpper's DynamicOps (plain behaviour, not the real library).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Builds and takes apart values of one data format (JSON, NBT...). */
public interface DynamicOps<T> {
    T empty();

    /** Keeps the number's own type (Integer, Long, Byte...). */
    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    T createString(String value);

    T createList(Stream<T> values);

    T createLongList(LongStream values);

    /**
     * Keys are plain strings here; DataFixerUpper's createMap takes keys of type T.
     */
    T createMap(Map<String, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<LongStream> getLongStream(T input);

    DataResult<Map<String, T>> getMap(T input);
}
