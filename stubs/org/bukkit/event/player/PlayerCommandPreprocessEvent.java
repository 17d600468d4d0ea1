// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent {
    private String message;

    /**
     * The player is dropped, so unlike Bukkit's event there is no getPlayer.
     */
    public PlayerCommandPreprocessEvent(Player player, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
