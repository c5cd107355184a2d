/*
 * Stand-in for Bukkit's ConsoleCommandSender: messages go to the stand-in server's console.
 */
package org.bukkit.command;

import org.bukkit.Bukkit;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    /**
     * Ignored here; Bukkit's console throws on setOp instead.
     */
    @Override
    public void setOp(boolean op) {
    }
}
