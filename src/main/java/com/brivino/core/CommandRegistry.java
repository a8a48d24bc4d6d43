/*
 * Registers the player-facing market commands and turns each one into a request for the client to
 * open its market screen. register() adds a listener to the command registration event, and
 * registerCommand builds the same command tree under each name. Every branch ends in openMarket.
 * openMarket checks the sender and the client's channel, then sends an OpenGtsPayload carrying a
 * tab number and an optional seller name.
 */
package com.brivino.core;

import com.brivino.ServerKeyGuard;
import com.brivino.market.MarketPackets;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class CommandRegistry {
	private CommandRegistry() { }

	/**
	 * Only adds a listener, so it must be called before the registration event fires. /mercado is
	 * built every time the listener runs.
	 */
	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			registerCommand(dispatcher, "mercado");
			// Leave /gts to CobbledGTS when that mod is installed.
			if (!FabricLoader.getInstance().isModLoaded("cobbledgts")) {
				registerCommand(dispatcher, "gts");
			}
		});
	}

	private static void registerCommand(CommandDispatcher<class_2168> dispatcher, String name) {
		// The bare command opens tab 0, pokemon opens tab 1 and itens opens tab 2. Each sub-branch
		// also takes a single-word seller name. The requires check hides the whole tree while
		// ServerKeyGuard.isActive() returns false.
		dispatcher.register(class_2170.method_9247(name)
			.requires(source -> ServerKeyGuard.isActive())
			.executes(ctx -> openMarket(ctx.getSource(), 0, ""))
			.then(class_2170.method_9247("pokemon")
				.executes(ctx -> openMarket(ctx.getSource(), 1, ""))
				.then(class_2170.method_9244("vendedor", StringArgumentType.word())
					.executes(ctx -> openMarket(ctx.getSource(), 1, StringArgumentType.getString(ctx, "vendedor")))))
			.then(class_2170.method_9247("itens")
				.executes(ctx -> openMarket(ctx.getSource(), 2, ""))
				.then(class_2170.method_9244("vendedor", StringArgumentType.word())
					.executes(ctx -> openMarket(ctx.getSource(), 2, StringArgumentType.getString(ctx, "vendedor"))))));
	}

	/**
	 * Returns 1 on success and 0 on refusal, so the dispatcher reports refused commands as
	 * failures.
	 */
	private static int openMarket(class_2168 source, int tab, String seller) {
		class_3222 player = source.method_44023();
		if (player == null) {
			source.method_9213(class_2561.method_43470("Só jogadores."));
			return 0;
		}
		// A client that has not registered the payload channel gets a message instead of the
		// packet.
		if (!ServerPlayNetworking.canSend(player, MarketPackets.OpenGtsPayload.ID)) {
			source.method_9213(class_2561.method_43470("Atualize o GTS!"));
			return 0;
		}
		// Seller names are cut to 16 characters, so a 20-character argument sends only its first
		// 16.
		ServerPlayNetworking.send(player, new MarketPackets.OpenGtsPayload(tab, seller.length() > 16 ? seller.substring(0, 16) : seller));
		return 1;
	}
}
