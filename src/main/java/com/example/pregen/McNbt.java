/*
 * Typed reads from a CompoundTag or ListTag that return a fallback instead of failing when a key
 * is missing or holds another type. Each method passes straight through to the matching
 * "Or"/"OrEmpty" getter, so callers never see an Optional.
 */
package com.example.pregen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Typed NBT reads with a fallback for a missing or mistyped key.
 */
public final class McNbt {
    private McNbt() {
    }

    public static String string(CompoundTag tag, String key, String or) {
        return tag.getStringOr(key, or);
    }

    public static int intOr(CompoundTag tag, String key, int or) {
        return tag.getIntOr(key, or);
    }

    public static long longOr(CompoundTag tag, String key, long or) {
        return tag.getLongOr(key, or);
    }

    public static byte byteOr(CompoundTag tag, String key, byte or) {
        return tag.getByteOr(key, or);
    }

    public static boolean boolOr(CompoundTag tag, String key, boolean or) {
        return tag.getBooleanOr(key, or);
    }

    /**
     * A missing or non-compound entry gives a new empty compound, so chained reads go on and end
     * at their own fallbacks.
     */
    public static CompoundTag compound(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    public static CompoundTag compound(ListTag list, int index) {
        return list.getCompoundOrEmpty(index);
    }

    /**
     * Returns the list stored under the key as is, with no check on its element type; a missing
     * key gives an empty list.
     */
    public static ListTag compounds(CompoundTag tag, String key) {
        return tag.getListOrEmpty(key);
    }

    // A missing byte array reads as null, a missing long array as empty.
    public static byte[] bytes(CompoundTag tag, String key) {
        return tag.getByteArray(key).orElse(null);
    }

    public static long[] longs(CompoundTag tag, String key) {
        return tag.getLongArray(key).orElse(new long[0]);
    }
}
