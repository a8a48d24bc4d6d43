/* Stand-in for Impactor's Account: a balance; a withdrawal larger than the balance is refused. */
package net.impactdev.impactor.api.economy.accounts;

import net.impactdev.impactor.api.economy.transactions.EconomyTransaction;

import java.math.BigDecimal;

public class Account {
    private BigDecimal balance = BigDecimal.ZERO;

    public synchronized BigDecimal balance() {
        return balance;
    }

    /** Refused for a negative amount. */
    public synchronized EconomyTransaction deposit(BigDecimal amount) {
        if (amount.signum() < 0) return new EconomyTransaction(false);
        balance = balance.add(amount);
        return new EconomyTransaction(true);
    }

    /** Refused, balance unchanged, for a negative amount or one larger than the balance. */
    public synchronized EconomyTransaction withdraw(BigDecimal amount) {
        if (amount.signum() < 0 || amount.compareTo(balance) > 0) return new EconomyTransaction(false);
        balance = balance.subtract(amount);
        return new EconomyTransaction(true);
    }

    public synchronized EconomyTransaction set(BigDecimal amount) {
        balance = amount;
        return new EconomyTransaction(true);
    }
}
