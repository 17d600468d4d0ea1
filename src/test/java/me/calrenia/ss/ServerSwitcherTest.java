/*
 * Drives ServerSwitcher through StandInServer, which builds the plug-in from plugin.yml, turns
 * chat lines into commands and answers its proxy messages. Each test joins players with chosen
 * permissions and ticks the scheduler so that the plug-in's delayed load of the server name and
 * list can run. It then chats and checks the logged replies. The plug-in keeps that state in
 * static fields, so it is cleared before every test.
 */
package me.calrenia.ss;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInServer;
import org.junit.Before;
import org.junit.Test;

public class ServerSwitcherTest {
    /**
     * set(null, null) works only because both fields are static; without this, a new plug-in would
     * start with the previous test's name and list.
     */
    @Before
    public void restart() throws Exception {
        for (String name : new String[] {"thisServer", "otherServers"}) {
            Field field = ServerSwitcher.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void joinLoadsThisServerAndTheListAfterTwentyTicks() throws Exception {
        StandInServer server = new StandInServer("lobby", "lobby, survival");
        Player player = server.join("player", "serverswitcher.switch");
        // After 19 ticks the delayed load has not run, so the reply still names null and only its
        // first line is checked.
        server.tick(19);
        server.chat(player, "/ss");
        assertEquals("player: §eYou are currently connected to §cnull", server.log.get(0));
        // The twentieth tick runs the load; the label and both aliases must then give the same
        // three lines.
        server.tick(1);
        for (String line : new String[] {"/ss", "/server", "/serverswitcher"}) {
            server.log.clear();
            server.chat(player, line);
            assertEquals(Arrays.asList("player: §eYou are currently connected to §clobby",
                    "player: §eTo switch server use §c/server (name)",
                    "player: §eYou may connect to the following servers at this time: §7lobby, survival"), server.log);
        }
    }

    @Test
    public void serverNameConnectsOrSaysWhyNot() throws Exception {
        StandInServer server = new StandInServer("lobby", "lobby, survival");
        Player player = server.join("player", "serverswitcher.switch");
        Player guest = server.join("guest");
        server.tick(20);
        // In order: another listed server connects and the proxy logs the move, the current server
        // is refused, a name prefix does not match, a player without serverswitcher.switch is
        // refused, and a label missing from plugin.yml is unknown.
        server.chat(player, "/server survival");
        server.chat(player, "/server lobby");
        server.chat(player, "/server surv");
        server.chat(guest, "/server survival");
        server.chat(player, "/serverlist");
        assertEquals(Arrays.asList("player: §eYou have been connected to the §csurvival §eserver!",
                "player -> survival",
                "player: §cYou are already connected to this server",
                "player: §cThe specified server does not exist",
                "guest: §aYou don't have permission to use this command!",
                "player: Unknown command"), server.log);
        // A sender that is not a Player is turned away even though it has every permission.
        StringBuilder console = new StringBuilder();
        new ServerSwitcher().onCommand(new CommandSender() {
            public void sendMessage(String message) {
                console.append(message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }
        }, null, "ss", new String[] {"survival"});
        assertEquals("You need to be a player to run this command!", console.toString());
    }

    @Test
    public void resetTakesTheProxysNewList() throws Exception {
        StandInServer server = new StandInServer("lobby", "lobby, survival");
        Player player = server.join("player", "serverswitcher.switch", "serverswitcher.reset");
        Player guest = server.join("guest", "serverswitcher.switch");
        server.tick(20);
        // Only the proxy's list changes; creative stays unknown until a permitted reset, and the
        // guest lacks serverswitcher.reset.
        server.servers = "lobby, survival, creative";
        server.chat(guest, "/ss reset");
        server.chat(player, "/ss creative");
        server.chat(player, "/ss reset");
        server.chat(player, "/ss creative");
        assertEquals(Arrays.asList("guest: §aYou don't have permission to use this command!",
                "player: §cThe specified server does not exist",
                "player: §aSuccesfully reloaded server list!",
                "player: §eYou have been connected to the §ccreative §eserver!",
                "player -> creative"), server.log);
    }
}
