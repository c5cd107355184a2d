/*
 * Stand-in for Bukkit's YamlConfigurationOptions: the header and whether defaults are copied on save.
 */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final FileConfiguration config;

    YamlConfigurationOptions(FileConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions header(String text) {
        config.header = text;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        config.copyDefaults = value;
        return this;
    }
}
