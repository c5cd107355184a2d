/*
 * Replacement for YukiNoaAPI's IConfig: loads YAML files from a plug-in's data folder, copies
 * bundled resources out of the plug-in jar, and makes sub-folders of the data folder. An empty
 * dir means the data folder itself.
 */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Data-folder file helpers.
 */
public interface IConfig {

    /**
     * Loads {@code <dataFolder>/<dir>/<name>.yml}.
     *
     * @return the configuration, or null when the file is missing or not valid YAML
     */
    static YamlConfiguration loadConfig(Plugin plugin, String dir, String name) {
        File file = new File(folder(plugin, dir), name + ".yml");
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Cannot load " + file + ": " + e.getMessage());
            return null;
        }
        return config;
    }

    /**
     * Copies the jar resource {@code <dir>/<fileName>} to the same place in the data folder when
     * the file is missing, or always when force is set.
     *
     * @return true when the file was written, false when it was left alone or the jar lacks it
     */
    static boolean createResource(Plugin plugin, String dir, String fileName, boolean force) {
        File target = new File(folder(plugin, dir), fileName);
        if (target.exists() && !force) {
            return false;
        }
        String path = dir.isEmpty() ? fileName : dir + "/" + fileName;
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                return false;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot write " + target + ": " + e.getMessage());
            return false;
        }
    }

    /** Makes {@code <dataFolder>/<dir>} (and the data folder) when missing. */
    static void createDir(Plugin plugin, String dir) {
        folder(plugin, dir).mkdirs();
    }

    private static File folder(Plugin plugin, String dir) {
        return dir.isEmpty() ? plugin.getDataFolder() : new File(plugin.getDataFolder(), dir);
    }
}
