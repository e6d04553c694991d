/*
 * Drives contacts, calls and the Messenger end to end through one shared GameHarness, acting as
 * one player at a time. Each step clicks drawn strings or types keys. Each check reads the client
 * screen, the data stored in a player's phone item on the server, or the console output that
 * harness.click and harness.run return. That output shows payloads sent to named players and each
 * player's voice group. The harness is static and shared, so every test joins its own players
 * under names no other test uses.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * Contacts, the Phone app, voice calls through the Simple Voice Chat stand-in, and the Messenger.
 */
class CallsTest {
    /**
     * Shared by every test and helper; it is set once before any test runs.
     */
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // Started with "voice" so the call tests can read each player's voice group back through
        // the console's voice command.
        harness = GameHarness.start("voice");
    }

    @Test
    void contactsAppSavesEditsBlocksAndDeletes() throws Exception {
        harness.joinWithPhone("Cora", 0);
        harness.openApp("Contacts");
        // Typed in national form with a leading 0; the store keeps it as 436641234567 and the list
        // shows it as +43 664 123 4567.
        saveContact("Dan", "0664 1234567");
        assertEquals(List.of(new ContactCard("Dan", "436641234567", "")), PhoneDataStore.contacts(harness.serverPhone("Cora")));
        assertTrue(harness.shows("+43 664 123 4567"));

        harness.click("Block");
        assertTrue(PhoneDataStore.isBlocked(harness.serverPhone("Cora"), "436641234567"));
        // A tick sends the block to the client now, so that sync cannot land after the unblock.
        harness.run("tick 1");
        // After the block, the row's button reads Unblk; clicking it clears the stored block and
        // brings back the Block label.
        harness.click("Unblk");
        assertFalse(PhoneDataStore.isBlocked(harness.serverPhone("Cora"), "436641234567"));
        assertTrue(harness.shows("Block"));

        // Editing loads the formatted number; saving overwrites the same contact rather than adding one.
        harness.click("Dan");
        // Three backspaces remove the three letters of "Dan" from the name field before the new
        // name is typed; ENTER saves.
        harness.run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type Daniel", "key ENTER");
        assertEquals(List.of(new ContactCard("Daniel", "436641234567", "")), PhoneDataStore.contacts(harness.serverPhone("Cora")));

        harness.click("Daniel");
        harness.click("Delete");
        assertEquals(List.of(), PhoneDataStore.contacts(harness.serverPhone("Cora")));
        assertFalse(harness.shows("Daniel"));

        // Without a name the server keeps nothing.
        harness.click("+");
        // clickLast picks the Number field rather than its label, and the Name field is left
        // empty.
        clickLast("Number");
        harness.run("type 06647654321");
        harness.click("Save");
        assertEquals(List.of(), PhoneDataStore.contacts(harness.serverPhone("Cora")));
    }

    @Test
    void dialingANumberRingsTheCallee() throws Exception {
        harness.joinWithPhone("Fay", 2);
        // The player joined last is the one the following clicks drive, so Eli is the caller here.
        harness.joinWithPhone("Eli", 0);
        String fay = number("Fay");
        harness.openApp("Phone");
        emptyDialer();
        // Collects the output of every key press and of Call, since the incoming-call payload
        // appears in the output of the click that sends it.
        StringBuilder printed = new StringBuilder();
        for (char digit : fay.toCharArray()) {
            printed.append(harness.click(String.valueOf(digit)));
        }
        assertTrue(harness.shows(fay));
        printed.append(harness.click("Call"));
        assertTrue(printed.toString().contains("[to Fay] PhoneDataSyncPayload[channel=phone.incoming, success=true, message="));
        // The incoming payload ends with the caller's name and canonical number, separated by
        // bars.
        assertTrue(printed.toString().contains("|Eli|" + number("Eli") + "]"));
        assertTrue(harness.shows("Ringing 1 participant(s)..."));
        assertEquals("outgoing", PhoneDataStore.recents(harness.serverPhone("Eli")).get(0).direction());
        // The callee's phone now lists the caller as its first contact, and each side records the
        // call with its own direction.
        assertEquals(new ContactCard("Eli", number("Eli")), PhoneDataStore.contacts(harness.serverPhone("Fay")).get(0));
        assertEquals("incoming", PhoneDataStore.recents(harness.serverPhone("Fay")).get(0).direction());
    }

    @Test
    void groupCallRingsEveryNumberAndJoinsAllWhoAccept() throws Exception {
        harness.joinWithPhone("Hal", 2);
        harness.joinWithPhone("Ivy", 4);
        harness.joinWithPhone("Gus", 0);
        harness.openApp("Contacts");
        // Saving both numbers makes the Phone app's Contacts tab list them, each with an Add
        // button.
        saveContact("Hal", number("Hal"));
        saveContact("Ivy", number("Ivy"));
        harness.click("< Back");
        harness.click("Phone");
        harness.click("Contacts");
        clickInRow("Hal", "Add");
        // Each Add queues one number, and the start button counts them: two adds give "(2)".
        clickInRow("Ivy", "Add");
        String rung = harness.click("Start Group Call (2)");
        assertTrue(rung.contains("[to Hal] PhoneDataSyncPayload[channel=phone.incoming"));
        assertTrue(rung.contains("[to Ivy] PhoneDataSyncPayload[channel=phone.incoming"));
        assertTrue(harness.shows("Ringing 2 participant(s)..."));

        // Each callee in turn becomes the acting player, opens the ringing phone and accepts with
        // Yes.
        harness.run("as Hal");
        harness.openPhone();
        harness.click("Yes");
        harness.run("as Ivy");
        harness.openPhone();
        // The second acceptance connects everyone: the caller plus two callees make 3
        // participants.
        assertTrue(harness.click("Yes").contains("Group call connected (3 participants)."));
        assertTrue(voiceOf("Gus").startsWith("connected group nexusphone-call-"));
        assertEquals(voiceOf("Gus"), voiceOf("Hal"));
        assertEquals(voiceOf("Gus"), voiceOf("Ivy"));

        // A participant's hang up ends the call for everyone.
        harness.click("Hang Up");
        for (String name : List.of("Gus", "Hal", "Ivy")) {
            assertEquals("connected no group", voiceOf(name));
        }
    }

    @Test
    void callFromABlockedNumberIsRefused() throws Exception {
        harness.joinWithPhone("Jay", 2);
        harness.joinWithPhone("Kim", 0);
        harness.openApp("Contacts");
        saveContact("Jay", number("Jay"));
        harness.click("Block");
        // Kim blocked Jay in Kim's own contacts, so Jay's call ends on the server and no payload
        // reaches Kim.
        String printed = call("Jay", number("Kim"));
        assertTrue(harness.shows("Call blocked or no reachable"));
        assertFalse(printed.contains("[to Kim]"));
    }

    @Test
    void acceptedCallRingsJoinsOneVoiceGroupAndHangUpLeavesIt() throws Exception {
        harness.joinWithPhone("Ned", 2);
        harness.joinWithPhone("Max", 0);
        call("Max", number("Ned"));
        // The ringtone stays silent for 2.5 s after any earlier ring in this JVM.
        harness.run("wait 2600");
        // Switching to Ned prints the ringtone played for him.
        assertTrue(harness.run("as Ned").contains("[sound] nexusphone:ringtone"));
        harness.openPhone();
        assertTrue(harness.shows("Incoming Call"));
        // draws matches exact strings, so this finds the caller's name on the incoming-call
        // screen, not inside a longer line.
        assertTrue(draws("Max"));

        // Accepting sends the caller the active-call payload and moves both players into the same
        // voice group.
        assertTrue(harness.click("Yes").contains("[to Max] PhoneDataSyncPayload[channel=phone.call.active, success=true"));
        assertTrue(voiceOf("Max").startsWith("connected group nexusphone-call-"));
        assertEquals(voiceOf("Max"), voiceOf("Ned"));
        assertTrue(harness.shows("Connected"));

        // Hanging up sends the caller a clear payload and takes both players out of the group.
        assertTrue(harness.click("Hang Up").contains("[to Max] PhoneDataSyncPayload[channel=phone.call.clear"));
        assertEquals("connected no group", voiceOf("Max"));
        assertEquals("connected no group", voiceOf("Ned"));
        assertFalse(harness.shows("Connected"));
    }

    @Test
    void declinedCallTellsTheCallerAndConnectsNobody() throws Exception {
        harness.joinWithPhone("Pia", 2);
        harness.joinWithPhone("Olu", 0);
        call("Olu", number("Pia"));
        harness.run("as Pia");
        harness.openPhone();
        // Declining sends the caller a failed phone payload with the callee's name, and no voice
        // group is formed.
        assertTrue(harness.click("No").contains("[to Olu] PhoneDataSyncPayload[channel=phone, success=false, message=Pia declined the call.]"));
        assertFalse(harness.shows("Incoming Call"));
        assertEquals("connected no group", voiceOf("Olu"));
        assertEquals("connected no group", voiceOf("Pia"));
    }

    @Test
    void calleeOffVoiceChatGetsTheFailureAndNobodyIsMoved() throws Exception {
        harness.joinWithPhone("Ray", 2);
        harness.joinWithPhone("Quin", 0);
        call("Quin", number("Ray"));
        // Ray leaves voice chat after the ring but before answering, so accepting fails and
        // neither player is moved.
        harness.run("voice Ray off", "as Ray");
        harness.openPhone();
        assertTrue(harness.click("Yes").contains("[to Quin] PhoneDataSyncPayload[channel=phone, success=false, message=Ray is not connected to voice chat.]"));
        assertTrue(harness.shows("Ray is not connected"));
        assertEquals("connected no group", voiceOf("Quin"));
    }

    @Test
    void callRulesRefuseSelfEmptyRepeatedAndUnknownNumbers() throws Exception {
        harness.joinWithPhone("Tia", 2);
        // Dialing one's own number matches no other online phone.
        call("Tia", number("Tia"));
        assertTrue(harness.shows("No online NexusPhone users match"));

        harness.joinWithPhone("Sam", 0);
        harness.openApp("Phone");
        emptyDialer();
        // Calling with an empty dialer is rejected before any lookup.
        harness.click("Call");
        assertTrue(harness.shows("Call rejected: enter a"));
        // Even a rejected attempt starts the 3 s cooldown.
        harness.run("type 06641112223", "key ENTER");
        assertTrue(harness.shows("Wait before placing another"));

        harness.joinWithPhone("Uma", 4);
        // Uma dials a number no phone has: the lookup runs and reports no match, and no wait
        // message appears for her.
        call("Uma", "06640000001");
        assertTrue(harness.shows("No online NexusPhone users match"));
        assertFalse(harness.shows("Wait before placing another"));
    }

    @Test
    void textReachesTheRecipientUnlessTheyBlockedTheSender() throws Exception {
        harness.joinWithPhone("Wes", 2);
        harness.joinWithPhone("Vic", 0);
        harness.openApp("Contacts");
        saveContact("Wes", number("Wes"));
        harness.click("< Back");
        harness.click("Messenger");
        // Wes is Vic's only contact; sending returns the messages payload delivered to Wes.
        assertTrue(harness.run("type Hello Wes", "key ENTER").contains("[to Wes] PhoneDataSyncPayload[channel=messages, success=true, message=New message from Vic: Hello Wes]"));
        // The recipient's thread is keyed by the sender's canonical number and holds incoming
        // messages, while the sender's copy is outgoing.
        List<PhoneDataStore.PhoneMessage> received = PhoneDataStore.messages(harness.serverPhone("Wes"), number("Vic"));
        assertEquals(1, received.size());
        assertEquals("Hello Wes", received.get(0).body());
        assertFalse(received.get(0).outgoing());
        assertTrue(PhoneDataStore.messages(harness.serverPhone("Vic"), number("Wes")).get(0).outgoing());

        harness.run("as Wes");
        harness.openApp("Messenger");
        // Exact strings: the chip and the bubble, not the "New message" banner.
        assertTrue(draws("Vic"));
        assertTrue(draws("Hello Wes"));
        harness.click("< Back");
        harness.click("Contacts");
        // This blocks Vic in Wes's contacts, as the refused message below shows.
        harness.click("Block");

        harness.run("as Vic");
        harness.openApp("Messenger");
        assertFalse(harness.run("type Still there?", "key ENTER").contains("[to Wes]"));
        assertTrue(harness.shows("Message blocked by"));
        // The refused text is not stored: Wes still holds only the first message.
        assertEquals(1, PhoneDataStore.messages(harness.serverPhone("Wes"), number("Vic")).size());
    }

    @Test
    void longConversationStaysInsideTheChatArea() throws Exception {
        harness.joinWithPhone("Yul", 0);
        // Writes the contact and nine messages straight into Yul's phone item on the server
        // thread, skipping the UI.
        harness.game.server().runAndWait(() -> {
            ContactCard zoe = new ContactCard("Zoe", "06641112223");
            PhoneDataStore.addContact(harness.player("Yul").getMainHandItem(), zoe);
            for (int index = 1; index <= 9; index++) {
                // Even indexes are outgoing and odd ones incoming, so the thread alternates from
                // message 1 to message 9.
                PhoneDataStore.addMessage(harness.player("Yul").getMainHandItem(), zoe, "message number " + index, index % 2 == 0, "text");
            }
        });
        // One tick brings the written data to the client before the app opens.
        harness.run("tick 1");
        harness.openApp("Messenger");
        List<GameHarness.Drawn> drawn = harness.screen();
        GameHarness.Drawn title = drawn.stream().filter(candidate -> candidate.text().equals("Messages")).findFirst().orElseThrow();
        GameHarness.Drawn chip = drawn.stream().filter(candidate -> candidate.text().equals("chat")).findFirst().orElseThrow();
        // The title sits 2 and the chip's label 58 below the app's top, the chat area's inner top 94
        // and a bubble's text 7 below the bubble's top: no bubble text is above top + 101.
        double top = title.y() + (chip.y() - title.y()) * 99.0 / 56.0;
        assertTrue(draws("message number 9"));
        // The last message must be drawn, and no message text may sit above the chat area's top;
        // one pixel of slack allows for rounding.
        assertTrue(drawn.stream().filter(candidate -> candidate.text().startsWith("message number")).allMatch(candidate -> candidate.y() >= top - 1), drawn.toString());
    }

    private static String number(String name) {
        // Reads the number from the player's phone item on the server, in the stored form the
        // assertions compare against, such as 436641234567.
        return PhoneDataStore.canonicalNumber(harness.serverPhone(name));
    }

    /** What the console `voice` prints for the player: connected or not, and the group. */
    private static String voiceOf(String name) {
        // Throws if the console prints no line for that player.
        String line = harness.run("voice").lines().filter(printed -> printed.startsWith("[voice] " + name + " ")).findFirst().orElseThrow();
        // Returns what follows the name, such as "connected no group".
        return line.substring(("[voice] " + name + " ").length());
    }

    /** The Phone app keeps its tab and dialed digits between openings: back to an empty dialer. */
    private static void emptyDialer() throws IOException {
        harness.click("Dial");
        // Eighteen presses are more than any number dialed here, which have at most twelve digits.
        for (int press = 0; press < 18; press++) {
            harness.run("key BACKSPACE");
        }
    }

    /** As the caller, opens the Phone app and dials the number with the keyboard. */
    private static String call(String caller, String number) throws IOException {
        harness.run("as " + caller);
        harness.openApp("Phone");
        emptyDialer();
        // ENTER places the call; the returned output lets tests look for payloads or their
        // absence.
        return harness.run("type " + number, "key ENTER");
    }

    /** In the open Contacts app: + then the Name and Number fields, then Save. */
    private static void saveContact(String name, String number) throws IOException {
        harness.click("+");
        clickLast("Name");
        harness.run("type " + name);
        clickLast("Number");
        harness.run("type " + number);
        harness.click("Save");
    }

    private static boolean draws(String text) throws IOException {
        return harness.screen().stream().anyMatch(drawn -> drawn.text().equals(text));
    }

    /** The last drawn string equal to the text: a field's placeholder is drawn after its label. */
    private static void clickLast(String text) throws IOException {
        List<GameHarness.Drawn> drawn = harness.screen().stream().filter(candidate -> candidate.text().equals(text)).toList();
        // Throws if nothing matches, because get(-1) is out of range.
        harness.click(drawn.get(drawn.size() - 1));
    }

    /** Clicks the button with this label nearest in height to the row showing the name. */
    private static void clickInRow(String name, String label) throws IOException {
        List<GameHarness.Drawn> drawn = harness.screen();
        // The first drawn copy of the name gives the row's height.
        int rowY = drawn.stream().filter(candidate -> candidate.text().equals(name)).findFirst().orElseThrow().y();
        // Choosing by least vertical distance picks the button on the name's own row when several
        // rows each show the same label.
        harness.click(drawn.stream().filter(candidate -> candidate.text().equals(label))
                .min(Comparator.comparingInt(candidate -> Math.abs(candidate.y() - rowY))).orElseThrow());
    }
}
