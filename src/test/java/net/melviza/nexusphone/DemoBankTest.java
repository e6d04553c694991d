/*
 * Checks the bank app when Create: Numismatics is not loaded. Two players get phones with the bank
 * app installed. One opens it, sees a fixed demo balance and tries to wire spurs to the other. The
 * banking channel then reports read-only demo banking, and the balance stays the same.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * The bank app without Create: Numismatics: a read-only demo balance.
 */
class DemoBankTest {
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = GameHarness.start();
    }

    @Test
    void demoBalanceIsShownAndWiresAreRefused() throws Exception {
        for (String name : new String[] {"Uma", "Vic"}) {
            harness.joinWithPhone(name, 0);
            harness.game.server().runAndWait(() -> PhoneDataStore.installApp(harness.player(name).getMainHandItem(), ResourceLocation.parse("nexusphone:bank")));
        }
        // Uma uses the phone item to open it and waits 300 ms for the screen.
        harness.run("as Uma", "tick 1", "use", "wait 300");
        harness.click("Bank");
        harness.run("tick 1");
        // The demo figure is fixed per player: 10000 plus the mixed UUID bits modulo 250000.
        UUID id = harness.player("Uma").getUUID();
        // For example, if the XOR of the two halves is 250001, the balance is 10000 + 1 = 10001.
        long demo = 10_000L + Math.abs(id.getMostSignificantBits() ^ id.getLeastSignificantBits()) % 250_000L;
        assertTrue(harness.shows("Demo banking balance: " + demo + " spurs"));

        // Clicks the recipient field by its placeholder and types Vic's displayed number.
        harness.click("+43 664 ...");
        harness.run("type " + PhoneDataStore.displayNumber(harness.serverPhone("Vic")));
        harness.click("1");
        harness.run("type 5");
        harness.click("Wire Spurs");
        // latest gives the newest client-side message on the banking channel, or an empty string
        // if none arrived.
        assertEquals("Create: Numismatics is not loaded; using read-only demo banking.", PhoneClientData.latest("banking").orElse(""));
        assertTrue(harness.shows("Demo banking balance: " + demo + " spurs"));
    }
}
