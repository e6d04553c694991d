/*
 * Drives the phone through a game harness started without the Numismatics mod. It covers the App
 * Store and its secret codes, the hidden police, permit, admin and AI apps, and the server's
 * refusals of packets sent by a client that skips the apps' own checks. Each test joins players,
 * acts through clicks, typed text and ticks, then checks the text drawn on screen, the latest
 * message the client stored for a channel, or the server's phone and identity stores. The AI tests
 * depend on GeminiStandIn being started with the same key that the config file holds.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.melviza.nexusphone.client.phone.AppRegistry;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import net.melviza.nexusphone.phone.PlayerIdentityStore;

import standin.GeminiStandIn;

/**
 * The store, the hidden apps behind codes, and the apps they unlock, driven through the phone screen.
 */
class AppsTest {
    /**
     * One game runs for the whole class, so server state carries over between tests; that is why
     * each test joins players under new names.
     */
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary game folder. The common config is written before the game starts, so
        // the Gemini key is read when the mod loads.
        Path dir = Files.createTempDirectory("nexusphone");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/nexusphone-common.toml"), key("test-key"));
        // Started with the key the config holds; the wrong-key test later expects HTTP 400 when
        // the two differ.
        GeminiStandIn.start("test-key");
        harness = GameHarness.start(dir);
    }

    /** Fresh app instances (their fields) for each test, as after a restart; opening the phone registers them again. */
    @BeforeEach
    void freshApps() {
        AppRegistry.clear();
    }

    // Job 14
    @Test
    void storeInstallsOnTheServersPhoneAndKestrelUnlocksAdminTools() throws IOException {
        // The second argument is the player's x position. Tests that use proximity, such as the
        // police scan, rely on this spacing.
        harness.joinWithPhone("Stella", 0);
        harness.openApp("Store");
        // Read from the server's copy of the phone, so the before and after sets show what the
        // server stored.
        Set<ResourceLocation> before = installed("Stella");
        harness.click("Get");
        harness.run("tick 1");
        Set<ResourceLocation> added = new HashSet<>(installed("Stella"));
        added.removeAll(before);
        // Exactly one app must be new after Get, whichever app the store offers; the set's text is
        // the failure message.
        assertEquals(1, added.size(), added.toString());
        // The notice names the app by its path, so an app nexusphone:x gives "Installed x.".
        assertSeen("Installed " + added.iterator().next().getPath() + ".");

        // "orbit" is refused here, and the next test shows that the server refuses it too.
        harness.click("+");
        harness.run("type orbit", "key ENTER", "tick 1");
        assertSeen("Invalid or already-used secret code.");
        // Escape leaves the code entry, so the + button can be clicked again.
        harness.run("key ESCAPE");
        harness.click("+");
        harness.run("type kestrel", "key ENTER", "tick 1");
        assertTrue(installed("Stella").contains(app("admin_tools")));
        assertSeen("Secret app unlocked: admin_tools.");
        // The next syncs copy the server's phone over the client's: the app stays.
        harness.run("tick 2", "escape", "use", "wait 200");
        assertTrue(harness.screen().stream().anyMatch(drawn -> drawn.text().equals("Admin")));
        assertTrue(installed("Stella").contains(app("admin_tools")));
    }

    @Test
    void theServerRefusesWrongCodesAndHiddenAppsThroughTheInstallButton() throws IOException {
        harness.joinWithPhone("Rex", 100);
        harness.openApp("Store");
        Set<ResourceLocation> before = installed("Rex");
        harness.click("+");
        harness.run("type letmein", "key ENTER", "tick 1");
        assertSeen("Invalid or already-used secret code.");
        harness.run("key ESCAPE");
        // An older client that still sends "orbit" gets nothing from the server.
        clientSends(() -> NexusPhoneClientPackets.phoneAction("store.secret", "orbit"));
        assertSeen("Secret code rejected.");
        // A hidden app cannot be installed by id alone; the server points to the code entry
        // instead.
        clientSends(() -> NexusPhoneClientPackets.installApp(app("admin_tools")));
        assertEquals("Install failed: enter the secret code in the App Store.", client("store"));
        // An id outside the nexusphone namespace is refused as invalid.
        clientSends(() -> NexusPhoneClientPackets.installApp(ResourceLocation.parse("other:bank")));
        assertEquals("Install failed: invalid app.", client("store"));
        // None of the refused requests changed the server's installed set.
        assertEquals(before, installed("Rex"));
        // A used code is refused on the phone before anything is sent.
        harness.click("+");
        // Uses kestrel once, then closes and reopens the phone and the Store before trying the
        // code again.
        harness.run("type kestrel", "key ENTER", "tick 1", "escape", "use", "wait 200");
        harness.click("Store");
        harness.click("+");
        // The same code in upper case is refused as well.
        harness.run("type KESTREL", "key ENTER", "tick 1");
        assertSeen("Invalid or already-used secret code.");
    }

    // Job 22
    @Test
    void nexusLabsAndAdminToolsOpenAfterTheirCodes() throws IOException {
        harness.joinWithPhone("Lara", 200);
        harness.openApp("Store");
        harness.click("+");
        // The typed text carries a leading and a trailing space and a capital N; the check below
        // expects it still to unlock nexus_labs.
        harness.run("type  Nexus ", "key ENTER", "tick 1");
        harness.click("+");
        harness.run("type kestrel", "key ENTER", "tick 1");
        assertTrue(installed("Lara").containsAll(List.of(app("nexus_labs"), app("admin_tools"))));
        harness.run("escape");
        // Labs and Admin are the home-screen labels of the two unlocked apps, and each shows its
        // own unlocked text.
        harness.openApp("Labs");
        assertTrue(harness.shows("Experimental tools unlocked."));
        harness.click("< Back");
        harness.click("Admin");
        assertTrue(harness.shows("Project-exclusive controls."));
    }

    // Job 19
    @Test
    void policeScanWantedToggleAndFine() throws IOException {
        // The two players stand 3 units apart along x, close enough for the closest-ID scan to
        // find the target.
        harness.joinWithPhone("Sam", 303);
        harness.joinWithPhone("Olive", 300);
        install("Olive", "police");
        harness.openApp("Police");
        harness.click("Scan Closest ID");
        // A player with no registered identity scans with placeholders in every field.
        assertSeen("Sam | ID: Unregistered | Born: unknown | Wanted: no | Licenses: none");
        // Clicking a field by its placeholder focuses it before typing.
        harness.click("Target player");
        harness.run("type Sam");
        harness.click("Toggle Wanted");
        assertSeen("Sam wanted status: wanted.");
        // Checks the server's identity store on the server thread, not only the notice.
        harness.game.server().runAndWait(() -> assertTrue(PlayerIdentityStore.isWanted(harness.game.server(), harness.player("Sam").getUUID())));
        harness.click("Scan Closest ID");
        assertSeen("Wanted: yes");
        harness.click("Toggle Wanted");
        assertSeen("Sam wanted status: clear.");

        // Op is granted only now, because issuing a fine needs it, as the next test shows.
        harness.run("op Olive");
        harness.click("Fine quantity");
        harness.run("type 5x");
        harness.click("Violation reason");
        harness.run("type Speeding");
        harness.click("Cogs");
        // click returns the text of what was sent during the click, including payloads addressed
        // to each player, which the last assertion searches.
        String sent = harness.click("Issue Fine");
        // Without Create: Numismatics the fine reaches the bank bridge, which refuses it for both sides.
        assertSeen("Create: Numismatics is not loaded");
        assertTrue(sent.contains("[to Sam] PhoneDataSyncPayload[channel=banking, success=false"), sent);
    }

    @Test
    void policeRefusesBadFinesAndEmptyScans() throws IOException {
        // These two players stand 50 units apart, and the scan finds nobody.
        harness.joinWithPhone("Zed", 450);
        harness.joinWithPhone("Quinn", 400);
        install("Quinn", "police");
        harness.openApp("Police");
        harness.click("Scan Closest ID");
        assertSeen("No nearby player to scan.");
        // The officer targets itself; without op, the fine is refused before the target is looked
        // at.
        typeInto("Target player", "Quinn");
        typeInto("Fine quantity", "5");
        harness.click("Issue Fine");
        assertSeen("Fines need server operator permission.");
        harness.run("op Quinn");
        harness.click("Issue Fine");
        // With op, the target check runs, and naming the officer itself is answered as not online.
        assertSeen("Target player is not online.");
        // typeInto clicks the field by its current text; five backspaces clear the old name before
        // Zed is typed.
        typeInto("Quinn", "\b\b\b\b\bZed");
        // One backspace empties the quantity, which the server reports as an invalid amount.
        typeInto("5", "\b");
        harness.click("Issue Fine");
        assertSeen("Fine amount is invalid.");
    }

    @Test
    void hiddenAppActionsAreRefusedOnPhonesWithoutTheApp() throws IOException {
        harness.joinWithPhone("Nina", 500);
        // Each action goes straight out as a packet from a phone with none of the hidden apps;
        // each refusal arrives on that app's own channel.
        clientSends(() -> NexusPhoneClientPackets.phoneAction("police.wanted.toggle", "Nina"));
        assertEquals("Police app is not unlocked on this phone.", client("police"));
        clientSends(() -> NexusPhoneClientPackets.phoneAction("permit.submit", "Shed|1 day"));
        assertEquals("Bauamt app is not unlocked on this phone.", client("permits"));
        clientSends(() -> NexusPhoneClientPackets.phoneAction("permit.approve", "0"));
        assertEquals("Approval terminal is not unlocked on this phone.", client("permits.dashboard"));
        clientSends(() -> NexusPhoneClientPackets.phoneAction("admin.pin.view", "Nina"));
        assertEquals("Admin dashboard is not unlocked on this phone.", client("admin"));
    }

    // Job 20
    @Test
    void permitsAreSubmittedListedApprovedAndRejectedRowByRow() throws IOException {
        harness.joinWithPhone("Pia", 600);
        install("Pia", "building_permit", "construction_approval");
        harness.openApp("Bauamt");
        submitPermit("Barn", "3 days");
        // submitPermit ends with a tick, so the server's answer is already stored on the permits
        // channel.
        assertEquals("Building permit submitted at current XYZ.", client("permits"));
        assertSeen("Building permit submitted");
        harness.click("< Back");
        harness.click("Approvals");
        harness.click("Sync");
        // A dashboard row reads owner @ x,y,z [status] description; the player stands at x 600.
        assertEquals("Pia @ 600.0,0.0,0.0 [pending] Barn", client("permits.dashboard"));
        assertSeen("Pia @ 600.0");
        // OK approves the only pending row, and the synced text changes in place.
        harness.click("OK");
        assertEquals("Pia @ 600.0,0.0,0.0 [approved] Barn", client("permits.dashboard"));

        harness.click("< Back");
        harness.click("Bauamt");
        submitPermit("Tower", "1 week");
        harness.click("< Back");
        harness.click("Approvals");
        harness.click("Sync");
        // Rows come newest first: Tower above Barn.
        assertEquals("Pia @ 600.0,0.0,0.0 [pending] Tower\nPia @ 600.0,0.0,0.0 [approved] Barn", client("permits.dashboard"));
        assertEquals(2, harness.screen().stream().filter(drawn -> drawn.text().startsWith("Pia @")).count());
        // Each row draws its own No button, and the second one belongs to the Barn row.
        List<GameHarness.Drawn> no = harness.screen().stream().filter(drawn -> drawn.text().equals("No")).toList();
        assertEquals(2, no.size());
        // Clicks 2 and 3 pixels inside the second No label, which rejects Barn and leaves Tower
        // pending.
        harness.run("click " + (no.get(1).x() + 2) + " " + (no.get(1).y() + 3));
        assertEquals("Pia @ 600.0,0.0,0.0 [pending] Tower\nPia @ 600.0,0.0,0.0 [rejected] Barn", client("permits.dashboard"));
        // The server's list keeps submission order, so Barn is first; its tab-separated record
        // ends with description, estimate and status.
        harness.game.server().runAndWait(() -> assertTrue(PlayerIdentityStore.permits(harness.game.server()).getFirst().endsWith("\tBarn\t3 days\trejected")));
    }

    @Test
    void permitRequestsNeedADescriptionAndAnExistingRow() throws IOException {
        harness.joinWithPhone("Ben", 700);
        install("Ben", "building_permit", "construction_approval");
        harness.openApp("Bauamt");
        // An empty description skips that field, so only the estimate is filled.
        submitPermit("", "2 days");
        assertEquals("Permit needs a structure description and estimated time.", client("permits"));
        // Row index 99 is not in the permit list.
        clientSends(() -> NexusPhoneClientPackets.phoneAction("permit.approve", "99"));
        assertEquals("Permit row is no longer available.", client("permits.dashboard"));
    }

    // Job 21
    @Test
    void adminDashboardSetsIdLicenseShowsPinAndReportsMissingNumismatics() throws IOException {
        harness.joinWithPhone("Tina", 800);
        // Sets the target's PIN directly on the server's phone, so the admin's view has a value to
        // show.
        harness.game.server().runAndWait(() -> PhoneDataStore.setPin(harness.player("Tina").getMainHandItem(), "4321"));
        harness.joinWithPhone("Adam", 850);
        install("Adam", "admin_dashboard");
        harness.run("op Adam");
        // Master is the home-screen label of the admin_dashboard app installed above.
        harness.openApp("Master");
        typeInto("Player", "Tina");
        typeInto("First name", "Tina");
        typeInto("Last name", "Turner");
        typeInto("Birthdate", "1990-01-01");
        String sent = harness.click("Force Save ID");
        assertSeen("Updated ID for Tina.");
        assertTrue(sent.contains("[to Tina] PhoneDataSyncPayload[channel=id_card, success=true, message=Your roleplay ID was updated by an admin.]"), sent);

        // Picks the truck license before the grant.
        harness.click("truck");
        sent = harness.click("Grant truck");
        assertSeen("Granted truck license for Tina.");
        assertTrue(sent.contains("Your truck license was granted."), sent);
        PlayerIdentityStore.Identity[] identity = new PlayerIdentityStore.Identity[1];
        // A one-element array carries the identity out of the server-thread lambda, which cannot
        // assign a local variable.
        harness.game.server().runAndWait(() -> identity[0] = PlayerIdentityStore.identity(harness.player("Tina")));
        assertEquals("Tina Turner", identity[0].displayName());
        assertEquals("1990-01-01", identity[0].birthdate());
        assertTrue(identity[0].truckLicense() && !identity[0].carLicense());

        harness.click("View Target PIN");
        assertSeen("Tina phone PIN: 4321");

        // This harness runs without Numismatics, so the currency grant fails and the target also
        // gets a failed banking sync.
        typeInto("Spurs to add", "50");
        sent = harness.click("Add Currency");
        assertEquals("Create: Numismatics is not loaded; cannot grant live currency.", client("admin"));
        assertTrue(sent.contains("[to Tina] PhoneDataSyncPayload[channel=banking, success=false, message=Create: Numismatics is not loaded"), sent);
    }

    @Test
    void adminActionsNeedAnOperatorAnOnlineTargetAndAnAmount() throws IOException {
        harness.joinWithPhone("Ada", 900);
        install("Ada", "admin_dashboard");
        harness.openApp("Master");
        typeInto("Player", "Ada");
        typeInto("Spurs to add", "50");
        // Without op, every admin action, including the PIN view, is refused with the same
        // message.
        for (String action : List.of("View Target PIN", "Add Currency", "Force Save ID", "Grant car")) {
            harness.click(action);
            assertEquals("Admin dashboard needs server operator permission.", client("admin"), action);
        }
        // Clears the player and amount fields, so the next checks run on empty input.
        typeInto("Ada", "\b\b\b");
        typeInto("50", "\b\b");
        harness.run("op Ada");
        harness.click("View Target PIN");
        // An empty player name is answered as not online.
        assertEquals("Target player is not online.", client("admin"));
        typeInto("Player", "Ada");
        harness.click("View Target PIN");
        // With op and itself as the target, the admin can view the PIN; none was set on this
        // phone.
        assertEquals("Ada phone PIN: not set", client("admin"));
        harness.click("Add Currency");
        // The amount field is still empty, so the grant is refused as invalid.
        assertEquals("Currency grant target or amount is invalid.", client("admin"));
        // Revoking a license the player never held still reports success.
        harness.click("Revoke car");
        assertEquals("Revoked car license for Ada.", client("admin"));
        // Ghost never joined, so the grant is refused.
        typeInto("Ada", "\b\b\bGhost");
        harness.click("Grant car");
        assertEquals("Target player is not online.", client("admin"));
    }

    // Job 23
    @Test
    void aiAssistantAnswersFromGemini() throws IOException {
        harness.joinWithPhone("Ivy", 1000);
        install("Ivy", "ai_assistant");
        harness.openApp("AI");
        // The question has 3 words and 14 characters, and the expected reply echoes both counts.
        harness.run("type Is \"lava\" hot?", "key ENTER");
        // awaitAi polls until the ai channel holds the marker, then returns all drawn text.
        String answer = awaitAi("heard:");
        assertTrue(answer.contains("heard: Is \"lava\" hot? (3 words, 14 characters)"), answer);
        // The placeholder shows again, so the input box was cleared after the question was sent.
        assertSeen("Ask...");
    }

    @Test
    void aiAssistantExplainsEmptyQuestionsMissingAndWrongKeys() throws Exception {
        harness.joinWithPhone("Kai", 1100);
        install("Kai", "ai_assistant");
        harness.openApp("AI");
        // Sent as a packet, a question of spaces only is refused before any request is made.
        clientSends(() -> NexusPhoneClientPackets.askAi("   "));
        assertSeen("Ask me something first.");
        Path common = harness.dir.resolve("config/nexusphone-common.toml");
        try {
            // With an empty key in the reloaded config, the service answers without sending a
            // request.
            reloadCommon(common, key(""));
            harness.run("type Hello", "key ENTER");
            assertTrue(awaitAi("Gemini API key").contains("Add a Gemini API key in config to use the AI Assistant."));
            // A key that differs from the one GeminiStandIn was started with gets HTTP 400.
            reloadCommon(common, key("wrong-key"));
            harness.run("type Hello", "key ENTER");
            assertTrue(awaitAi("HTTP").contains("The AI Assistant is unavailable (HTTP 400)."));
        } finally {
            // Restores the key that the other tests expect, even when an assertion above fails.
            reloadCommon(common, key("test-key"));
        }
    }

    @Test
    void aiQuestionWaitsOffTheServerThread() throws Exception {
        harness.joinWithPhone("Ike", 1200);
        install("Ike", "ai_assistant");
        harness.openApp("AI");
        // Kept so that the base URL can be restored after the test.
        String gemini = System.getProperty("nexusphone.gemini.baseUrl");
        // Takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the service at the silent socket. Port 0 lets the system pick a free port,
            // and a backlog of 1 queues the connection without accepting it.
            System.setProperty("nexusphone.gemini.baseUrl", "http://127.0.0.1:" + silent.getLocalPort());
            long start = System.nanoTime();
            harness.run("type Hello", "key ENTER", "tick 1");
            // The request timeout is 30 s, so ticking within 5 s shows the server did not wait for
            // the reply.
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "the server ticks while the request waits");
        } finally {
            System.setProperty("nexusphone.gemini.baseUrl", gemini);
        }
        // Closing the socket at the end of the try ends the waiting request, and the app shows the
        // generic failure text.
        assertTrue(awaitAi("could not").contains("The AI Assistant could not get an answer."));
    }

    /**
     * TOML for the common config. The value goes between quotes without escaping, so callers pass
     * plain keys.
     */
    private static String key(String value) {
        return "[nexusPhone]\ngeminiApiKey = \"" + value + "\"\n";
    }

    private static void reloadCommon(Path common, String text) throws IOException {
        Files.writeString(common, text);
        // Reloads only the COMMON config, from the folder that holds the file.
        harness.game.loader().loadConfigs(ModConfig.Type.COMMON, common.getParent(), "common");
    }

    private static String awaitAi(String expected) throws IOException {
        // Up to 100 rounds of 50 ms, about 5 s in all. On timeout it still returns the screen
        // text, so the caller's failure shows what was drawn.
        for (int attempt = 0; attempt < 100 && !client("ai").contains(expected); attempt++) {
            harness.run("wait 50");
        }
        return seen();
    }

    private static void typeInto(String field, String text) throws IOException {
        harness.click(field);
        // A '\b' stands for one backspace; any other character is typed on its own.
        for (char character : text.toCharArray()) {
            harness.run(character == '\b' ? "key BACKSPACE" : "type " + character);
        }
    }

    private static void submitPermit(String description, String estimate) throws IOException {
        harness.click("+");
        // An empty description leaves that field untouched, so the server's refusal can be tested.
        if (!description.isEmpty()) {
            harness.click("Structure description");
            harness.run("type " + description);
        }
        harness.click("Estimated construction time");
        harness.run("type " + estimate);
        harness.click("Submit Request");
        harness.run("tick 1");
    }

    /** Hidden apps as test setup: installed on the server's phone, then synced. */
    private static void install(String name, String... paths) {
        // Installs on the server thread straight into the phone in the main hand, bypassing the
        // store and its codes.
        harness.game.server().runAndWait(() -> {
            for (String path : paths) {
                PhoneDataStore.installApp(harness.player(name).getMainHandItem(), app(path));
            }
        });
        // One tick lets the install reach the client's phone.
        harness.run("tick 1");
    }

    /** Sends from the phone's own packet senders on the client thread, as a client that skips the app's checks would. */
    private static void clientSends(Runnable send) {
        harness.game.client().execute(send);
        harness.run("tick 1");
    }

    private static Set<ResourceLocation> installed(String name) {
        return PhoneDataStore.installedApps(harness.serverPhone(name));
    }

    private static String client(String channel) {
        // Empty when the channel has had no message yet, so equality checks fail with a readable
        // value.
        return PhoneClientData.latest(channel).orElse("");
    }

    private static void assertSeen(String text) throws IOException {
        String seen = seen();
        // On failure, the message is the whole screen text.
        assertTrue(seen.contains(text), seen);
    }

    private static String seen() throws IOException {
        // Every drawn string joined with single spaces.
        return harness.screen().stream().map(GameHarness.Drawn::text).collect(Collectors.joining(" "));
    }

    private static ResourceLocation app(String path) {
        return ResourceLocation.fromNamespaceAndPath("nexusphone", path);
    }
}
