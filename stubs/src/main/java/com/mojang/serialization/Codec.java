// Stand-in for DataFixerUpper's Codec (plain behaviour, not the real library).
package com.mojang.serialization;

/** Encodes values of A into any DynamicOps format and parses them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
