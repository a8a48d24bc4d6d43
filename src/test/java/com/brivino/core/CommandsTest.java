/*
 * Drives the mod's chat commands on a game opened once for the class and checks what each one
 * sends back. The first test types commands as the host and reads the OpenGtsPayload that arrives.
 * The second runs the server's dispatcher directly, once from a source with no player and once
 * from a player whose client cannot take the payload. The third builds a fresh dispatcher after
 * cobbledgts is registered as loaded, to see which commands remain. Nothing resets the game
 * between tests here.
 */
package com.brivino.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivino.TestGame;
import com.brivino.market.MarketPackets.OpenGtsPayload;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 2, commands behind the open gate. */
class CommandsTest {
    private static TestGame game;

    @BeforeAll
    static void open() throws Exception {
        game = TestGame.open(false, Map.of());
    }

    @Test
    void commandsOpenTheirTabOnThePlayersClient() throws Exception {
        game.join("Ana");
        game.host.command("/mercado");
        // /mercado with no argument opens tab 0 with no seller filter.
        assertEquals(new OpenGtsPayload(0, ""), game.reply(OpenGtsPayload.class));
        game.host.command("/gts pokemon VendedorComNome20Chr");
        // The seller argument is cut to its first 16 characters, so the 20-character
        // "VendedorComNome20Chr" arrives as "VendedorComNome2".
        assertEquals(new OpenGtsPayload(1, "VendedorComNome2"), game.reply(OpenGtsPayload.class));
        game.host.command("/mercado itens");
        assertEquals(new OpenGtsPayload(2, ""), game.reply(OpenGtsPayload.class));
        // /gts itens opens the same tab 2 as /mercado itens, and here it also carries the seller
        // name through.
        game.host.command("/gts itens Bia");
        assertEquals(new OpenGtsPayload(2, "Bia"), game.reply(OpenGtsPayload.class));
    }

    @Test
    void onlyAPlayerWithAnUpToDateClientGetsTheScreen() throws Exception {
        CommandDispatcher<class_2168> dispatcher = game.host.server().method_3734().method_9235();
        List<String> console = new ArrayList<>();
        class_2168 consoleSource = new class_2168(null, text -> console.add(text.getString()));
        // A source with no player behind it gets 0 back. The lambda collects one "Só jogadores."
        // line into console for each command.
        assertEquals(0, dispatcher.execute("mercado", consoleSource));
        assertEquals(0, dispatcher.execute("gts pokemon Bia", consoleSource));
        assertEquals(List.of("Só jogadores.", "Só jogadores."), console);

        // The client plays Caio, so Bia's connection has no receiver for the payload.
        class_3222 bia = game.join("Bia");
        game.join("Caio");
        // Remembering the chat size lets the check below see only the lines this command adds.
        int seen = bia.chat().size();
        assertEquals(0, dispatcher.execute("mercado itens", class_2168.of(bia)));
        assertEquals(List.of("Atualize o GTS!"), bia.chat().subList(seen, bia.chat().size()));
        // Nothing reaches the client within 300 ms, so the refusal produced no payload.
        assertEquals(List.of(), game.drain(300));
    }

    @Test
    void gtsIsLeftToCobbledGtsWhileMercadoStays() throws Exception {
        class_3222 dani = game.join("Dani");
        // The dispatcher built next sees cobbledgts as loaded, so it is built without gts but
        // still has mercado.
        FabricLoader.getInstance().addMod("cobbledgts");
        CommandDispatcher<class_2168> rebuilt = new class_2170(class_2170.class_5364.INTEGRATED, new class_7157() {
        }).method_9235();
        // gts is now an unknown command, with or without a subcommand.
        assertThrows(CommandSyntaxException.class, () -> rebuilt.execute("gts", class_2168.of(dani)));
        assertThrows(CommandSyntaxException.class, () -> rebuilt.execute("gts itens", class_2168.of(dani)));
        // mercado pokemon still succeeds and opens tab 1 with no seller.
        assertEquals(1, rebuilt.execute("mercado pokemon", class_2168.of(dani)));
        assertEquals(new OpenGtsPayload(1, ""), game.reply(OpenGtsPayload.class));
    }
}
