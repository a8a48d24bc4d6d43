/*
 * Stand-in for Minecraft 1.21.1's DynamicRegistryManager (intermediary class_5455): the registry
 * access a server or a client world hands to codecs. The stand-in's registries are global, so it
 * carries nothing of its own.
 */
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
}
