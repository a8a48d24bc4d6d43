/* Stand-in for Impactor's EconomyTransaction: whether it went through, and the amount. */
package net.impactdev.impactor.api.economy.transactions;

import java.math.BigDecimal;

public final class EconomyTransaction {
    private final boolean successful;
    private final BigDecimal amount;

    public EconomyTransaction(boolean successful, BigDecimal amount) {
        this.successful = successful;
        this.amount = amount;
    }

    public boolean successful() {
        return successful;
    }

    public BigDecimal amount() {
        return amount;
    }
}
