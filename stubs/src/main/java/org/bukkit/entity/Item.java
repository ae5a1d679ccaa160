// Stand-in for the Bukkit API, not the real thing: an item lying in a world.
package org.bukkit.entity;

public interface Item {
}
