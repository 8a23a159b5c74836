/*
 * Drives the VoidLottery plugin through StandInServer console lines and checks the text it prints.
 * Each test begins with a fresh server, with economy on, whose plugin folder sits in a JUnit
 * temporary directory. start can load another server onto the same folder to check persistence or
 * a missing economy. run, expect and ticks clear the shared output buffer first, so each check
 * sees only what its own lines or ticks printed. The enable log stays in the buffer until the
 * first of them runs. config rewrites one key of the copied config.yml and reloads it from the
 * console.
 */
package com.zaltavel.voidlottery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Los trabajos de ../shared/jobs.md, jugados en el servidor de prueba. */
class VoidLotteryTest {

    @TempDir
    File dir;
    /**
     * Receives both the lines the server prints and every log record, since the server's logger
     * prints each record to the same stream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        start(true);
    }

    private void start(boolean economy) throws Exception {
        // Each call makes a new server on the same folder without stopping the previous one, and
        // the new server replaces the one Bukkit hands out.
        server = new StandInServer(dir, economy, new PrintStream(output, true, UTF_8));
        server.load(getClass().getClassLoader());
    }

    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(UTF_8);
    }

    private void expect(String printed, String... lines) {
        String actual = run(lines);
        // The whole output is passed as the failure message, so a failed check shows everything
        // that was printed.
        assertTrue(actual.contains(printed), actual);
    }

    private String ticks(int count) {
        output.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return output.toString(UTF_8);
    }

    /** Changes a key of config.yml in the data folder, then reloads it as an admin. */
    private String config(String key, String value) throws Exception {
        Path file = dir.toPath().resolve("plugins/VoidLottery/config.yml");
        // The multiline pattern keeps any indentation, the key and its colon, and replaces the
        // rest of the first matching line: "  ticket-price: 9" would become "  ticket-price:
        // 25.5". A key that is not in the file leaves the file unchanged.
        Files.writeString(file, Files.readString(file).replaceFirst("(?m)^(\\s*" + key + ":).*", "$1 " + value));
        return run("voidlottery reload");
    }

    @Test
    void enable() {
        // The enable log is still in the buffer because no helper has reset it since the load in
        // start.
        assertTrue(output.toString(UTF_8).contains("[INFO] [VoidLottery] VoidLottery habilitado correctamente."));
        assertTrue(new File(dir, "plugins/VoidLottery/config.yml").isFile());
        expect("Bote: 0.0 con 0", "voidlottery pot");
    }

    @Test
    void noEconomy() throws Exception {
        // Drops the first server's log, so the checks see only the second load: its first line
        // must be the Vault error and its last the disable line.
        output.reset();
        start(false);
        String log = output.toString(UTF_8);
        assertTrue(log.startsWith("[SEVERE] [VoidLottery] No se encontro Vault"), log);
        assertTrue(log.endsWith("[INFO] [VoidLottery] VoidLottery deshabilitado. Datos guardados.\n"), log);
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() {
        String help = run("as Alice voidlottery");
        assertTrue(help.startsWith("[Alice] §6--- VoidLottery ---") && help.contains("/voidlottery tickets"), help);
        assertFalse(help.contains("/voidlottery draw"), help);
        expect("/voidlottery reload", "op Alice", "as Alice voidlottery nada");
    }

    @Test
    void buy() {
        // From the starting 1000.0, 3 tickets and then 1 ticket at 100.0 each leave 600.0, and the
        // pot holds 400.0 over 4 tickets.
        expect("Has comprado 3 boleto(s) por 300.0. Tienes 3 boleto(s).", "as Alice voidlottery buy 3");
        expect("por 100.0. Tienes 4", "as Alice voidlottery buy");
        expect("Alice: 600.0\n§6[VoidLottery] §eBote: 400.0 con 4", "balance Alice", "voidlottery pot");
    }

    @Test
    void refusedPurchasesChangeNothing() throws Exception {
        // With the cap at 20, 21 tickets breaks the cap, while 11 stays under it but costs 1100.0,
        // more than Alice's 1000.0. Each refusal is therefore reached on its own.
        config("max-tickets-per-player", "20");
        expect("Solo los jugadores", "voidlottery buy");
        expect("Cantidad no válida", "as Alice voidlottery buy x");
        expect("Cantidad no válida", "as Alice voidlottery buy 0");
        expect("No puedes tener más de 20 boletos", "as Alice voidlottery buy 21");
        expect("Necesitas 1100.0", "as Alice voidlottery buy 11");
        // With the default set to "op", Alice lacks the permission, because StandInServer grants a
        // player who is not op only the permissions whose default is "true".
        server.permissionDefaults.put("voidlottery.use", "op");
        expect("No tienes permiso", "as Alice voidlottery buy");
        expect("Alice: 1000.0\n§6[VoidLottery] §eBote: 0.0 con 0", "balance Alice", "voidlottery pot");
    }

    @Test
    void pot() {
        run("as Alice voidlottery buy 2");
        expect("Bote: 200.0 con 2 boleto(s) vendidos.\n[Bob] §6[VoidLottery] §eBote: 200.0", "voidlottery pot", "as Bob voidlottery pot");
    }

    @Test
    void tickets() {
        run("as Alice voidlottery buy 2");
        expect("[Bob] §6[VoidLottery] §eTienes 0 boleto(s).", "as Bob voidlottery tickets");
        expect("Solo los jugadores", "voidlottery tickets");
    }

    @Test
    void draw() {
        run("as Alice voidlottery buy 2");
        // Alice paid 200.0 and wins the whole 200.0 pot, so she is back at 1000.0, and both her
        // tickets and the pot are cleared.
        expect("Sorteo forzado.\n[Broadcast] §6Alice ganó 200.0 en la lotería con 2 boleto(s)", "voidlottery draw");
        expect("Alice: 1000.0\n[Alice] §6[VoidLottery] §eTienes 0 boleto(s).\n§6[VoidLottery] §eBote: 0.0 con 0",
                "balance Alice", "as Alice voidlottery tickets", "voidlottery pot");
    }

    @Test
    void drawNeedsEnoughTicketsAndAnAdmin() throws Exception {
        // Even with a minimum of zero, a round with no tickets sold is refused.
        config("min-tickets-to-draw", "0");
        expect("No hay boletos suficientes", "voidlottery draw");
        config("min-tickets-to-draw", "2");
        run("as Alice voidlottery buy 1");
        expect("No tienes permiso", "as Alice voidlottery draw");
        // Alice's 1 ticket is below the minimum of 2, and the refused draw leaves both the pot and
        // her ticket in place.
        expect("No hay boletos suficientes para el sorteo.\n§6[VoidLottery] §eBote: 100.0 con 1", "voidlottery draw", "voidlottery pot");
    }

    @Test
    void partialPrizeStillClearsTheWholePot() throws Exception {
        // Half of the 200.0 pot, 100.0, goes to Alice, who ends on 800.0 + 100.0 = 900.0, while
        // the pot still drops to 0.0.
        config("winner-percentage", "50");
        run("as Alice voidlottery buy 2");
        expect("Alice ganó 100.0", "voidlottery draw");
        expect("Alice: 900.0\n§6[VoidLottery] §eBote: 0.0", "balance Alice", "voidlottery pot");
    }

    @Test
    void reload() throws Exception {
        assertTrue(config("ticket-price", "25.5").contains("Configuración recargada."));
        // 2 × 25.5 = 51.0 shows that the reloaded price applies without a restart.
        expect("por 51.0", "as Alice voidlottery buy 2");
        expect("No tienes permiso", "as Alice voidlottery reload");
    }

    @Test
    void autoDraw() throws Exception {
        run("as Alice voidlottery buy 2");
        // The first automatic draw lands exactly on tick 72000. With interval-minutes at 1 it
        // lands on tick 1200 below, so one minute counts as 1200 ticks.
        assertEquals("", ticks(71999));
        assertTrue(ticks(1).contains("Alice ganó 200.0"));
        config("interval-minutes", "1");
        run("as Alice voidlottery buy 1");
        // Covers one 1200-tick interval and half of another while Alice holds a single ticket, and
        // nothing at all may be printed meanwhile.
        assertEquals("", ticks(1800));
        // The reload restarts the interval: a task left from before would draw 600 ticks earlier.
        run("voidlottery reload", "as Alice voidlottery buy 1");
        assertEquals("", ticks(1199));
        assertTrue(ticks(1).contains("Alice ganó 200.0"));
        // Once the key is set to false, a full 1200-tick interval with 2 tickets sold prints
        // nothing.
        config("enabled", "false");
        run("as Alice voidlottery buy 2");
        assertEquals("", ticks(1200));
    }

    @Test
    void tabCompletion() {
        // A player who is not op sees only the three player subcommands, and "T" still matches
        // tickets.
        assertEquals("[buy, pot, tickets]\n", run("tab Alice voidlottery "));
        assertEquals("[tickets]\n", run("tab Alice voidlottery T"));
        // The trailing space yields an empty last argument, so buy offers its suggested amounts.
        assertEquals("[1, 5, 10]\n", run("tab Alice voidlottery buy "));
        assertEquals("[]\n", run("tab Alice voidlottery pot "));
        assertEquals("[buy, pot, tickets, draw, reload]\n", run("op Alice", "tab Alice voidlottery "));
    }

    @Test
    void persistence() throws Exception {
        run("as Alice voidlottery buy 3");
        // The old server is never stopped, so its plugin's onDisable does not run. The 3 tickets
        // and the 300.0 pot come back only from what was already written to data.yml.
        start(true);
        expect("Tienes 3 boleto(s).\n§6[VoidLottery] §eBote: 300.0 con 3", "as Alice voidlottery tickets", "voidlottery pot");
        run("voidlottery draw");
        // After the draw and another restart the pot reads 0.0, so the cleared round was stored
        // too.
        start(true);
        expect("Bote: 0.0 con 0", "voidlottery pot");
    }
}
