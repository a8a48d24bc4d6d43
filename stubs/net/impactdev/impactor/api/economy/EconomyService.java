/*
 * Stand-in for Impactor's EconomyService: in-memory accounts by UUID, made at 0 on first use.
 * The host registers the running service with register; instance() throws when none is running.
 */
package net.impactdev.impactor.api.economy;

import net.impactdev.impactor.api.economy.accounts.Account;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class EconomyService {
    private static volatile EconomyService running;

    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();

    public static EconomyService instance() {
        EconomyService service = running;
        if (service == null) throw new IllegalStateException("No economy service is running");
        return service;
    }

    /** Stand-in hook: makes service the running one; null stops the economy. */
    public static void register(EconomyService service) {
        running = service;
    }

    public CompletableFuture<Account> account(UUID uuid) {
        return CompletableFuture.completedFuture(accounts.computeIfAbsent(uuid, owner -> new Account()));
    }
}
