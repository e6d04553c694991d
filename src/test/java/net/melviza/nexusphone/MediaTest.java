/*
 * Drives photo capture and sharing through one game. Players join with phones at chosen x
 * positions, so the distances between them are known, and "as" switches which client the console
 * acts for. writePhoto puts photos straight into the gallery folder with rising modified times, so
 * the newest is listed first. Deliveries are read back from that same folder and polled, because
 * saving finishes after the command that triggers it. Some tests send payloads or call client
 * packet helpers directly to reach server checks the UI does not offer, then read the result the
 * client stored for a channel through PhoneClientData.latest.
 */
package net.melviza.nexusphone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.neoforge.network.PacketDistributor;
import net.melviza.nexusphone.client.gui.SmartphoneScreen;
import net.melviza.nexusphone.client.phone.apps.GalleryApp;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.network.PhotoShareChunkPayload;
import net.melviza.nexusphone.network.PhotoSharePayload;
import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * Camera, Gallery sharing (messenger and AirDrop, whole and chunked) and AirDrop scans and contact cards.
 */
class MediaTest {
    /**
     * Captures the 36-character id of an airdrop.offer sync message, up to the first '|', so the
     * test can replay an accept for it later.
     */
    private static final Pattern OFFER_ID = Pattern.compile("channel=airdrop\\.offer, success=true, message=([0-9a-f-]{36})\\|");
    private static GameHarness harness;
    private static Path photos;
    /**
     * Starts an hour ahead of now, so photos from writePhoto sort after any photo the camera saves
     * during the run; each call adds one second.
     */
    private static long photoStamp = System.currentTimeMillis() + 3_600_000L;

    @BeforeAll
    static void start() throws Exception {
        harness = GameHarness.start();
        // The first test asserts that GalleryApp.photosDirectory resolves to this same folder.
        photos = harness.dir.resolve("nexusphone/photos");
    }

    @Test
    void cameraShutterSavesOnePhotoWhereTheGalleryFindsIt() throws Exception {
        // Each test uses its own x range (1000s to 7000s), hundreds of blocks apart, so an AirDrop
        // scan with a radius of 16 or 32 never finds players left over from another test.
        harness.joinWithPhone("Cam", 6000);
        // Snapshot of the folder, so the new photo can be found by set difference.
        Set<Path> before = pngs();
        harness.openApp("Camera");
        harness.click("Open Camera");
        assertTrue(harness.shows("Nexus Camera"));
        // 427 is half of the 854 px window width, so this click lands near the bottom centre; the
        // wait gives the save time to finish.
        harness.run("click 427 443", "wait 500");
        Set<Path> taken = pngs();
        taken.removeAll(before);
        assertEquals(1, taken.size(), "one shutter click, one photo");
        Path photo = taken.iterator().next();
        assertEquals(photos, GalleryApp.photosDirectory());
        BufferedImage image = ImageIO.read(photo.toFile());
        // The saved photo has the size of the 854x480 window.
        assertEquals(854, image.getWidth());
        assertEquals(480, image.getHeight());
        // Escape leaves the viewfinder and returns to the Camera app, which then names the saved
        // file.
        harness.run("key ESCAPE");
        assertTrue(harness.shows("Saved " + photo.getFileName()));
        harness.click("< Back");
        harness.run("wait 2100");
        harness.click("Gallery");
        // The count covers every PNG in the shared folder, including those left by earlier tests.
        assertTrue(harness.shows(pngs().size() + " photo(s)"));
        harness.run("escape");
    }

    @Test
    void viewfinderSwallowsStrayClicksHidesHudAndEscapeOnlyLeavesIt() throws Exception {
        harness.joinWithPhone("Vic", 6200);
        harness.openApp("Camera");
        harness.click("Open Camera");
        assertTrue(harness.game.client().options.hideGui);
        Set<Path> before = pngs();
        // A click away from the shutter followed by a wait must leave the folder unchanged.
        harness.run("click 100 100", "wait 300");
        assertEquals(before, pngs());
        assertTrue(harness.shows("Nexus Camera"));
        harness.run("key ESCAPE");
        // Escape closes only the viewfinder: the phone screen stays open and the HUD comes back.
        assertTrue(harness.game.client().screen instanceof SmartphoneScreen);
        assertTrue(harness.shows("Open Camera"));
        assertFalse(harness.game.client().options.hideGui);
        harness.run("escape");
    }

    @Test
    void messengerDeliversSmallPhotoInOnePacketAndLargeOneInChunks() throws Exception {
        harness.joinWithPhone("Jon", 3500);
        harness.joinWithPhone("Ivy", 3000);
        // Read from the server's copy of the stack.
        String jonNumber = PhoneDataStore.canonicalNumber(harness.serverPhone("Jon"));
        // The contact is added on the server thread, and a tick passes before Ivy's Gallery is
        // opened.
        harness.game.server().runAndWait(() -> PhoneDataStore.addContact(harness.player("Ivy").getMainHandItem(), new ContactCard("Jon", jonNumber)));
        harness.run("tick 1");
        // 8x8 pixels, small enough to be sent in one payload.
        byte[] small = writePhoto("ivy_small.png", 8, 1);
        harness.openApp("Gallery");
        selectNewestPhoto();
        assertTrue(harness.shows("ivy_small.png"));
        harness.click("Share via Messenger");
        // Contact rows read "name - number", so "Jon - " picks Jon's row.
        String out = harness.click("Jon - ");
        assertTrue(out.contains("[to Jon] PhotoDeliveryPayload[senderName=Ivy, filename=ivy_small.png"), out);
        assertEquals("Photo sent to Jon.", latest("gallery"));

        byte[] big = writePhoto("ivy_big.png", 100, 2);
        // Ceiling of the Base64 length over 12000: for example, 30000 characters give (30000 +
        // 11999) / 12000 = 3 chunks. 100x100 random pixels barely compress, which keeps this above
        // 2.
        int chunks = (Base64.getEncoder().encodeToString(big).length() + 11999) / 12000;
        assertTrue(chunks > 2);
        selectNewestPhoto();
        harness.click("Share via Messenger");
        out = harness.click("Jon - ");
        assertEquals(chunks, count(out, "[to Jon] PhotoDeliveryChunkPayload["), out);
        assertTrue(out.contains("filename=ivy_big.png, index=0, total=" + chunks), out);

        // Both clients share one photos folder where ivy_small.png and ivy_big.png already exist,
        // so Jon's copies are expected under _2 names.
        harness.run("as Jon");
        assertDelivered("ivy_small_2.png", small);
        assertDelivered("ivy_big_2.png", big);
        String ivyNumber = PhoneDataStore.canonicalNumber(harness.serverPhone("Ivy"));
        // The server logs each share as a "[Photo] filename" message in Jon's thread with Ivy, in
        // the order they were sent.
        assertEquals(List.of("[Photo] ivy_small.png", "[Photo] ivy_big.png"),
                PhoneDataStore.messages(harness.serverPhone("Jon"), ivyNumber).stream().map(PhoneDataStore.PhoneMessage::body).toList());
    }

    @Test
    void airDropDeliversPhotoOnceTheRecipientSaysYes() throws Exception {
        // Hal is 6 blocks from Gus, which gives the row label "Hal - 6m".
        harness.joinWithPhone("Hal", 4006);
        harness.joinWithPhone("Gus", 4000);
        byte[] photo = writePhoto("gus_airdrop.png", 8, 3);
        harness.openApp("Gallery");
        selectNewestPhoto();
        harness.click("Share via AirDrop");
        assertTrue(harness.shows("AirDrop to nearby phone"));
        String out = harness.click("Hal - 6m");
        // The offer reaches Hal as a sync on airdrop.offer, with sender, kind and filename
        // separated by '|'.
        assertTrue(out.contains("[to Hal] PhoneDataSyncPayload[channel=airdrop.offer") && out.contains("|Gus|Photo|gus_airdrop.png"), out);
        assertEquals("Photo AirDrop request sent to Hal.", latest("gallery"));
        // Nothing is saved before the recipient answers.
        assertFalse(Files.exists(photos.resolve("gus_airdrop_2.png")));

        harness.run("as Hal", "use", "wait 200");
        assertTrue(harness.shows("Gus wants to AirDrop"));
        out = harness.click("Yes");
        assertTrue(out.contains("[to Gus] PhoneDataSyncPayload[channel=airdrop, success=true, message=Hal accepted your AirDrop.]"), out);
        assertDelivered("gus_airdrop_2.png", photo);
        harness.run("escape");
    }

    @Test
    void photoUploadStreamsReassembleInAnyOrderAndRefuseBrokenOnes() throws Exception {
        harness.joinWithPhone("Sid", 7500);
        harness.joinWithPhone("Rex", 7000);
        String sid = PhoneDataStore.canonicalNumber(harness.serverPhone("Sid"));
        byte[] big = noisyPng(100, 4);
        String data = Base64.getEncoder().encodeToString(big);
        // Same ceiling division as in the messenger test, with 12000 characters per chunk.
        int total = (data.length() + 11999) / 12000;
        // Reversed, with the first one sent twice: a counted duplicate would finish before chunk 0 arrives.
        for (int index : concat(total - 1, reversed(total))) {
            // Sent as Rex, the last client made active by joinWithPhone; each substring stops at
            // the end of the data, so the last chunk may be shorter.
            PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t1", "messenger", sid, "rex_chunks.png", index, total,
                    data.substring(index * 12000, Math.min(data.length(), index * 12000 + 12000))));
        }
        // Two chunks under "t2" disagree on the total (3, then 2), and the server reports a
        // failure.
        PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t2", "messenger", sid, "rex_mixed.png", 0, 3, "AAAA"));
        PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t2", "messenger", sid, "rex_mixed.png", 1, 2, "AAAA"));
        harness.run("tick 1");
        assertTrue(latest("gallery").startsWith("Photo share failed"));
        // The mismatch dropped the stream, so these two never complete it.
        PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t2", "messenger", sid, "rex_mixed.png", 1, 3, "AAAA"));
        PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t2", "messenger", sid, "rex_mixed.png", 2, 3, "AAAA"));
        // Index 3 is out of range when the total is 3, since valid indexes run from 0 to 2.
        PacketDistributor.sendToServer(new PhotoShareChunkPayload(0, "t3", "messenger", sid, "rex_index.png", 3, 3, "AAAA"));
        harness.run("tick 1");
        assertEquals("Photo share failed: invalid chunk stream.", latest("gallery"));

        // No phone with this number is online.
        PacketDistributor.sendToServer(new PhotoSharePayload(0, "messenger", "0664 0000000", "rex_nobody.png", "AAAA"));
        harness.run("tick 1");
        assertEquals("Photo share failed: contact phone is not online.", latest("gallery"));

        byte[] small = noisyPng(4, 5);
        // The path separators in the name end up as underscores, so the file is expected as
        // .._.._escape.png inside the photos folder.
        PacketDistributor.sendToServer(new PhotoSharePayload(0, "messenger", sid, "../../escape.png", Base64.getEncoder().encodeToString(small)));
        harness.run("tick 1");
        assertEquals("Photo sent to Sid.", latest("gallery"));

        harness.run("as Sid");
        assertDelivered("rex_chunks.png", big);
        assertDelivered(".._.._escape.png", small);
        // Nothing was written two levels up, in the harness directory.
        assertFalse(Files.exists(harness.dir.resolve("escape.png")));
        assertFalse(Files.exists(photos.resolve("rex_mixed.png")) || Files.exists(photos.resolve("rex_index.png")));
    }

    @Test
    void airDropScanListsPhonesInRangeOnly() throws Exception {
        // Sam scans from x 1000: Nell is 10 blocks away, Midge 24 and Farley 100.
        harness.joinWithPhone("Nell", 1010);
        harness.joinWithPhone("Midge", 1024);
        harness.joinWithPhone("Farley", 1100);
        harness.joinWithPhone("Sam", 1000);
        harness.openApp("AirDrop");
        // Refresh scans with the app's own 16-block radius.
        harness.click("Refresh");
        assertTrue(harness.shows("Nell"));
        assertTrue(harness.shows(" - 10m"));
        assertFalse(harness.shows("Midge"), "outside the app's 16 block radius");
        assertFalse(harness.shows("Farley"));

        // A client asking for more than MAX_AIRDROP_RADIUS gets 32 blocks.
        NexusPhoneClientPackets.scanAirDrop(1000);
        harness.run("tick 1");
        // With the radius capped at 32, Midge at 24 blocks now shows, and Farley at 100 still does
        // not.
        assertTrue(harness.shows("Midge"));
        assertTrue(harness.shows(" - 24m"));
        assertFalse(harness.shows("Farley"));
        harness.run("escape");
    }

    @Test
    void contactCardIsSavedWhenAcceptedAndNotWhenDeclined() throws Exception {
        // Ben is 5 blocks from Ada and Cyd is 10, so both are in Ada's scan.
        harness.joinWithPhone("Ben", 2005);
        harness.joinWithPhone("Cyd", 2010);
        harness.joinWithPhone("Ada", 2000);
        String ada = PhoneDataStore.canonicalNumber(harness.serverPhone("Ada"));
        String cyd = PhoneDataStore.canonicalNumber(harness.serverPhone("Cyd"));
        harness.openApp("AirDrop");
        harness.click("Refresh");
        // Clicking a scanned player offers Ada's own contact card; the offer text carries "Ada - "
        // and her number.
        String out = harness.click("Ben");
        assertTrue(out.contains("[to Ben] PhoneDataSyncPayload[channel=airdrop.offer") && out.contains("|Ada|Contact|Ada - "), out);
        harness.run("as Ben", "use", "wait 200");
        assertTrue(harness.shows("Ada wants to AirDrop"));
        out = harness.click("Yes");
        assertTrue(out.contains("[to Ada] PhoneDataSyncPayload[channel=airdrop, success=true, message=Ben accepted your AirDrop.]"), out);
        assertTrue(PhoneDataStore.contacts(harness.serverPhone("Ben")).contains(new ContactCard("Ada", ada, "")));

        harness.run("as Cyd");
        harness.openApp("AirDrop");
        harness.click("Refresh");
        harness.click("Ben");
        harness.run("as Ben", "use", "wait 200");
        assertTrue(harness.shows("Cyd wants to AirDrop"));
        out = harness.click("No");
        assertTrue(out.contains("[to Cyd] PhoneDataSyncPayload[channel=airdrop, success=false, message=Ben declined your AirDrop.]"), out);
        // Cyd's card is looked for by number, since the decline must leave no card with it.
        assertTrue(PhoneDataStore.contacts(harness.serverPhone("Ben")).stream().noneMatch(card -> card.number().equals(cyd)));
        harness.run("escape");
    }

    @Test
    void airDropRefusesOwnOrStaleTargetsAndReplayedAnswers() throws Exception {
        // Lou is 8 blocks from Kim.
        harness.joinWithPhone("Lou", 5008);
        harness.joinWithPhone("Kim", 5000);
        harness.openApp("AirDrop");
        harness.click("Refresh");
        // Kim's own UUID as the target is refused with the same message as a target out of range.
        NexusPhoneClientPackets.airDropContactCard(harness.player("Kim").getUUID().toString());
        harness.run("tick 1");
        assertEquals("AirDrop failed: target is no longer nearby.", latest("airdrop"));

        String out = harness.click("Lou");
        Matcher offer = OFFER_ID.matcher(out);
        assertTrue(offer.find(), out);
        assertEquals("AirDrop request sent to Lou.", latest("airdrop"));
        harness.click("Refresh");
        // Lou moves 100 blocks away after the scan, so the row still shown is stale; the server
        // checks again and sends nothing to Lou.
        harness.run("tp Lou 5100 0 0");
        out = harness.click("Lou");
        assertFalse(out.contains("[to Lou]"), out);
        assertEquals("AirDrop failed: target is no longer nearby.", latest("airdrop"));

        harness.run("as Lou", "use", "wait 200");
        assertTrue(harness.click("Yes").contains("Lou accepted your AirDrop."));
        // Replaying the id Lou already accepted gets "expired", so each offer can be answered only
        // once.
        NexusPhoneClientPackets.phoneAction("airdrop.accept", offer.group(1));
        harness.run("tick 1");
        assertEquals("AirDrop request expired.", latest("airdrop"));

        // An offer left unanswered for 15 s expires.
        harness.run("escape", "tp Lou 5008 0 0", "as Kim");
        harness.openApp("AirDrop");
        harness.click("Refresh");
        offer = OFFER_ID.matcher(harness.click("Lou"));
        assertTrue(offer.find());
        // 15.1 s passes as Lou, just past the 15 s limit, before the accept is sent.
        harness.run("as Lou", "wait 15100");
        NexusPhoneClientPackets.phoneAction("airdrop.accept", offer.group(1));
        harness.run("tick 1");
        assertEquals("AirDrop request expired.", latest("airdrop"));
    }

    /** From the grid (or a photo's page, which a stray click leaves) opens the newest photo. */
    private static void selectNewestPhoto() throws Exception {
        // A photo's page is open, so the count label is clicked to return to the grid.
        if (harness.shows("Delete Photo")) {
            harness.click(" photo(s)");
        }
        GameHarness.Drawn count = harness.screen().stream().filter(drawn -> drawn.text().endsWith(" photo(s)")).findFirst().orElseThrow();
        // 30 px right of and 50 px below the count label is taken as the first grid cell, which
        // holds the newest photo.
        harness.run("click " + (count.x() + 30) + " " + (count.y() + 50));
        assertTrue(harness.shows("Delete Photo"));
    }

    /** A PNG in the gallery folder, dated after every other so it is listed first. */
    private static byte[] writePhoto(String name, int size, long seed) throws Exception {
        byte[] bytes = noisyPng(size, seed);
        Path file = photos.resolve(name);
        Files.createDirectories(photos);
        Files.write(file, bytes);
        // One second later than the previous photo, so the order of writes is the order of
        // listing.
        photoStamp += 1000L;
        Files.setLastModifiedTime(file, FileTime.fromMillis(photoStamp));
        // Without this, the gallery could list the folder from its cache and miss the new file.
        GalleryApp.invalidatePhotoCache();
        return bytes;
    }

    private static byte[] noisyPng(int size, long seed) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // A fixed seed gives the same bytes on every run, and random ARGB pixels keep the PNG
        // close to its raw size.
        Random random = new Random(seed);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Saving runs on the IO pool, so this polls for the file. */
    private static void assertDelivered(String name, byte[] expected) throws Exception {
        Path file = photos.resolve(name);
        // Up to 50 waits of 100 ms, about 5 s, stopping early once the file exists with the
        // expected bytes.
        for (int tries = 0; tries < 50 && !(Files.exists(file) && Arrays.equals(expected, Files.readAllBytes(file))); tries++) {
            harness.run("wait 100");
        }
        assertTrue(Files.exists(file), name);
        assertArrayEquals(expected, Files.readAllBytes(file));
    }

    private static Set<Path> pngs() throws Exception {
        if (!Files.isDirectory(photos)) {
            // A mutable set, because callers remove from it.
            return new java.util.HashSet<>();
        }
        try (Stream<Path> files = Files.list(photos)) {
            return files.filter(path -> path.toString().endsWith(".png")).collect(Collectors.toSet());
        }
    }

    private static String latest(String channel) {
        // Empty when the channel has no message yet.
        return PhoneClientData.latest(channel).orElse("");
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end counts: "aXbX" split
        // on "X" gives ["a","b",""], which is 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static int[] reversed(int total) {
        int[] order = new int[total];
        for (int index = 0; index < total; index++) {
            // For total 3 the order is [2, 1, 0].
            order[index] = total - 1 - index;
        }
        return order;
    }

    private static int[] concat(int first, int[] rest) {
        int[] all = new int[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
