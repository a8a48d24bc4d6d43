/*
 * Moves money through Impactor's economy without compile-time references: withdraw and deposit
 * share applyTransaction, which gets the account from the service singleton, invokes the named
 * Account method with the amount, and reads the returned transaction.
 */
package com.brivino.core;

import com.brivino.Gts;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** ImpactorEconomy: the whole call chain is reflective; if Impactor is missing, every operation returns false. */
final class ImpactorEconomy {

    private ImpactorEconomy() {
    }

    private static Object fetchAccount(UUID uuid) throws Exception {
        Class<?> serviceClass = Class.forName("net.impactdev.impactor.api.economy.EconomyService");
        Object service = serviceClass.getMethod("instance").invoke(null);
        CompletableFuture<?> future =
                (CompletableFuture<?>) serviceClass.getMethod("account", UUID.class).invoke(service, uuid);
        // join blocks the calling thread until the account lookup completes; a failed lookup
        // surfaces as an exception caught in applyTransaction.
        return future.join();
    }

    static boolean withdraw(UUID uuid, long amount) {
        return applyTransaction(uuid, amount, "withdraw");
    }

    static boolean deposit(UUID uuid, long amount) {
        return applyTransaction(uuid, amount, "deposit");
    }

    private static boolean applyTransaction(UUID uuid, long amount, String method) {
        try {
            Class<?> accountClass = Class.forName("net.impactdev.impactor.api.economy.accounts.Account");
            Object transaction = accountClass.getMethod(method, BigDecimal.class)
                    .invoke(fetchAccount(uuid), BigDecimal.valueOf(amount));
            return isSuccessful(transaction);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable e) {
            Gts.LOGGER.warn("Impactor {} failed: {}", method, e.toString());
            return false;
        }
    }

    private static boolean isSuccessful(Object transaction) throws Exception {
        Class<?> txClass = Class.forName("net.impactdev.impactor.api.economy.transactions.EconomyTransaction");
        // Tries a successful accessor first; if it is absent, it falls back to result and counts
        // only a value whose string form is SUCCESS.
        try {
            return (boolean) txClass.getMethod("successful").invoke(transaction);
        } catch (NoSuchMethodException e) {
            Object result = txClass.getMethod("result").invoke(transaction);
            return "SUCCESS".equals(String.valueOf(result));
        }
    }
}
