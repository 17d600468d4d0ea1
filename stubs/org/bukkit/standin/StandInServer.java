// Stand-in for a Bukkit server that loads the plug-in from /plugin.yml, and for the BungeeCord proxy behind it.
package org.bukkit.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, Messenger, PluginManager, BukkitScheduler {
    public final List<String> log = new ArrayList<>();
    public String servers;
    private final String serverName;
    private final Set<String> labels = new HashSet<>();
    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Long, List<Runnable>> tasks = new HashMap<>();
    private final JavaPlugin plugin;
    private long now;

    public StandInServer(String name, String servers) throws Exception {
        serverName = name;
        this.servers = servers;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        ((Map<String, Map<String, List<String>>>) description.get("commands")).forEach((command, properties) -> {
            labels.add(command);
            labels.addAll(properties.get("aliases"));
        });
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public Player join(String name, String... permissions) throws Exception {
        Player player = new Player() {
            public void sendMessage(String message) {
                log.add(name + ": " + message);
            }

            public boolean hasPermission(String permission) {
                return Arrays.asList(permissions).contains(permission);
            }

            public void sendPluginMessage(Plugin source, String channel, byte[] message) {
                if (!outgoing.contains(channel)) {
                    throw new IllegalArgumentException("Channel not registered: " + channel);
                }
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
                    String subchannel = in.readUTF();
                    if (subchannel.equals("Connect")) {
                        log.add(name + " -> " + in.readUTF());
                    } else {
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(reply);
                        out.writeUTF(subchannel);
                        // Any subchannel other than Connect and GetServer gets the list. The reply
                        // reaches the listener before sendPluginMessage returns, whereas a
                        // BungeeCord proxy answers later over the connection and ignores unknown
                        // subchannels.
                        out.writeUTF(subchannel.equals("GetServer") ? serverName : servers);
                        incoming.get(channel).onPluginMessageReceived(channel, this, reply.toByteArray());
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        fire(new PlayerJoinEvent(player));
        return player;
    }

    public void chat(Player player, String line) throws Exception {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        fire(event);
        String[] words = event.getMessage().substring(1).split(" ");
        if (labels.contains(words[0].toLowerCase())) {
            // The return value of onCommand is ignored, unlike Bukkit, which shows the command's
            // usage when it returns false.
            plugin.onCommand(player, new Command() {}, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            player.sendMessage("Unknown command");
        }
    }

    public void tick(long ticks) {
        for (long end = now + ticks; now < end; ) {
            // A task scheduled with delay 0 lands on the current tick, which this loop has already
            // passed, so it never runs; Bukkit runs it on the next tick.
            tasks.getOrDefault(++now, new ArrayList<>()).forEach(Runnable::run);
        }
    }

    private void fire(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    public Messenger getMessenger() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
        return new PluginMessageListenerRegistration();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.computeIfAbsent(now + delay, due -> new ArrayList<>()).add(task);
        return new BukkitTask() {};
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args[0], String.join(", ", Arrays.asList(args).subList(1, args.length)));
        Player player = server.join("player", "serverswitcher.switch", "serverswitcher.reset");
        server.tick(20);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            server.chat(player, in.nextLine());
            server.log.forEach(System.out::println);
            server.log.clear();
        }
    }
}
