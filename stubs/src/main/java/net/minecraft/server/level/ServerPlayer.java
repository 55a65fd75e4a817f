// Stand-in for Minecraft's ServerPlayer (plain behaviour, not the real game).
package net.minecraft.server.level;

import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;

/** A connected player: its name and id and its permission level. */
public class ServerPlayer {
    private final NameAndId nameAndId;
    private final Permissions.PermissionSet permissions;

    /**
     * This player is only a name, an id and a permission level, while the game's player is a full
     * entity with a connection.
     */
    public ServerPlayer(NameAndId nameAndId, int permissionLevel) {
        this.nameAndId = nameAndId;
        this.permissions = new Permissions.PermissionSet(permissionLevel);
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public Permissions.PermissionSet permissions() {
        return permissions;
    }
}
