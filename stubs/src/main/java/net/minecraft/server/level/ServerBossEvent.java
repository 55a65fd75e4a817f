// Stand-in for Minecraft's ServerBossEvent (plain behaviour, not the real game).
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar the server shows to the players added to it. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new CopyOnWriteArraySet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /**
     * The player is only recorded here; the game's boss event also sends the bar to a player it
     * adds.
     */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removeAllPlayers() {
        players.clear();
    }
}
