/*
 * Stand-in for Bukkit's Plugin.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/**
 * Far fewer methods than Bukkit's Plugin, which also declares getConfig, saveConfig and the enable
 * and disable hooks.
 */
public interface Plugin {
    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    Server getServer();

    String getName();

    java.io.InputStream getResource(String filename);
}
