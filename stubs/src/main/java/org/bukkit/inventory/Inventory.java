// Stand-in for the Bukkit API, not the real thing: numbered slots that keep what is set into them.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    /** Every material stacks to this many here. */
    private static final int MAX_STACK = 64;

    final String title;
    private final ItemStack[] slots;

    public Inventory(int size, String title) {
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    /** The stack itself, not a copy, or null for an empty slot. */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** The first empty slot, or -1. */
    public int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) return slot;
        }
        return -1;
    }

    /** Tops up stacks of the same material first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    if (pass == 1 && slots[slot] == null) {
                        slots[slot] = new ItemStack(items[i].getType());
                        slots[slot].setAmount(Math.min(amount, MAX_STACK));
                        amount -= slots[slot].getAmount();
                        continue;
                    }
                    ItemStack here = slots[slot];
                    if (here == null || here.getType() != items[i].getType()) continue;
                    int moved = Math.min(amount, MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                ItemStack rest = new ItemStack(items[i].getType());
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
