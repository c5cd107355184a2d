/*
 * Stand-in for Vault's Economy service interface. Here it holds only what is called: the plug-in
 * pays money with depositPlayer, and the stand-in server reads getBalance for `inv NAME`. The
 * stand-in server registers a plain in-memory implementation with the ServicesManager.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * An economy provider, looked up through {@code Bukkit.getServicesManager()}.
 */
public interface Economy {

    /**
     * @return the player's current balance
     */
    double getBalance(OfflinePlayer player);

    /**
     * Adds money to the player's account.
     *
     * @return the outcome, with the amount and the new balance
     */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
