/*
 * Lists the PNG files in the game directory's nexusphone/photos folder, newest first, shows up to
 * nine as a three-column thumbnail grid, and opens one in a larger view with Messenger, AirDrop
 * and delete buttons. render calls scanPhotos on every call, and that rereads the folder at most
 * every two seconds unless invalidatePhotoCache has bumped the shared static version counter.
 * Layout positions worked out while rendering are kept in fields and reused by mouseClicked for
 * hit testing, so clicks depend on an earlier render. Textures are loaded lazily per path and
 * cached until a delete releases them. Sharing reads the file bytes, Base64-encodes them and sends
 * them with the chosen contact number or player id.
 */
package net.melviza.nexusphone.client.phone.apps;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.NexusPhoneMod;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneClientSession;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class GalleryApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "gallery");
    /**
     * Static and shared by every instance. Each instance compares it with its own
     * seenPhotoVersion, so one increment forces all of them to rescan on their next render.
     */
    private static long photoVersion;
    /**
     * Holds one entry per path whose image was decoded; only deleteSelected removes entries,
     * releasing the texture at the same time.
     */
    private final Map<Path, PhotoTexture> textures = new HashMap<>();
    /**
     * Newest first; selected indexes into it, and -1 means the grid is shown.
     */
    private List<Path> photos = List.of();
    private long lastScan;
    private long seenPhotoVersion;
    private int selected = -1;
    private ShareMode shareMode = ShareMode.NONE;
    /**
     * These layout fields are written by render, renderSelected and renderSharePicker and read
     * back by the click handlers; they stay 0 until the first render.
     */
    private int gridX;
    private int gridY;
    private int cell;
    private int shareX;
    private int shareY;
    private int shareWidth;
    private int messageY;
    private int deleteX;
    private int deleteY;
    private int pickerX;
    private int pickerY;
    private int pickerWidth;
    private int pickerRowHeight;
    private int visiblePickerRows;

    @Override
    public ResourceLocation appId() {
        return APP_ID;
    }

    @Override
    public String displayName() {
        return "Gallery";
    }

    @Override
    public String description() {
        return "Browse and share NexusPhone camera photos.";
    }

    @Override
    public boolean preInstalled() {
        return true;
    }

    @Override
    public int iconColor() {
        return 0xFFFF7AB6;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        scanPhotos();
        Minecraft minecraft = Minecraft.getInstance();
        guiGraphics.drawString(minecraft.font, "Gallery", x + 4, y + 2, 0xFFFFFFFF, false);
        guiGraphics.drawString(minecraft.font, photos.size() + " photo(s)", x + 4, y + 17, 0x99FFFFFF, false);
        // The range check also covers a selected index that went stale after a rescan shrank the
        // list.
        if (selected >= 0 && selected < photos.size()) {
            renderSelected(guiGraphics, x, y, width, height, photos.get(selected));
            return;
        }
        if (photos.isEmpty()) {
            PhoneUi.rounded(guiGraphics, x + 10, y + 68, width - 20, 92, 22, 0x22FFFFFF);
            guiGraphics.drawCenteredString(minecraft.font, "No photos yet", x + width / 2, y + 94, 0xFFFFFFFF);
            guiGraphics.drawCenteredString(minecraft.font, "Take one with Camera.", x + width / 2, y + 113, 0xAAFFFFFF);
            return;
        }
        gridX = x + 4;
        gridY = y + 42;
        // Three cells with two 4-pixel gaps and margins; for example width 160 gives cell 48 and
        // columns at gridX, gridX+52 and gridX+104, so the last one ends at x+156.
        cell = (width - 16) / 3;
        // Only the nine newest photos get a cell, so older ones cannot be opened from the grid.
        for (int index = 0; index < Math.min(photos.size(), 9); index++) {
            int column = index % 3;
            int row = index / 3;
            int cellX = gridX + column * (cell + 4);
            int cellY = gridY + row * (cell + 8);
            PhoneUi.rounded(guiGraphics, cellX, cellY, cell, cell, 12, 0x22FFFFFF);
            // Texture size equals the drawn size, so the whole image is stretched into a square 3
            // pixels inside the cell, without keeping its aspect ratio.
            textureFor(photos.get(index)).ifPresent(texture -> guiGraphics.blit(texture, cellX + 3, cellY + 3, 0.0F, 0.0F, cell - 6, cell - 6, cell - 6, cell - 6));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // In the detail view, picker rows are tested first (only while a picker is open), then
        // Messenger, AirDrop and Delete; any other left click returns to the grid.
        if (selected >= 0) {
            if (shareMode != ShareMode.NONE && handlePickerClick(mouseX, mouseY)) {
                return true;
            }
            if (PhoneUi.inside(mouseX, mouseY, shareX, messageY, shareWidth, 24)) {
                shareMode = shareMode == ShareMode.MESSENGER ? ShareMode.NONE : ShareMode.MESSENGER;
                return true;
            }
            if (PhoneUi.inside(mouseX, mouseY, shareX, shareY, shareWidth, 24)) {
                shareMode = shareMode == ShareMode.AIRDROP ? ShareMode.NONE : ShareMode.AIRDROP;
                // A scan is requested on every press, including the press that closes the picker;
                // the picker then lists whatever the latest "airdrop.targets" data holds.
                NexusPhoneClientPackets.scanAirDrop(AirDropApp.SHARE_RADIUS);
                return true;
            }
            if (PhoneUi.inside(mouseX, mouseY, deleteX, deleteY, shareWidth, 22)) {
                deleteSelected();
                return true;
            }
            selected = -1;
            shareMode = ShareMode.NONE;
            return true;
        }
        // Repeats render's grid geometry exactly, so the two loops must change together.
        for (int index = 0; index < Math.min(photos.size(), 9); index++) {
            int column = index % 3;
            int row = index / 3;
            int cellX = gridX + column * (cell + 4);
            int cellY = gridY + row * (cell + 8);
            if (PhoneUi.inside(mouseX, mouseY, cellX, cellY, cell, cell)) {
                selected = index;
                shareMode = ShareMode.NONE;
                return true;
            }
        }
        return false;
    }

    private void renderSelected(GuiGraphics guiGraphics, int x, int y, int width, int height, Path photo) {
        Minecraft minecraft = Minecraft.getInstance();
        // Buttons are stacked up from the bottom edge; with y 0 and height 300, deleteY is 276,
        // shareY 248 and messageY 218.
        shareX = x + 24;
        shareWidth = width - 48;
        deleteX = shareX;
        deleteY = y + height - 24;
        shareY = deleteY - 28;
        messageY = shareY - 30;
        int pickerHeight = shareMode == ShareMode.NONE ? 0 : 86;
        int imageTop = y + 38;
        int pickerTop = messageY - pickerHeight - 10;
        // Continuing that example, an open picker puts pickerTop at 218 - 86 - 10 = 122 and the
        // image bottom at 110, while a closed one puts it at 186; the height never goes below 78.
        int imageBottom = shareMode == ShareMode.NONE ? messageY - 32 : pickerTop - 12;
        int imageHeight = Math.max(78, imageBottom - imageTop);
        PhoneUi.rounded(guiGraphics, x + 4, imageTop, width - 8, imageHeight, 18, 0xDD000000);
        textureFor(photo).ifPresent(texture -> renderFittedPhoto(guiGraphics, texture, x + 12, imageTop + 8, width - 24, imageHeight - 18));
        guiGraphics.drawCenteredString(minecraft.font, PhoneUi.ellipsize(minecraft.font, photo.getFileName().toString(), width - 26), x + width / 2, imageTop + imageHeight + 5, 0xFFFFFFFF);
        if (shareMode != ShareMode.NONE) {
            renderSharePicker(guiGraphics, x, pickerTop, width);
        }
        PhoneUi.button(guiGraphics, shareX, messageY, shareWidth, 24, shareMode == ShareMode.MESSENGER ? "Choose Messenger Contact" : "Share via Messenger", 0xAA57D3FF);
        PhoneUi.button(guiGraphics, shareX, shareY, shareWidth, 24, shareMode == ShareMode.AIRDROP ? "Choose AirDrop Target" : "Share via AirDrop", 0xCC2F88FF);
        PhoneUi.button(guiGraphics, deleteX, deleteY, shareWidth, 22, "Delete Photo", 0xAAEF4444);
    }

    private void scanPhotos() {
        long now = System.currentTimeMillis();
        // A new version clears lastScan so the time check below cannot skip the rescan.
        if (seenPhotoVersion != photoVersion) {
            lastScan = 0L;
            seenPhotoVersion = photoVersion;
        }
        if (now - lastScan < 2000L) {
            return;
        }
        lastScan = now;
        Path directory = photosDirectory();
        try {
            // Creating the folder first lets the listing succeed before any photo was ever saved.
            Files.createDirectories(directory);
            try (Stream<Path> stream = Files.list(directory)) {
                // The open photo is looked up again by path, as the new listing may order it elsewhere.
                Path shown = selected >= 0 && selected < photos.size() ? photos.get(selected) : null;
                // The file name is matched case-insensitively; files whose modification time
                // cannot be read count as 0 and sort last.
                photos = stream
                        .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".png"))
                        .sorted((left, right) -> Long.compare(lastModified(right), lastModified(left)))
                        .toList();
                if (shown != null) {
                    // indexOf yields -1 when the open photo is gone, which sends the view back to
                    // the grid.
                    selected = photos.indexOf(shown);
                }
            }
        } catch (IOException exception) {
            // On a listing failure the list is emptied; selected is left alone, but render's range
            // check falls back to the empty view.
            photos = new ArrayList<>();
        }
    }

    /**
     * A decode failure is not cached, so the next call reads the file again.
     */
    private Optional<ResourceLocation> textureFor(Path photo) {
        if (textures.containsKey(photo)) {
            return Optional.of(textures.get(photo).texture());
        }
        try (InputStream stream = Files.newInputStream(photo)) {
            NativeImage image = NativeImage.read(stream);
            // The name is built from the unsigned hex form of the path string's hashCode, so the
            // same path always gets the same name.
            ResourceLocation id = Minecraft.getInstance().getTextureManager().register(
                    "nexusphone_gallery/" + Integer.toUnsignedString(photo.toString().hashCode(), 16),
                    new DynamicTexture(image)
            );
            // The pixel size is kept so renderFittedPhoto can preserve the aspect ratio.
            textures.put(photo, new PhotoTexture(id, image.getWidth(), image.getHeight()));
            return Optional.of(id);
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    private void renderFittedPhoto(GuiGraphics guiGraphics, ResourceLocation texture, int x, int y, int maxWidth, int maxHeight) {
        // Looks up the dimensions by texture id among cached entries; if none is found it uses the
        // box size, which gives a scale of 1 and fills the box.
        PhotoTexture photoTexture = textures.values().stream().filter(candidate -> candidate.texture().equals(texture)).findFirst().orElse(new PhotoTexture(texture, maxWidth, maxHeight));
        // A 320x180 image in a 136x100 box takes scale min(0.425, 0.556) = 0.425, is drawn 136x77
        // and shifted down (100 - 77) / 2 = 11.
        float scale = Math.min((float) maxWidth / Math.max(1, photoTexture.width()), (float) maxHeight / Math.max(1, photoTexture.height()));
        int drawWidth = Math.max(1, Math.round(photoTexture.width() * scale));
        int drawHeight = Math.max(1, Math.round(photoTexture.height() * scale));
        int drawX = x + (maxWidth - drawWidth) / 2;
        int drawY = y + (maxHeight - drawHeight) / 2;
        guiGraphics.blit(texture, drawX, drawY, drawWidth, drawHeight, 0.0F, 0.0F, photoTexture.width(), photoTexture.height(), photoTexture.width(), photoTexture.height());
    }

    private void renderSharePicker(GuiGraphics guiGraphics, int x, int y, int width) {
        Minecraft minecraft = Minecraft.getInstance();
        pickerX = x + 12;
        pickerY = y;
        pickerWidth = width - 24;
        pickerRowHeight = 22;
        // The panel is 78 high inside the 86 pixels renderSelected reserves.
        PhoneUi.rounded(guiGraphics, pickerX, pickerY, pickerWidth, 78, 18, 0xF02A3143);
        String title = shareMode == ShareMode.MESSENGER ? "Send to contact" : "AirDrop to nearby phone";
        guiGraphics.drawString(minecraft.font, title, pickerX + 10, pickerY + 8, 0xFFFFFFFF, false);
        List<PickerTarget> targets = pickerTargets();
        // At most two rows are drawn; storing the count keeps clicks limited to rows that are on
        // screen.
        visiblePickerRows = Math.min(targets.size(), 2);
        if (targets.isEmpty()) {
            String empty = shareMode == ShareMode.MESSENGER ? "No contacts saved." : "Scanning nearby players...";
            guiGraphics.drawCenteredString(minecraft.font, empty, pickerX + pickerWidth / 2, pickerY + 42, 0xAAFFFFFF);
            return;
        }
        for (int index = 0; index < visiblePickerRows; index++) {
            PickerTarget target = targets.get(index);
            // Rows start 28 pixels below the panel top and are 26 apart, so they sit at +28 and
            // +54.
            int rowY = pickerY + 28 + index * (pickerRowHeight + 4);
            PhoneUi.button(guiGraphics, pickerX + 8, rowY, pickerWidth - 16, pickerRowHeight, PhoneUi.ellipsize(minecraft.font, target.label(), pickerWidth - 28), 0x553B82F6);
        }
    }

    private boolean handlePickerClick(double mouseX, double mouseY) {
        // The list is rebuilt at click time, so a row index picks the same target only if the data
        // has not changed since the last render.
        List<PickerTarget> targets = pickerTargets();
        for (int index = 0; index < Math.min(targets.size(), visiblePickerRows); index++) {
            int rowY = pickerY + 28 + index * (pickerRowHeight + 4);
            if (PhoneUi.inside(mouseX, mouseY, pickerX + 8, rowY, pickerWidth - 16, pickerRowHeight)) {
                sharePhotoWith(targets.get(index));
                return true;
            }
        }
        return false;
    }

    private List<PickerTarget> pickerTargets() {
        if (shareMode == ShareMode.MESSENGER) {
            // A Messenger target's id is the contact's number; an AirDrop target's id is the
            // player id, and its label shows the distance in metres.
            return PhoneDataStore.contacts(PhoneClientSession.activePhoneStack()).stream()
                    .map(contact -> new PickerTarget(contact.number(), contact.name() + " - " + PhoneDataStore.formatAustrianNumber(contact.number())))
                    .toList();
        }
        if (shareMode == ShareMode.AIRDROP) {
            return airDropTargets().stream()
                    .map(target -> new PickerTarget(target.playerId(), target.name() + " - " + target.distance() + "m"))
                    .toList();
        }
        return List.of();
    }

    private void sharePhotoWith(PickerTarget target) {
        if (selected < 0 || selected >= photos.size()) {
            return;
        }
        Path photo = photos.get(selected);
        String payload = encodePhoto(photo);
        // An unreadable file gives an empty payload; nothing is sent and the picker stays open.
        if (payload.isBlank()) {
            return;
        }
        NexusPhoneClientPackets.sharePhoto(shareMode == ShareMode.MESSENGER ? "messenger" : "airdrop", target.id(), photo.getFileName().toString(), payload);
        // Closing the picker after a send keeps the photo open in the detail view.
        shareMode = ShareMode.NONE;
    }

    private void deleteSelected() {
        if (selected < 0 || selected >= photos.size()) {
            return;
        }
        Path photo = photos.get(selected);
        // The texture is released and removed from the cache before the file is deleted, so no
        // entry is left pointing at a missing file.
        PhotoTexture texture = textures.remove(photo);
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(texture.texture());
        }
        try {
            Files.deleteIfExists(photo);
        } catch (IOException exception) {
            // A failed delete is only logged; the view still resets, and the rescan shows whether
            // the file remains.
            NexusPhoneMod.LOGGER.warn("Failed to delete NexusPhone photo {}", photo, exception);
        }
        selected = -1;
        shareMode = ShareMode.NONE;
        // Clearing lastScan makes the scan below run at once instead of waiting out the two-second
        // interval.
        lastScan = 0L;
        scanPhotos();
    }

    // Entries are separated by ';', each with the fields id|name|number|distance.
    private static List<AirDropTarget> airDropTargets() {
        // A missing or blank value gives an empty list, which the picker shows as still scanning.
        String encoded = PhoneClientData.latest("airdrop.targets").orElse("");
        List<AirDropTarget> targets = new ArrayList<>();
        if (encoded.isBlank()) {
            return targets;
        }
        for (String entry : encoded.split(";")) {
            // The limit of 4 keeps any further '|' inside the distance field; entries with fewer
            // than four fields are skipped.
            String[] parts = entry.split("\\|", 4);
            if (parts.length == 4) {
                targets.add(new AirDropTarget(parts[0], parts[1], parts[2], parts[3]));
            }
        }
        return targets;
    }

    private static String encodePhoto(Path photo) {
        try {
            byte[] bytes = Files.readAllBytes(photo);
            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * Call after saving or removing photos so that every open gallery rescans on its next render.
     */
    public static void invalidatePhotoCache() {
        photoVersion++;
    }

    /**
     * Used only as a sort key; 0 on failure puts such files after all others.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    public static Path photosDirectory() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("nexusphone").resolve("photos");
    }

    /**
     * Width and height are the decoded image's pixel size.
     */
    private record PhotoTexture(ResourceLocation texture, int width, int height) {
    }

    private record AirDropTarget(String playerId, String name, String number, String distance) {
    }

    private record PickerTarget(String id, String label) {
    }

    private enum ShareMode {
        NONE,
        MESSENGER,
        AIRDROP
    }
}
