// Stand-in for the Bukkit API.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only three of the many methods of Bukkit's Server.
 */
public interface Server {
    Messenger getMessenger();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
