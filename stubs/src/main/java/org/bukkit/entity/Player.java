// Stand-in for the Bukkit API, not the real thing: an online player, its spot, its inventory, what it has open and its cursor.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Location location;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openInventory;
    private ItemStack itemOnCursor;

    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        // An offline-mode server derives the id from the name
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes what was open first, as a server does. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openInventory = new InventoryView(this, top);
        return openInventory;
    }

    /** What the player has open, or null. */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory == null) return;
        InventoryView closed = openInventory;
        openInventory = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }

    public ItemStack getItemOnCursor() {
        return itemOnCursor;
    }

    public void setItemOnCursor(ItemStack item) {
        itemOnCursor = item;
    }
}
