// Stand-in for Minecraft's NameAndId (plain behaviour, not the real game).
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
