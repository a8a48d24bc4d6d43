/*
 * Stand-in for Minecraft 1.21.1's MinecraftServer: the server thread, which runs in order what
 * execute() receives, the player manager, the command manager and the registries. stop() fires
 * the server's stopping event on its thread, then ends it.
 */
package net.minecraft.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2170;
import net.minecraft.class_3324;
import net.minecraft.class_5455;
import net.minecraft.class_7157;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private final class_3324 playerManager = new class_3324();
    private final class_5455 registries = new class_5455() {
    };
    private final class_2170 commandManager;
    private volatile boolean running = true;

    public MinecraftServer() {
        thread.setDaemon(true);
        thread.start();
        // The game builds its commands, and fires the registration event, as the server starts.
        commandManager = new class_2170(class_2170.class_5364.INTEGRATED, new class_7157() {
        });
    }

    private void runServer() {
        while (running || !tasks.isEmpty()) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                LOGGER.error("Error executing task on Server", t);
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** isOnThread */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getRegistryManager */
    public class_5455 method_30611() {
        return registries;
    }

    /** Fires the stopping event on the server thread and waits for the thread to end. */
    public void stop() throws InterruptedException {
        execute(() -> {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            running = false;
        });
        thread.join();
    }
}
