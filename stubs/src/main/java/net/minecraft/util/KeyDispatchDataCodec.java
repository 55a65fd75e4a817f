// Stand-in for Minecraft's KeyDispatchDataCodec (plain behaviour, not the real game).
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The codec a dispatched type (density function, surface rule...) is saved with. */
public record KeyDispatchDataCodec<A>(Codec<A> codec) {
}
