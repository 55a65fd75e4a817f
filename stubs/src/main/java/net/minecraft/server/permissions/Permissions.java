// Stand-in for Minecraft's Permissions (plain behaviour, not the real game).
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {
    }

    /** A permission granted from a permission level up. */
    public record Permission(int level) {
    }

    /** What a player may do: a permission level. */
    public record PermissionSet(int level) {
        public boolean hasPermission(Permission permission) {
            return level >= permission.level();
        }
    }
}
