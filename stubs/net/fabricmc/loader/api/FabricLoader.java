/*
 * Stand-in for Fabric Loader's FabricLoader: the game dir that the host sets, its config dir, and
 * the ids of the loaded mods (those whose fabric.mod.json the host read, and those the host
 * provides itself).
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> modIds = ConcurrentHashMap.newKeySet();
    private volatile Path gameDir = Path.of("run");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    /** Set by the host before any mod starts. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Called by the host for every mod it loads. */
    public void addMod(String id) {
        modIds.add(id);
    }

    public Set<String> getModIds() {
        return Set.copyOf(modIds);
    }
}
