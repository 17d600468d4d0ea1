package me.calrenia.ss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public class ServerSwitcher extends JavaPlugin implements PluginMessageListener, Listener {
    private static String thisServer; // Name of the current server
    private static String otherServers; // String containing the names of the possible servers to connect to

    public void onEnable() {
        // Both directions must be registered before any plugin message can be sent or received on
        // this channel.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    /**
     * This is used to create the initial list of available servers.
     * TODO: Investigate if server list syncs if servers are restarted.
     */
    public void onPlayerJoin(final PlayerJoinEvent event) {
        // The fields are static and shared by all players, so every join schedules another request
        // until both replies have arrived.
        if (thisServer == null || otherServers == null) {
            // Waits 20 ticks after the join, then uses the joining player to carry the request.
            Bukkit.getServer().getScheduler().runTaskLater(this, new Runnable() {
                @Override
                public void run() {
                    loadServerList(event.getPlayer());
                }
            }, 20L);
        }
    }

    @EventHandler
    /**
     * This is used to translate /server commands into /ss.
     */
    public void playerCommand(PlayerCommandPreprocessEvent event) {
        // The trailing space keeps commands such as /serverlist from being rewritten; the match is
        // case-sensitive.
        if (event.getMessage().equals("/server") || event.getMessage().startsWith("/server ")) {
            String message = event.getMessage();
            // A lone trailing space also counts as a bare command.
            if (message.equalsIgnoreCase("/server") || message.equalsIgnoreCase("/server ")) {
                //A bare /server becomes a bare /ss
                event.setMessage("/ss");
            } else {
                message = message.replace("/server", "/ss");
                event.setMessage(message);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (label.equalsIgnoreCase("server") || label.equalsIgnoreCase("ss") || label.equalsIgnoreCase("serverswitcher")) {
            if (sender.hasPermission("serverswitcher.switch")) {
                if (args.length == 0) {
                    // Before the replies arrive, both values print as null.
                    sender.sendMessage("§eYou are currently connected to §c" + thisServer);
                    sender.sendMessage("§eTo switch server use §c/server (name)");
                    sender.sendMessage("§eYou may connect to the following servers at this time: §7" + otherServers);
                } else if (sender instanceof Player) {
                    if (args[0].equalsIgnoreCase("reset")) {
                        if (sender.hasPermission("serverswitcher.reset")) {
                            loadServerList((Player) sender);
                            sender.sendMessage("§aSuccesfully reloaded server list!");
                        } else {
                            sender.sendMessage("§aYou don't have permission to use this command!");
                        }
                        return true;
                    }
                    /*
                     * We make sure that the server exists and that it is a different one to the one we're at
                     */
                    if (otherServers != null && Arrays.asList(otherServers.split(", ")).contains(args[0])) {
                        if (!args[0].equalsIgnoreCase(thisServer)) {
                            sender.sendMessage("§eYou have been connected to the §c" + args[0] + " §eserver!");
                            ByteArrayOutputStream byteoutb = new ByteArrayOutputStream();
                            DataOutputStream msgout = new DataOutputStream(byteoutb);
                            try {
                                // The subchannel name must come before the target server, each
                                // written in writeUTF's length-prefixed form.
                                msgout.writeUTF("Connect");
                                msgout.writeUTF(args[0]);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            ((PluginMessageRecipient) sender).sendPluginMessage(this, "BungeeCord", byteoutb.toByteArray());
                        } else {
                            sender.sendMessage(ChatColor.RED + "You are already connected to this server");
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + "The specified server does not exist");
                    }
                } else {
                    sender.sendMessage("You need to be a player to run this command!");
                }
            } else {
                sender.sendMessage("§aYou don't have permission to use this command!");
            }
        }
        // Always returns true, so the usage text from the plugin description is never shown.
        return true;
    }

    /**
     * When a plugin message is received, we accept it and read it, it should contain either the name of the current server, or a list of servers where the client
     * can connect to
     */
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equalsIgnoreCase("BungeeCord")) {
            return;
        }
        DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(message));
        try {
            // The reply repeats its subchannel name first, and the payload follows it.
            String subchannel = msgin.readUTF();
            if (subchannel.equalsIgnoreCase("GetServer")) {
                thisServer = msgin.readUTF();
            }
            if (subchannel.equalsIgnoreCase("GetServers")) {
                otherServers = msgin.readUTF();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks Bungeecord for the list of servers in the network
     *
     * @param player Any player on the server, is used solely to send the plugin message
     */
    public void loadServerList(Player player) {
        try {
            //Outputs a plugin message asking for the list of servers on our current network
            ByteArrayOutputStream byteoutb = new ByteArrayOutputStream();
            DataOutputStream msgout = new DataOutputStream(byteoutb);
            // Each request gets its own buffer so the two messages stay separate; the answers come
            // back later through onPluginMessageReceived.
            msgout.writeUTF("GetServers");
            player.sendPluginMessage(this, "BungeeCord", byteoutb.toByteArray());
            //Outputs a plugin message asking for the name of the server we are currently on
            byteoutb = new ByteArrayOutputStream();
            msgout = new DataOutputStream(byteoutb);
            msgout.writeUTF("GetServer");
            player.sendPluginMessage(this, "BungeeCord", byteoutb.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
