/* Stand-in for Impactor's Account: one owner's balance; a withdrawal larger than the balance is refused. */
package net.impactdev.impactor.api.economy.accounts;

import net.impactdev.impactor.api.economy.transactions.EconomyTransaction;

import java.math.BigDecimal;
import java.util.UUID;

public class Account {
    private final UUID owner;
    private BigDecimal balance = BigDecimal.ZERO;

    public Account(UUID owner) {
        this.owner = owner;
    }

    public UUID owner() {
        return owner;
    }

    public synchronized BigDecimal balance() {
        return balance;
    }

    /** Refused for a negative amount. */
    public synchronized EconomyTransaction deposit(BigDecimal amount) {
        if (amount.signum() < 0) return new EconomyTransaction(false, amount);
        balance = balance.add(amount);
        return new EconomyTransaction(true, amount);
    }

    /** Refused, balance unchanged, for a negative amount or one larger than the balance. */
    public synchronized EconomyTransaction withdraw(BigDecimal amount) {
        if (amount.signum() < 0 || amount.compareTo(balance) > 0) return new EconomyTransaction(false, amount);
        balance = balance.subtract(amount);
        return new EconomyTransaction(true, amount);
    }

    public synchronized EconomyTransaction set(BigDecimal amount) {
        balance = amount;
        return new EconomyTransaction(true, amount);
    }
}
