package com.example.pregen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;

/** Takes a chunk to save together with its already computed block and sky light layers. */
public interface LitChunkTaker {
    /**
     * block and sky hold one layer per light section, lowest section first.
     */
    CompletableFuture<?> pregen$takeLitChunk(ChunkAccess target, DataLayer[] block, DataLayer[] sky);
}
