/*
 * Gates packet handling on a server key. start hashes the key read from the config file, asks the
 * supplied validator, and then repeats that check on a single scheduler thread. The resulting
 * volatile flag is read by every receiver wrapped through registerReceiver, which drops payloads
 * while the flag is false. lastStatus keeps the log from repeating the same message on every run.
 */
package com.brivino;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_8710;

/**
 * Valida config/trainercard/server.key al llamar a {@link #start} y despues cada 10 minutos
 * en un hilo aparte. Mientras no haya llave valida, los receptores registrados con
 * {@link #registerReceiver} ignoran los paquetes.
 */
public final class ServerKeyGuard {

    /** Dice si el sha256 (en hexadecimal) de la llave es valido. */
    public interface KeyValidator {
        boolean valid(String sha256Hex) throws Exception;
    }

    /**
     * Daemon thread, so the periodic check never keeps the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "gts-serverkey");
                t.setDaemon(true);
                return t;
            });
    /**
     * Volatile because it is written on the scheduler thread and read on networking threads; it
     * starts false, so packets are dropped until a check passes.
     */
    private static volatile boolean active = false;
    /**
     * Guarded by start's synchronization so repeated calls never stack schedules; each later call
     * still runs an immediate check, but the scheduled task keeps the first validator.
     */
    private static boolean scheduled = false;
    private static String lastStatus = "";

    private ServerKeyGuard() {
    }

    public static boolean isActive() {
        return active;
    }

    /** Primera comprobacion en el acto, y revalidacion periodica cada 10 minutos. */
    public static synchronized void start(KeyValidator validator) {
        checkKey(validator);
        if (!scheduled) {
            scheduled = true;
            executor.scheduleWithFixedDelay(() -> checkKey(validator), 10, 10, TimeUnit.MINUTES);
        }
    }

    private static void checkKey(KeyValidator validator) {
        boolean ok = false;
        String status = "";
        try {
            String key = readKeyFile();
            if (key.isEmpty()) {
                status = "no server key (create config/trainercard/server.key with the key of this server)";
            } else {
                ok = validator.valid(sha256Hex(key));
            }
            // Only a non-empty key that the validator rejected reaches this with an empty status;
            // a missing key keeps its own message.
            if (!ok && status.isEmpty()) {
                status = "the server key is not registered, or was revoked";
            }
        } catch (Throwable e) {
            // Si no se pudo comprobar, se conserva el estado anterior.
            status = "the key could not be checked (" + e.getClass().getSimpleName() + ")";
            // A check that throws keeps the previous flag, so one failed attempt neither enables
            // nor disables GTS.
            ok = active;
        }
        active = ok;
        String current = ok ? "ok" : status;
        // Logs only on changes, so ten rejections in a row log one warning, while a switch to a
        // different failure reason logs again.
        if (!current.equals(lastStatus)) {
            lastStatus = current;
            if (ok) {
                Gts.LOGGER.info("Server key accepted: GTS is active");
            } else {
                Gts.LOGGER.warn("GTS is DISABLED: {}", status);
            }
        }
    }

    private static String readKeyFile() throws Exception {
        Path path = FabricLoader.getInstance().getConfigDir()
                .resolve("trainercard")
                .resolve("server.key");
        if (!Files.exists(path)) {
            return "";
        }
        // The first stripped line that is non-blank and does not start with # is the key; a file
        // holding only comments counts as having no key.
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String k = line.strip();
            if (!k.isEmpty() && !k.startsWith("#")) {
                return k;
            }
        }
        return "";
    }

    static String sha256Hex(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Two lowercase hex digits per byte give a 64-character string for the 32-byte digest,
            // which is the form the validator receives.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * registerGlobalReceiver compartido: con la llave invalida los paquetes se descartan,
     * y una excepcion del handler se traga y se escribe en el log.
     */
    public static <T extends class_8710> void registerReceiver(
            class_8710.class_9154<T> id, ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        // The flag is read on every packet, so a revoked key takes effect on the next packet
        // without registering the receiver again.
        ServerPlayNetworking.registerGlobalReceiver(id, (payload, context) -> {
            if (!active) {
                return;
            }
            try {
                handler.receive(payload, context);
            } catch (Throwable e) {
                // Catching Throwable keeps a failing handler from escaping the networking
                // callback; only the exception's string is logged, with no stack trace.
                Gts.LOGGER.warn("error handling {}: {}", id.comp_2242(), e.toString());
            }
        });
    }
}
