/*
 * Replacement for YukiNoaAPI's plug-in class. The stand-in server creates and enables it under the
 * name "YukiNoaAPI" (GiftPack depends on it); here it only owns listeners such as Ask's.
 */
package pers.tany.yukinoaapi;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The library plug-in; it has no work of its own.
 */
public class YukiNoaAPI extends JavaPlugin {
}
