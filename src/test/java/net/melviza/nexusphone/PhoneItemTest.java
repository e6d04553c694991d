/*
 * Tests the phone item in one game that loads the "numismatics" host, with a common config whose
 * messenger icon override points at a solid red 32x32 PNG written in start. Each test joins its
 * own player and acts through the console. It checks what the screen draws and the server side:
 * the stack's number, owner, PIN and wallet, and the player's 36 inventory slots. The server side
 * is always read inside runAndWait. Clicks on container slots and icon pixels are worked out from
 * fixed window and image sizes, so a layout change moves them.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * The phone item: opening, tooltip and first-tick data, the wallet, drop protection, the lock
 * screen and the home screen.
 */
class PhoneItemTest {
    /**
     * The exact action-bar text of a first, undone drop.
     */
    private static final String DROP_WARNING = "Press Q again to drop your NexusPhone, or hold Shift while dropping.";
    /** The phone's scale in the 854x480 window: its 528 px height fits 456 px. */
    private static final double SCALE = 456.0 / 528.0;
    private static GameHarness harness;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("nexusphone");
        Path icon = dir.resolve("red.png");
        BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = red.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 32, 32);
        ImageIO.write(red, "png", icon.toFile());
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/nexusphone-common.toml"),
                "[nexusPhone]\nappIconOverrides = [\"messenger=%s\"]\n".formatted(icon.toString().replace('\\', '/')));
        // "numismatics" loads the host that provides the bank cards used in the wallet and drop
        // tests.
        harness = GameHarness.start(dir, "numismatics");
    }

    @Test
    void phoneGetsItsDataOnFirstTickShowsItInTheTooltipAndOpensThePhone() throws Exception {
        harness.joinWithPhone("Ada", 0);
        ItemStack phone = harness.serverPhone("Ada");
        String number = PhoneDataStore.canonicalNumber(phone);
        // 43664 followed by seven digits, 12 digits in all.
        assertTrue(number.matches("43664\\d{7}"), number);
        assertEquals("Ada", PhoneDataStore.ownerName(phone));
        assertTrue(PhoneDataStore.belongsTo(phone, harness.player("Ada").getUUID()));
        // Later ticks leave the number as it was, so the first tick assigns it once.
        harness.run("tick 3");
        assertEquals(number, PhoneDataStore.canonicalNumber(harness.serverPhone("Ada")));

        assertEquals("""
                [tooltip] NexusPhone
                [tooltip] Use to open the phone
                [tooltip] Shift + use to open the wallet
                [tooltip] Number: %s
                [tooltip] Messenger, bank, calls, AI and more
                """.formatted(PhoneDataStore.formatAustrianNumber(number)),
                harness.run("tooltip").lines().filter(line -> line.startsWith("[tooltip]")).map(line -> line + "\n").reduce("", String::concat));

        harness.run("use");
        // The shot output names the open screen's class.
        assertTrue(harness.run("shot " + harness.dir.resolve("frame.png")).contains(" SmartphoneScreen"));
        assertTrue(harness.shows(PhoneDataStore.formatAustrianNumber(number)));
    }

    @Test
    void walletKeepsStacksPutIntoItAndClosesWhenThePhoneLeavesTheHand() throws Exception {
        harness.joinWithPhone("Wes", 0);
        // The phone sits in hotbar slot 0, so the two cards land in slots 1 and 2; "use shift"
        // opens the wallet.
        harness.run("give numismatics:bank_card", "give numismatics:bank_card", "use shift");
        assertTrue(harness.run("shot " + harness.dir.resolve("frame.png")).contains(" PhoneWalletScreen"));
        assertTrue(harness.shows("NexusPhone Wallet"));
        // Hotbar slot 1 picked up and placed in wallet slot 0; hotbar slot 2 shift-clicked across.
        harness.run(slot(8 + 18, 142, ""), slot(44, 18, ""), slot(8 + 36, 142, " shift"), "escape");
        assertEquals(List.of("numismatics:bank_card", "numismatics:bank_card"), wallet("Wes"));
        // Only the phone is left in the inventory.
        assertEquals(Map.of(0, "nexus_phone"), inventory("Wes"));

        // The open phone itself can't be shift-clicked into its own wallet.
        harness.run("use shift", slot(8, 142, " shift"), "escape");
        assertEquals(Map.of(0, "nexus_phone"), inventory("Wes"));
        assertEquals(List.of("numismatics:bank_card", "numismatics:bank_card"), wallet("Wes"));

        // Reopened, the wallet shows the cards; one is shift-clicked back, then the phone leaves the hand.
        harness.run("use shift", "tick 1");
        // 157 + 18 + 36 = 211: only entries drawn above that y, in the wallet rows near the top of
        // the image, are counted.
        assertEquals(2, harness.screen().stream().filter(drawn -> drawn.text().equals("ba1") && drawn.y() < 157 + 18 + 36).count());
        // Wallet slot 0 is shift-clicked back, then "select 3" takes the phone out of the hand,
        // and the wallet closes within a tick.
        harness.run(slot(44, 18, " shift"), "select 3", "tick 1");
        assertTrue(harness.run("shot " + harness.dir.resolve("frame.png")).contains("(no screen)"));
        assertEquals(List.of("numismatics:bank_card"), wallet("Wes"));
        // The phone and the card returned from the wallet.
        assertEquals(2, inventory("Wes").size());
    }

    @Test
    void firstDropIsUndoneSecondWithinTheWindowOrShiftDrops() throws Exception {
        harness.joinWithPhone("Dru", 0);
        String number = PhoneDataStore.canonicalNumber(harness.serverPhone("Dru"));
        // The first drop shows the warning and leaves the same phone in hand on the server.
        String first = harness.run("drop");
        assertTrue(first.contains("[action bar Dru] " + DROP_WARNING), first);
        assertFalse(first.contains("Dru dropped"));
        assertEquals(number, PhoneDataStore.canonicalNumber(harness.serverPhone("Dru")));
        assertTrue(harness.run("drop").contains("Dru dropped"));
        assertTrue(inventory("Dru").isEmpty());

        // Shift drops at once and ends a pending confirmation, so the next plain Q is undone again.
        harness.run("give nexusphone:nexus_phone", "drop");
        String shift = harness.run("drop shift");
        assertTrue(shift.contains("Dru dropped") && !shift.contains(DROP_WARNING), shift);
        harness.run("give nexusphone:nexus_phone");
        assertTrue(harness.run("drop").contains(DROP_WARNING));
        // Past the 4 s window a Q is undone again.
        assertTrue(harness.run("wait 4100", "drop").contains(DROP_WARNING));
        assertEquals(Map.of(0, "nexus_phone"), inventory("Dru"));

        // Other items drop at once.
        harness.run("give numismatics:bank_card", "select 1");
        String card = harness.run("drop");
        assertTrue(card.contains("Dru dropped") && !card.contains(DROP_WARNING), card);

        // A phone thrown from an open container's cursor with the inventory full has no slot to go
        // back to, so the toss goes through rather than losing it.
        harness.joinWithPhone("Fay", 10);
        // Slots 1 to 35 get a card each, which with the phone in slot 0 fills all 36 slots.
        for (int slot = 1; slot < 36; slot++) {
            harness.run("give numismatics:bank_card");
        }
        boolean[] canceled = new boolean[1];
        harness.game.server().runAndWait(() -> {
            ServerPlayer fay = harness.player("Fay");
            // A new phone stack in an ItemEntity is posted as a toss by Fay, as a throw from the
            // cursor would be.
            ItemStack phone = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("nexusphone:nexus_phone")));
            canceled[0] = NeoForge.EVENT_BUS.post(new ItemTossEvent(new ItemEntity(fay.serverLevel(), 0, 0, 0, phone), fay)).isCanceled();
        });
        assertFalse(canceled[0]);
        // All 36 slots stay full, since the toss went through and nothing came back.
        assertEquals(36, inventory("Fay").size());
    }

    @Test
    void pinSetInSettingsIsAskedOnTheNextOpenAndLocksOutAfterThreeFailures() throws Exception {
        harness.joinWithPhone("Ana", 0);
        harness.run("use", "wait 200");
        harness.click("Settings");
        // The digits go into the PIN field, and Save PIN stores them.
        harness.run("type 4321");
        harness.click("Save PIN");
        // Checked on the server's copy, so the PIN is kept on the stack.
        assertTrue(PhoneDataStore.checkPin(harness.serverPhone("Ana"), "4321"));

        // The owner is let in by Face ID.
        harness.run("escape", "use");
        assertTrue(harness.shows("Face ID"));
        assertFalse(harness.shows("Messenger"));
        // The home screen shows only after 1000 ms.
        harness.run("wait 1000");
        assertTrue(harness.shows("Messenger"));

        // Anyone else holding the phone is asked for the PIN.
        harness.run("escape", "join Ben 3 0 0");
        ServerPlayer ana = harness.player("Ana");
        ServerPlayer ben = harness.player("Ben");
        // The phone moves from Ana's slot 0 to Ben's slot 0 on the server thread.
        harness.game.server().runAndWait(() -> {
            ben.getInventory().setItem(0, ana.getInventory().getItem(0));
            ana.getInventory().setItem(0, ItemStack.EMPTY);
        });
        // After a tick on Ben's client, the stack still names Ana as owner, so Ben gets the PIN
        // prompt.
        harness.run("as Ben", "tick 1", "use", "wait 200");
        assertEquals("Ana", PhoneDataStore.ownerName(harness.serverPhone("Ben")));
        assertTrue(harness.shows("NexusPhone Locked"));
        assertTrue(harness.shows("Enter PIN"));
        for (String key : List.of("1", "1", "1", "1", "OK")) {
            harness.click(key);
        }
        assertTrue(harness.shows("Wrong PIN (1/3)"));
        harness.run("type 4321");
        assertTrue(harness.shows("Messenger"));

        // Three wrong PINs in a row lock the keypad; the right PIN is then refused too.
        harness.run("escape", "use", "type 0000", "key ENTER", "type 0000", "key ENTER");
        assertTrue(harness.shows("Wrong PIN (2/3)"));
        harness.run("type 0000", "key ENTER");
        assertTrue(harness.shows("Try again in 30 seconds"));
        // The correct PIN is refused while the lockout lasts.
        harness.run("type 4321", "key ENTER");
        assertTrue(harness.shows("NexusPhone Locked"));
        assertFalse(harness.shows("Messenger"));
    }

    @Test
    void homeGridOpensEachInstalledAppAndBackReturnsHome() throws Exception {
        harness.joinWithPhone("Hal", 0);
        // Each app label maps to a text that only its own screen draws; Map.of has no fixed order,
        // so each pass starts and ends on the home screen.
        Map<String, String> apps = Map.of("Store", "Download polished add-on apps", "Messenger", "Your chats live on this phone.",
                "Phone", "Recents", "Contacts", "Tap a person or use + to add.", "AirDrop", "Share your contact card",
                "Camera", "Hide the phone and capture the world.", "Gallery", "photo(s)", "Settings", "Set PIN (4-6 digits)");
        harness.run("use", "wait 200");
        // Bank is not on the grid until it is installed.
        assertFalse(harness.shows("Bank"));
        for (Map.Entry<String, String> app : apps.entrySet()) {
            harness.click(app.getKey());
            assertTrue(harness.shows(app.getValue()), app.getKey());
            harness.click("< Back");
            assertTrue(harness.shows("NexusPhone") && !harness.shows(app.getValue()), app.getKey());
        }

        // An app installed on the phone joins the grid.
        harness.game.server().runAndWait(() -> PhoneDataStore.installApp(harness.player("Hal").getMainHandItem(),
                ResourceLocation.fromNamespaceAndPath("nexusphone", "bank")));
        harness.run("tick 1");
        assertTrue(harness.screen().stream().anyMatch(drawn -> drawn.text().equals("Bank")));
    }

    @Test
    void iconOverrideFromTheConfigIsDrawnForItsAppOnly() throws Exception {
        harness.joinWithPhone("Ivy", 0);
        // 250 ms, past the 180 ms slide-in, so the frame shows the phone at rest.
        harness.run("use", "wait 250");
        List<GameHarness.Drawn> drawn = harness.screen();
        // Written by the shot that screen() ran just before.
        BufferedImage frame = ImageIO.read(harness.dir.resolve("frame.png").toFile());
        assertTrue(isRed(iconPixel(frame, drawn, "Messenger")));
        // Store keeps its own icon, so the override applies to messenger only.
        assertFalse(isRed(iconPixel(frame, drawn, "Store")));
    }

    /** The pixel at the middle of the icon above the label. */
    private static int iconPixel(BufferedImage frame, List<GameHarness.Drawn> drawn, String label) {
        GameHarness.Drawn text = drawn.stream().filter(candidate -> candidate.text().equals(label)).findFirst().orElseThrow();
        // The label's horizontal centre, about 24 px above its top.
        return frame.getRGB(text.x() + text.width() / 2, (int) (text.y() - 28 * SCALE));
    }

    private static boolean isRed(int argb) {
        Color color = new Color(argb);
        // Loose thresholds allow for filtering where the 32x32 icon is scaled.
        return color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60;
    }

    /** A click on a slot of the 176x166 container image centred in the 854x480 window. */
    private static String slot(int x, int y, String suffix) {
        // (854 - 176) / 2 = 339 and (480 - 166) / 2 = 157, plus 8 to land inside the slot:
        // slot(44, 18, "") clicks 391, 183.
        return "click " + (339 + x + 8) + " " + (157 + y + 8) + suffix;
    }

    /** The items in the wallet of the phone in inventory slot 0. */
    private static List<String> wallet(String name) {
        ItemStack[] phone = new ItemStack[1];
        // Slot 0 is read on the server thread, and its wallet is then decoded with the player's
        // registry access.
        harness.game.server().runAndWait(() -> phone[0] = harness.player(name).getInventory().getItem(0));
        return PhoneDataStore.walletStacks(phone[0], harness.player(name).registryAccess()).stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).toList();
    }

    /** Non-empty server inventory slots and their item paths. */
    private static Map<Integer, String> inventory(String name) {
        Map<Integer, String> slots = new TreeMap<>();
        harness.game.server().runAndWait(() -> {
            // The 36 main inventory slots, hotbar 0 to 8 and the rest 9 to 35.
            for (int index = 0; index < 36; index++) {
                ItemStack stack = harness.player(name).getInventory().getItem(index);
                if (!stack.isEmpty()) {
                    slots.put(index, BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
                }
            }
        });
        return slots;
    }
}
