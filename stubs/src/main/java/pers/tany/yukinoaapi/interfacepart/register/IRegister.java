/*
 * Replacement for YukiNoaAPI's IRegister: binds an executor to a command declared in plugin.yml.
 */
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.command.CommandExecutor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registration helpers.
 */
public interface IRegister {

    /** Sets the executor of the plug-in's command {@code name}. */
    static void registerCommands(JavaPlugin plugin, String name, CommandExecutor executor) {
        plugin.getCommand(name).setExecutor(executor);
    }
}
