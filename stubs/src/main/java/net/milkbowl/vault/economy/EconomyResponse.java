/*
 * Stand-in for Vault's EconomyResponse: the result of an Economy transaction (amount, new balance,
 * outcome and error text). Only what Economy.depositPlayer needs to report.
 */
package net.milkbowl.vault.economy;

/**
 * The outcome of one economy transaction.
 */
public class EconomyResponse {

    /** Whether the transaction went through. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /**
     * @return true when the type is SUCCESS
     */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
