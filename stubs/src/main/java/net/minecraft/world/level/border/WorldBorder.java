// Stand-in for Minecraft's WorldBorder (plain behaviour, not the real game).
package net.minecraft.world.level.border;

/** A level's border: its centre and its size (side length) in blocks. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 6.0E7;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    /**
     * Neither setter tells any listener here; the game's setCenter and setSize notify the border's
     * listeners of the change.
     */
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
