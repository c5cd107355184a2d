/*
 * Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says (name, version, main,
 * commands with aliases, permission defaults).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml. */
    @SuppressWarnings("unchecked")
    public static PluginDescriptionFile load(InputStream in) {
        Map<String, Object> yml = new Yaml().load(in);
        // A missing name, version or main becomes the text "null" here; Bukkit throws
        // InvalidDescriptionException instead.
        PluginDescriptionFile d = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, body) -> {
                List<String> aliases = new ArrayList<>();
                if (body instanceof Map<?, ?> b && b.get("aliases") instanceof List<?> list) {
                    list.forEach(a -> aliases.add(String.valueOf(a)));
                } else if (body instanceof Map<?, ?> b && b.get("aliases") != null) {
                    aliases.add(String.valueOf(b.get("aliases")));
                }
                d.commands.put(String.valueOf(cmd), aliases);
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, body) -> {
                if (body instanceof Map<?, ?> b && b.get("default") != null) {
                    // Defaults stay lower-cased strings here, where Bukkit parses them into
                    // PermissionDefault values.
                    d.permissionDefaults.put(String.valueOf(node).toLowerCase(), String.valueOf(b.get("default")).toLowerCase());
                }
            });
        }
        return d;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Stand-in only: command name to aliases. */
    public Map<String, List<String>> getCommandAliases() {
        return commands;
    }

    /** Stand-in only: permission node to its default (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}
