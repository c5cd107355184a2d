/*
 * Replacement for YukiNoaAPI's VaultUtil: finds the Vault economy registered with the server's
 * ServicesManager.
 */
package pers.tany.yukinoaapi.realizationpart;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault helpers.
 */
public final class VaultUtil {

    private VaultUtil() {
    }

    /** @return the registered economy, or null when none is registered */
    public static Economy getEconomy() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }
}
