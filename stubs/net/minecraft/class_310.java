/*
 * Stand-in for Minecraft 1.21.1's MinecraftClient (intermediary class_310): the one client, with a
 * 640x400 window, a text renderer, the current screen and a queue of tasks for the client loop.
 * The host drives the loop through runTasks, tick and render.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static volatile class_310 instance;

    public final class_327 field_1772 = new class_327();
    public volatile class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_437 field_1755;

    private final class_1041 window = new class_1041(640, 400);
    private final class_918 itemRenderer = new class_918();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile class_320 session = new class_320("Player");

    private class_310() {
    }

    /** getInstance */
    public static class_310 method_1551() {
        class_310 client = instance;
        if (client == null) {
            synchronized (class_310.class) {
                if (instance == null) instance = new class_310();
                client = instance;
            }
        }
        return client;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getSession */
    public class_320 method_1548() {
        return session;
    }

    /** The host switches the player the client plays. */
    public void setSession(class_320 session) {
        this.session = session;
    }

    /** forcesUnicodeFont */
    public boolean method_1573() {
        return false;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** Queues the task for the client loop; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** runTasks: runs every queued task, in order, on the calling thread. */
    public void method_5383() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** setScreen: the old screen is removed, the new one initialised at the window's scaled size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** tick: ticks the current screen. */
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
    }

    /** Renders the current screen into a new recording DrawContext; null when no screen is open. */
    public class_332 render(int mouseX, int mouseY) {
        class_437 screen = field_1755;
        if (screen == null) return null;
        class_332 context = new class_332();
        screen.method_25394(context, mouseX, mouseY, 0f);
        return context;
    }
}
