/*
 * Exercises bank transfers, standing orders, invoices, police fines and the ID card in a game
 * harness started with Numismatics, so money moves between real balances. Players join with the
 * bank, invoices and ID card apps written into the server's phone. They act through clicks and
 * typing in the phone screen. Each result is checked three ways: the latest notice for a channel,
 * the last line of the bank command, and the server's phone or identity stores. Binding a bank
 * card and writing it into a phone's wallet gives that phone a second account. The standing order
 * test runs last because it quits the game.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.NumismaticsBankBridge;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import net.melviza.nexusphone.phone.PlayerIdentityStore;
import net.melviza.nexusphone.phone.StandingOrderStore;

/**
 * Bank, standing orders, invoices and the ID card, with Create: Numismatics loaded.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BankTest {
    /**
     * One game for the whole class; balances and stored orders persist, so each test joins new
     * player names.
     */
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        // Loads Numismatics, unlike the harness in which currency actions are refused.
        harness = GameHarness.start("numismatics");
    }

    /** Joins with a phone that has the bank, invoices and ID card apps (App Store installs, done here as setup). */
    private static void join(String name, int x) {
        harness.joinWithPhone(name, x);
        harness.game.server().runAndWait(() -> {
            for (String app : new String[] {"bank", "invoices", "id_card"}) {
                PhoneDataStore.installApp(harness.player(name).getMainHandItem(), ResourceLocation.fromNamespaceAndPath("nexusphone", app));
            }
        });
        // One tick lets the installs reach the client's phone.
        harness.run("tick 1");
    }

    /** Setup: a bank card bound to the binder's (opened) account is put in the holder's phone wallet. */
    private static void cardInWallet(String binder, String holder) {
        // Opens the binder's bank account. Acting as the binder, it gives the card, selects hotbar
        // slot 1 and binds the card there, then reselects slot 0 and switches back to the holder.
        harness.run("bank " + binder, "as " + binder, "give numismatics:bank_card", "select 1", "bindcard " + binder, "select 0", "as " + holder);
        harness.game.server().runAndWait(() -> {
            // Moves the card out of the binder's slot 1 into wallet slot 0, replacing any card
            // already there.
            ItemStack card = harness.player(binder).getInventory().getItem(1);
            harness.player(binder).getInventory().setItem(1, ItemStack.EMPTY);
            ItemStack phone = harness.player(holder).getMainHandItem();
            SimpleContainer wallet = PhoneDataStore.loadWallet(phone, harness.player(holder).registryAccess());
            wallet.setItem(0, card);
            PhoneDataStore.saveWallet(phone, wallet, harness.player(holder).registryAccess());
        });
        // One tick lets the changed wallet reach the client.
        harness.run("tick 1");
    }

    private static String number(String name) {
        return PhoneDataStore.displayNumber(harness.serverPhone(name));
    }

    private static void open(String name, String app) throws Exception {
        harness.run("as " + name);
        harness.openApp(app);
        // The app asks for a fresh balance every 4 s; the last one may be another player's here.
        harness.run("Bank".equals(app) ? "wait 4100" : "tick 1");
        if ("Bank".equals(app)) {
            // Selecting spurs keeps a denomination chosen in an earlier opening from carrying into
            // this test's form.
            harness.click("Spurs");
        }
    }

    /** Clicks the box under a field's label, clears it and types; the app's form outlives each opening. */
    private static void fill(String label, String text) throws Exception {
        GameHarness.Drawn drawn = harness.screen().stream().filter(candidate -> candidate.text().equals(label)).findFirst().orElseThrow();
        // The input box lies under its label, 4 pixels right of and 20 pixels below where the
        // label text is drawn.
        harness.run("click " + (drawn.x() + 4) + " " + (drawn.y() + 20));
        // 18 backspaces clear any value of up to 18 characters, which covers the phone numbers
        // used here.
        for (int index = 0; index < 18; index++) {
            harness.run("key BACKSPACE");
        }
        // An empty text leaves the field cleared.
        if (!text.isEmpty()) {
            harness.run("type " + text);
        }
    }

    /** Clicks an empty field by the placeholder drawn in it and types. */
    private static String typeInto(String placeholder, String text) throws Exception {
        // Returns what the click and the typing sent, so callers can join it with the output of
        // the next click.
        return harness.click(placeholder) + harness.run("type " + text);
    }

    private static String balance(String name) {
        // The bank command can print several lines, and the balance is the last one.
        String[] lines = harness.run("bank " + name).strip().split("\n");
        return lines[lines.length - 1];
    }

    /** The latest notice of this kind the active player's phone got (its banner shows it shortened). */
    private static String notice(String scope) {
        return PhoneClientData.latest(scope).orElse("");
    }

    @Test
    void liveBalanceShowsDeposits() throws Exception {
        join("Ava", 0);
        harness.run("deposit Ava 250");
        open("Ava", "Bank");
        // The 250 deposited shows in the live balance line.
        assertTrue(harness.shows("Create: Numismatics balance: 250 spurs"));
    }

    @Test
    void walletCardAccountIsSelectedAndFundsMoveInternally() throws Exception {
        join("Ben", 0);
        join("Cleo", 2);
        cardInWallet("Cleo", "Ben");
        harness.run("deposit Ben 100", "deposit Cleo 40");
        open("Ben", "Bank");
        // Selects the wallet card's account; the server records the choice as an id starting with
        // card_.
        harness.click("Bank Card");
        harness.run("tick 1");
        assertTrue(PhoneDataStore.selectedBankAccount(harness.serverPhone("Ben")).startsWith("card_"));
        // The card is bound to the binder's account, so the balance shows its 40 rather than the
        // holder's 100.
        assertTrue(harness.shows("Create: Numismatics balance: 40 spurs"));

        fill("Quantity", "15");
        // Moves 15 from the card's account to the holder's own account: 40 − 15 = 25 and 100 + 15
        // = 115.
        harness.click("Internal Transfer to Next Card");
        assertEquals("Transferred 15 spurs to Ben.", notice("banking"));
        assertEquals("[bank] Cleo balance 25 spurs", balance("Cleo"));
        assertEquals("[bank] Ben balance 115 spurs", balance("Ben"));

        // Another card put in the same wallet slot is another account.
        String cleosCard = PhoneDataStore.selectedBankAccount(harness.serverPhone("Ben"));
        // Binds a card to the holder's own account and writes it over wallet slot 0.
        cardInWallet("Ben", "Ben");
        String[] accounts = new String[1];
        // Lists the phone's accounts on the server thread; the old card's id must be gone, because
        // the slot now holds a different card.
        harness.game.server().runAndWait(() -> accounts[0] = NumismaticsBankBridge.availableAccounts(harness.player("Ben"), harness.player("Ben").getMainHandItem()).toString());
        assertFalse(accounts[0].contains(cleosCard), accounts[0]);
    }

    @Test
    void wireMovesSpursAndCogsToTheRecipient() throws Exception {
        join("Eli", 0);
        join("Finn", 2);
        harness.run("deposit Eli 200");
        open("Eli", "Bank");
        fill("Recipient phone number", number("Finn"));
        fill("Quantity", "30");
        harness.click("Wire Spurs");
        assertEquals("Transferred 30 spurs to Finn.", notice("banking"));
        assertEquals("[bank] Finn balance 30 spurs", balance("Finn"));
        // One cog is 64 spurs.
        harness.click("Cogs");
        fill("Quantity", "2");
        harness.click("Wire Cogs");
        // Two cogs are 128 spurs, so the recipient has 30 + 128 = 158 and the sender 200 − 30 −
        // 128 = 42.
        assertEquals("[bank] Finn balance 158 spurs", balance("Finn"));
        assertEquals("[bank] Eli balance 42 spurs", balance("Eli"));
    }

    @Test
    void policeFineInCogsMovesSpursFromTheTargetToTheOfficer() throws Exception {
        join("Uli", 0);
        join("Vera", 2);
        harness.run("deposit Uli 400", "op Vera");
        // Installs police directly on the officer's phone; op was granted on the line above.
        harness.game.server().runAndWait(() -> PhoneDataStore.installApp(harness.player("Vera").getMainHandItem(), ResourceLocation.fromNamespaceAndPath("nexusphone", "police")));
        open("Vera", "Police");
        typeInto("Target player", "Uli");
        typeInto("Fine quantity", "5");
        typeInto("Violation reason", "Theft");
        harness.click("Cogs");
        harness.click("Issue Fine");
        // 5 cogs at 64 spurs each make 320. The target's 400 drops to 80, and the officer receives
        // all 320.
        assertEquals("Fine issued to Uli: 320 spurs for Theft.", notice("police"));
        assertEquals("[bank] Uli balance 80 spurs", balance("Uli"));
        assertEquals("[bank] Vera balance 320 spurs", balance("Vera"));
    }

    @Test
    void recipientAccountsListTheirWalletCardsAndAWireCanLandOnOne() throws Exception {
        join("Gus", 0);
        join("Hal", 2);
        join("Ivy", 4);
        cardInWallet("Ivy", "Hal");
        harness.run("deposit Gus 50");
        open("Gus", "Bank");
        fill("Recipient phone number", number("Hal"));
        // Entering the number makes the app list the recipient's accounts; waiting 100 ms lets the
        // Bank Card choice appear.
        harness.run("wait 100");
        assertTrue(harness.shows("Bank Card"));
        harness.click("Bank Card");
        fill("Quantity", "20");
        String sent = harness.click("Wire Spurs");
        assertEquals("Transferred 20 spurs to Hal.", notice("banking"));
        assertTrue(sent.contains("[to Hal]") && sent.contains("Received 20 spurs from Gus."), sent);
        // The wire lands on the account the card is bound to, while the recipient's own account
        // stays at 0.
        assertEquals("[bank] Ivy balance 20 spurs", balance("Ivy"));
        assertEquals("[bank] Hal balance 0 spurs", balance("Hal"));
    }

    @Test
    void refusedTransfersMoveNothing() throws Exception {
        join("Jo", 0);
        join("Kai", 2);
        harness.run("deposit Jo 10");
        open("Jo", "Bank");
        // Each step removes the cause of the last refusal and triggers the next: missing
        // recipient, offline number, empty quantity, then 50 against a balance of 10.
        fill("Recipient phone number", "");
        fill("Quantity", "5");
        harness.click("Wire Spurs");
        assertEquals("Transfer rejected: recipient is required.", notice("banking"));
        // A well-formed number that no online phone has.
        fill("Recipient phone number", "+43 664 000 0000");
        harness.click("Wire Spurs");
        assertEquals("Transfer rejected: recipient is not online.", notice("banking"));
        fill("Recipient phone number", number("Kai"));
        fill("Quantity", "");
        harness.click("Wire Spurs");
        assertEquals("Transfer rejected: invalid denomination quantity.", notice("banking"));
        fill("Quantity", "50");
        harness.click("Wire Spurs");
        assertEquals("Transfer rejected: insufficient funds.", notice("banking"));
        // With one account only, the internal transfer has nowhere to go and sends nothing.
        fill("Quantity", "5");
        harness.click("Internal Transfer to Next Card");
        assertEquals("Transfer rejected: insufficient funds.", notice("banking"));
        // After every refusal, both balances are unchanged.
        assertEquals("[bank] Jo balance 10 spurs", balance("Jo"));
        assertEquals("[bank] Kai balance 0 spurs", balance("Kai"));
    }

    @Test
    void invoiceChipFillsTheRecipientAndInvoicesArePaidOrDeclined() throws Exception {
        join("Nora", 0);
        join("Otto", 2);
        harness.run("deposit Otto 150");
        ContactCard otto = new ContactCard("Otto", number("Otto"));
        // Adds the payer as a contact on the sender's phone on the server; the Invoices app draws
        // it as a chip.
        harness.game.server().runAndWait(() -> PhoneDataStore.addContact(harness.player("Nora").getMainHandItem(), otto));
        open("Nora", "Invoices");
        for (String reason : new String[] {"Pizza", "Taxi"}) {
            // The chip's centre, below the top rows that the quantity field's gap used to swallow.
            GameHarness.Drawn chip = harness.screen().stream().filter(drawn -> drawn.text().equals("Otto")).findFirst().orElseThrow();
            harness.run("click " + (chip.x() + 6) + " " + (chip.y() + 4));
            // Clicking the chip filled in the recipient's number.
            assertTrue(harness.shows(number("Otto")));
            if ("Taxi".equals(reason)) {
                harness.click("Cogs");
            }
            // Pizza has 5 letters and is sent as 12 spurs; Taxi is sent as 1 after switching to
            // cogs, which is 64 spurs.
            typeInto("Quantity", reason.length() == 5 ? "12" : "1");
            String sent = typeInto("Reason", reason) + harness.click("Send Invoice");
            assertEquals("Invoice sent.", notice("invoices"));
            // The payload to the payer carries the sender's name between | separators.
            assertTrue(sent.contains("[to Otto]") && sent.contains("|Nora|"), sent);
        }

        open("Otto", "Invoices");
        // Both invoices are listed in spurs, with the cog invoice shown as 64.
        assertTrue(harness.shows("64 spurs  Taxi") && harness.shows("12 spurs  Pizza"));
        // The first Pay belongs to the Taxi invoice listed first, so 64 spurs move; No then
        // declines the Pizza invoice.
        harness.click("Pay");
        harness.run("tick 1");
        assertEquals("Transferred 64 spurs to Nora.", notice("invoices"));
        harness.click("No");
        harness.run("tick 1");
        assertEquals("Invoice declined.", notice("invoices"));
        // Sent again, as a client that missed the change would, a paid invoice is not paid twice.
        NexusPhoneClientPackets.phoneAction("invoice.pay", PhoneDataStore.invoices(harness.serverPhone("Otto")).get(0).id());
        harness.run("tick 1");
        assertEquals("Invoice is already paid.", notice("invoices"));
        // Index 0 of the stored invoices is the paid one and index 1 the declined one.
        assertEquals(List.of("paid", "declined"), PhoneDataStore.invoices(harness.serverPhone("Otto")).stream().map(PhoneDataStore.Invoice::status).toList());
        assertTrue(harness.shows("Nora - paid") && harness.shows("Nora - declined"));
        // Only the paid invoice moved money: 150 − 64 = 86 and 0 + 64 = 64.
        assertEquals("[bank] Otto balance 86 spurs", balance("Otto"));
        assertEquals("[bank] Nora balance 64 spurs", balance("Nora"));
    }

    @Test
    void refusedInvoicesStayUnsentOrPending() throws Exception {
        join("Pia", 0);
        join("Quinn", 2);
        open("Pia", "Invoices");
        typeInto("Recipient number", "+43 664 000 0000");
        harness.click("Send Invoice");
        // An unknown number is refused before the amount is looked at.
        assertEquals("Recipient phone is not online.", notice("invoices"));
        typeInto("Recipient number", number("Quinn"));
        harness.click("Send Invoice");
        // No quantity was entered, so the amount is refused.
        assertEquals("Invoice amount must be positive.", notice("invoices"));
        typeInto("Recipient number", number("Quinn"));
        typeInto("Quantity", "9");
        // 9 spurs to an online number, so this invoice is sent.
        harness.click("Send Invoice");
        // Quinn has no spurs: paying is refused and the invoice stays pending.
        open("Quinn", "Invoices");
        harness.click("Pay");
        harness.run("tick 1");
        assertEquals("Transfer rejected: insufficient funds.", notice("invoices"));
        assertTrue(harness.shows("Pia - pending"));
        // The sender received nothing.
        assertEquals("[bank] Pia balance 0 spurs", balance("Pia"));
    }

    @Test
    void identityLocksOnceAndIsQueried() throws Exception {
        join("Rhea", 0);
        // The app asks the server on its first frame; Rhea has no identity yet.
        open("Rhea", "ID Card");
        // Before the lock, the card shows the one-time warning and the lock button.
        assertTrue(harness.shows("Identity can only be locked once.") && harness.shows("Lock Identity Permanently"));
        harness.click("Lock Identity Permanently");
        // Empty fields are refused.
        assertEquals("ID needs first name, last name, and birthdate.", notice("id_card"));
        typeInto("First Name", "Rhea");
        typeInto("Last Name", "Stone");
        typeInto("Birthdate", "2001-04-05");
        harness.click("Lock Identity Permanently");
        // The locked card shows the status text LOCKED|name|birthdate and a locked label.
        assertTrue(harness.shows("LOCKED|Rhea Stone|2001-04-05") && harness.shows("Identity Locked"));

        // A second lock (as a client that missed the reply would send it) is refused by the server.
        NexusPhoneClientPackets.phoneAction("id.lock", "Eve|Other|1999-01-01");
        harness.run("tick 1");
        assertEquals("Identity is already locked.", notice("id_card"));
        NexusPhoneClientPackets.phoneAction("id.query", "");
        harness.run("tick 1");
        // The query answer adds the license list to the locked record.
        assertEquals("LOCKED|Rhea Stone|2001-04-05|Licenses: none", notice("id_card"));
        PlayerIdentityStore.Identity identity = PlayerIdentityStore.identity(harness.player("Rhea"));
        assertEquals("Rhea Stone", identity.displayName());
        assertEquals("2001-04-05", identity.birthdate());
    }

    /**
     * Unannotated tests get JUnit's default order of Integer.MAX_VALUE / 2, so this one runs after
     * all the others, which it must because it quits the game.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void standingOrderIsPaidWhenDueAndKeptInTheWorldFolder() throws Exception {
        join("Sam", 0);
        join("Tess", 2);
        harness.run("deposit Sam 100");
        // Orders are kept as tab-separated lines in the world's data folder.
        Path file = harness.dir.resolve("world/data/nexusphone_standing_orders.tsv");
        open("Sam", "Bank");
        fill("Recipient phone number", number("Tess"));
        fill("Quantity", "");
        harness.click("Save Standing Order");
        assertEquals("Standing order rejected: invalid amount or interval.", notice("banking"));
        // A refused order writes no file.
        assertFalse(Files.exists(file));
        fill("Quantity", "20");
        harness.click("Save Standing Order");
        assertEquals("Standing order saved server-side.", notice("banking"));

        // Fields: id, owner, source, recipient, recipient account, amount, interval days, last run day.
        String[] order = Files.readAllLines(file).get(0).split("\t");
        // Expects the owner's UUID, personal source, the recipient's normalized number, personal
        // recipient account, 20 spurs and a 7-day interval; the id and the last run day are left
        // out.
        assertEquals(List.of(harness.player("Sam").getUUID().toString(), "personal", PhoneDataStore.normalizeNumber(number("Tess")), "personal", "20", "7"),
                List.of(order).subList(1, 7));
        // The due tick is the start of the day one interval after the last run, at 24000 ticks a
        // day; a last run day of 0 gives 7 × 24000 = 168000.
        long due = (Long.parseLong(order[7]) + 7) * 24000L;
        long[] now = new long[1];
        harness.game.server().runAndWait(() -> now[0] = harness.game.server().overworld().getDayTime());
        // Ticks up to 600 ticks before the due time, measured from the current day time, where
        // nothing has been paid yet.
        harness.run("tick " + (due - now[0] - 600));
        assertEquals("[bank] Tess balance 0 spurs", balance("Tess"));
        // 1200 more ticks pass the due time by 600, and the order pays once: the recipient gets 20
        // and the owner keeps 100 − 20 = 80.
        harness.run("tick 1200");
        assertEquals("[bank] Tess balance 20 spurs", balance("Tess"));
        assertEquals("[bank] Sam balance 80 spurs", balance("Sam"));
        // Paid once per interval: the last run day moved to the due day.
        harness.run("tick 1200");
        assertEquals("[bank] Tess balance 20 spurs", balance("Tess"));
        String paid = Files.readAllLines(file).get(0);
        // The stored last run day is now the due day, due / 24000, which is 7 in the example
        // above.
        assertTrue(paid.endsWith("\t" + due / 24000L), paid);

        // After the game quits, the store still holds exactly the one saved line.
        harness.game.quit();
        assertEquals(List.of(paid), StandingOrderStore.all(harness.game.server()));
    }
}
