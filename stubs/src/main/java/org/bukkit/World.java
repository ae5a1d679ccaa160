// Stand-in for the Bukkit API, not the real thing: a world by name; items dropped in it are only told of.
package org.bukkit;

import java.io.PrintStream;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final PrintStream out;

    public World(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public Item dropItem(Location location, ItemStack item) {
        out.println(item.getAmount() + " " + item.getType() + " dropped in " + name + " at " + location);
        return new Item() {};
    }
}
