/*
 * Stand-in for Bukkit's ConfigurationSection: values by dotted path over nested maps, falling
 * back to the defaults section when a path is not set.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    /** The value set at the path, without defaults. */
    @SuppressWarnings("unchecked")
    private Object getOwn(String path) {
        Object node = map;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    public Object get(String path) {
        Object own = getOwn(path);
        // Each call wraps a nested map in a new section sharing that map, whereas Bukkit returns
        // the one stored child section every time.
        if (own != null) return own instanceof Map<?, ?> ? section(path, (Map<?, ?>) own) : own;
        return defaults == null ? null : defaults.get(path);
    }

    private ConfigurationSection section(String path, Map<?, ?> own) {
        ConfigurationSection s = new ConfigurationSection();
        s.map = castMap(own);
        if (defaults != null && defaults.get(path) instanceof ConfigurationSection d) s.defaults = d;
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value instanceof ConfigurationSection s ? s.map : value);
    }

    public boolean isSet(String path) {
        return getOwn(path) != null;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored: only top-level keys come back, own then defaults', where
        // Bukkit with deep true also lists nested paths.
        Set<String> keys = new LinkedHashSet<>(map.keySet());
        if (defaults != null) keys.addAll(defaults.getKeys(false));
        return keys;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's entries as text; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                if (v != null) list.add(String.valueOf(v));
            }
        }
        return list;
    }
}
