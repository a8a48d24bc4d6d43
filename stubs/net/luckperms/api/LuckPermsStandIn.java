/*
 * Stand-in for the LuckPerms plugin (the API itself is the real net.luckperms:api jar): install
 * registers a proxy LuckPerms whose users answer checkPermission from grants held in memory.
 * Only getUserManager, getUser(UUID), getCachedData, getPermissionData and checkPermission work;
 * other methods throw UnsupportedOperationException. In this package because
 * LuckPermsProvider.register is package-private.
 */
package net.luckperms.api;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LuckPermsStandIn {
    private static final Map<UUID, Set<String>> GRANTS = new ConcurrentHashMap<>();

    private LuckPermsStandIn() {
    }

    public static void install() {
        // getUser answers every UUID with a fresh proxy on each call, while LuckPerms gives null
        // for a user it has not loaded.
        UserManager users = proxy(UserManager.class, "UserManager", (name, args) -> name.equals("getUser") && args[0] instanceof UUID id ? user(id) : null);
        LuckPermsProvider.register(proxy(LuckPerms.class, "LuckPerms", (name, args) -> name.equals("getUserManager") ? users : null));
    }

    public static void grant(UUID player, String permission) {
        GRANTS.computeIfAbsent(player, id -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    private static User user(UUID id) {
        // Answers only TRUE or UNDEFINED, from exact grants; LuckPerms also resolves group
        // inheritance and gives FALSE for negated nodes.
        CachedPermissionData permissions = proxy(CachedPermissionData.class, "CachedPermissionData " + id, (name, args) ->
                name.equals("checkPermission") ? (GRANTS.getOrDefault(id, Set.of()).contains((String) args[0]) ? Tristate.TRUE : Tristate.UNDEFINED) : null);
        CachedDataManager data = proxy(CachedDataManager.class, "CachedDataManager " + id, (name, args) -> name.equals("getPermissionData") ? permissions : null);
        return proxy(User.class, "User " + id, (name, args) -> name.equals("getCachedData") ? data : name.equals("getUniqueId") ? id : null);
    }

    /** A method answers what it returns; null means unsupported. */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, String label, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "toString": if (a.length == 0) return label; break;
                case "hashCode": if (a.length == 0) return System.identityHashCode(self); break;
                case "equals": if (a.length == 1) return self == a[0]; break;
                default: break;
            }
            Object result = answer.answer(method.getName(), a);
            if (result == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " (LuckPerms stand-in)");
            return result;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
