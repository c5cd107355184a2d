/*
 * Stand-in for Bukkit's YamlConfiguration, reading and writing YAML through SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        Map<String, Object> out = new LinkedHashMap<>(map);
        if (copyDefaults && defaults != null) {
            copyMissing(defaults, out);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text = out.isEmpty() ? "" : new Yaml(options).dump(out);
        if (header == null) return text;
        return "# " + header.replace("\n", "\n# ") + "\n" + text;
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(ConfigurationSection from, Map<String, Object> into) {
        for (String key : from.getKeys(false)) {
            Object value = from.get(key);
            if (value instanceof ConfigurationSection s) {
                Object have = into.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
                if (have instanceof Map) copyMissing(s, (Map<String, Object>) have);
            } else {
                into.putIfAbsent(key, value);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        // A top level that is not a map throws IllegalArgumentException here, where Bukkit throws
        // InvalidConfigurationException; a YAML syntax error likewise reaches the caller as
        // SnakeYAML's own exception, not wrapped in InvalidConfigurationException as Bukkit does.
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("Top level is not a map");
        }
        map = loaded == null ? new LinkedHashMap<>() : keysToText((Map<Object, Object>) loaded);
    }

    /** Bukkit keeps keys as text (a key such as 1 or true becomes "1" / "true"). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> keysToText(Map<Object, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? keysToText((Map<Object, Object>) v) : v));
        return out;
    }

    /** Loads the file; a missing or broken file gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            config.load(file);
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().print("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().print("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
