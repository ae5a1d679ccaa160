// Stand-in for the Bukkit API, not the real thing: a command block running a command.
package org.bukkit.command;

import java.io.PrintStream;
import org.bukkit.block.Block;

public class BlockCommandSender implements CommandSender {
    private final Block block;
    private final PrintStream out;

    public BlockCommandSender(Block block, PrintStream out) {
        this.block = block;
        this.out = out;
    }

    public Block getBlock() {
        return block;
    }

    /** A command block's default name. */
    @Override
    public String getName() {
        return "@";
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }
}
