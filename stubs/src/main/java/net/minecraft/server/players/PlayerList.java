// Stand-in for Minecraft's PlayerList (plain behaviour, not the real game).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** The players online: whoever the host adds. */
public class PlayerList {
    /**
     * Copy-on-write here; the game keeps a plain ArrayList, whose iterator fails if the list
     * changes during a loop.
     */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
