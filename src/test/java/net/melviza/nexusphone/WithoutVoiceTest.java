/*
 * Alex types Bea's phone number and presses Enter, which sends Bea an incoming-call payload. Bea
 * then opens her phone and taps Yes, and the server replies to Alex with a failed phone payload.
 * The test ends by checking that the failure message is drawn on screen.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * A call accepted while Simple Voice Chat isn't loaded.
 */
class WithoutVoiceTest {
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = GameHarness.start();
    }

    @Test
    void acceptedCallReportsVoiceChatNotActive() throws Exception {
        harness.joinWithPhone("Bea", 2);
        harness.joinWithPhone("Alex", 0);
        String bea = PhoneDataStore.canonicalNumber(harness.serverPhone("Bea"));
        harness.run("use", "wait 200");
        harness.click("Phone");
        assertTrue(harness.run("type " + bea, "key ENTER").contains("[to Bea] PhoneDataSyncPayload[channel=phone.incoming"));
        // The commands from here on act as Bea.
        harness.run("as Bea", "use", "wait 200");
        assertTrue(harness.click("Yes").contains("[to Alex] PhoneDataSyncPayload[channel=phone, success=false, message=Simple Voice Chat is not active.]"));
        assertTrue(harness.shows("Simple Voice Chat is not"));
    }
}
