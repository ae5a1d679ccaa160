// Stand-in for the Bukkit API, not the real thing: what a running server offers its plug-ins.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player of that name, in any case, or null. */
    Player getPlayerExact(String name);

    BukkitScheduler getScheduler();
}
