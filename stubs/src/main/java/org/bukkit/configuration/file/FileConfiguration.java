/*
 * Stand-in for Bukkit's FileConfiguration: a configuration read from and saved to a file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected String header;
    protected boolean copyDefaults;

    /**
     * Bukkit's FileConfiguration.options() returns FileConfigurationOptions, with
     * YamlConfiguration narrowing it; this stub always builds a new YamlConfigurationOptions, even
     * for other subclasses.
     */
    public YamlConfigurationOptions options() {
        return new YamlConfigurationOptions(this);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws Exception;

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws Exception {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
