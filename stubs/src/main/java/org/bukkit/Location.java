// Stand-in for the Bukkit API, not the real thing: a spot in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    /** Only within one world, as on a server. */
    public double distance(Location other) {
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + other.world.getName());
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z;
    }
}
