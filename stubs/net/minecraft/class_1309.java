/* Stand-in for Minecraft 1.21.1's LivingEntity (intermediary class_1309): only a parameter type here. */
package net.minecraft;

public class class_1309 {
}
