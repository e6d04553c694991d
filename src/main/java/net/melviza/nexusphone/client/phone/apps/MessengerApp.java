/*
 * Shows a chat screen for the active phone: a row of up to four contact chips, the conversation
 * with the selected contact, and a composer that sends the typed draft. Each render reads contacts
 * and messages from PhoneDataStore, first applies any chat request waiting in PhoneNavigation, and
 * records the chip and composer positions that mouseClicked later hit-tests. Photo messages name a
 * file in the gallery folder; that file is loaded once into a texture and kept in a static map
 * keyed by path, which is shared by every instance. selectedContact indexes the contacts list and
 * is clamped on every render.
 */
package net.melviza.nexusphone.client.phone.apps;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneClientSession;
import net.melviza.nexusphone.client.phone.PhoneNavigation;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class MessengerApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "messenger");
    /**
     * Static cache shared by all instances, and nothing here removes entries. A failed load is not
     * stored, so it is tried again on the next frame.
     */
    private static final Map<Path, PhotoThumbnail> PHOTO_THUMBNAILS = new HashMap<>();

    private final StringBuilder draft = new StringBuilder();
    /**
     * Indexes the full contacts list, so a navigation request can select a contact beyond the four
     * chips shown.
     */
    private int selectedContact;
    /**
     * Chip and composer positions are set during render and read by mouseClicked; they are zero
     * until the first render.
     */
    private int chipsX;
    private int chipsY;
    private int chipWidth;
    private int chipHeight;
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight;
    private int sendX;
    /**
     * Starts true, so typing goes into the draft right away; a click outside the input box clears
     * it.
     */
    private boolean fieldFocused = true;

    @Override
    public ResourceLocation appId() {
        return APP_ID;
    }

    @Override
    public String displayName() {
        return "Messenger";
    }

    @Override
    public String description() {
        return "Chat with contacts from your phone.";
    }

    @Override
    public boolean preInstalled() {
        return true;
    }

    @Override
    public int iconColor() {
        return 0xFF57D3FF;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        // Navigation runs before the clamp, so an index it picks is range-checked too.
        syncNavigation(contacts);
        // This keeps the index valid when contacts are removed: with 3 contacts and
        // selectedContact 3 it becomes 2, and with no contacts it becomes 0.
        if (selectedContact >= contacts.size()) {
            selectedContact = Math.max(0, contacts.size() - 1);
        }
        graphics.drawString(mc.font, "Messages", x + 4, y + 2, 0xFFFFFFFF, false);
        graphics.drawString(mc.font, "Your chats live on this phone.", x + 4, y + 17, 0x99FFFFFF, false);
        if (contacts.isEmpty()) {
            renderEmptyState(graphics, x, y, width);
            return;
        }

        renderContactChips(graphics, x, y + 38, width, contacts);
        ContactCard contact = contacts.get(selectedContact);
        int chatY = y + 86;
        // The composer strip; renderComposer draws its 26 pixel input box inside it.
        int composerHeight = 34;
        // The chat box fills the space between the chips and the composer; with height 300,
        // chatHeight is 170 and the box runs from y+86 to y+256, just above the composer at y+266.
        int chatHeight = height - 96 - composerHeight;
        PhoneUi.rounded(graphics, x + 2, chatY, width - 4, chatHeight, 18, 0x18000000);
        renderConversation(graphics, contact, x + 8, chatY + 8, width - 16, chatHeight - 16);
        renderComposer(graphics, x, y + height - composerHeight, width);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        // Uses the same four-chip spacing as renderContactChips.
        for (int i = 0; i < Math.min(contacts.size(), 4); i++) {
            int chipX = chipsX + i * (chipWidth + 6);
            if (PhoneUi.inside(mouseX, mouseY, chipX, chipsY, chipWidth, chipHeight)) {
                selectedContact = i;
                return true;
            }
        }
        // The send button is a square inputHeight on each side and is tested before the input box.
        if (PhoneUi.inside(mouseX, mouseY, sendX, inputY, inputHeight, inputHeight)) {
            sendDraft();
            return true;
        }
        // Any other click removes focus and reports the click as unhandled.
        fieldFocused = PhoneUi.inside(mouseX, mouseY, inputX, inputY, inputWidth, inputHeight);
        return fieldFocused;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The draft is capped at 180 characters; control keys go through keyPressed instead.
        if (!fieldFocused || Character.isISOControl(codePoint) || draft.length() >= 180) {
            return false;
        }
        draft.append(codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!fieldFocused) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !draft.isEmpty()) {
            draft.deleteCharAt(draft.length() - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            sendDraft();
            return true;
        }
        return false;
    }

    private void syncNavigation(List<ContactCard> contacts) {
        if (!PhoneNavigation.hasPendingChat()) {
            return;
        }
        // Numbers are compared after normalizing both sides. If no contact matches, the selection
        // and focus stay as they were.
        String requested = PhoneDataStore.normalizeNumber(PhoneNavigation.consumePendingChat());
        for (int i = 0; i < contacts.size(); i++) {
            if (PhoneDataStore.normalizeNumber(contacts.get(i).number()).equals(requested)) {
                selectedContact = i;
                fieldFocused = true;
                return;
            }
        }
    }

    private void renderEmptyState(GuiGraphics graphics, int x, int y, int width) {
        Minecraft mc = Minecraft.getInstance();
        PhoneUi.rounded(graphics, x + 8, y + 64, width - 16, 88, 22, 0x22FFFFFF);
        graphics.drawCenteredString(mc.font, "No contacts yet", x + width / 2, y + 86, 0xFFFFFFFF);
        graphics.drawCenteredString(mc.font, "Use AirDrop or Contacts to add people.", x + width / 2, y + 104, 0xAAFFFFFF);
    }

    private void renderContactChips(GuiGraphics graphics, int x, int y, int width, List<ContactCard> contacts) {
        Minecraft mc = Minecraft.getInstance();
        chipsX = x + 2;
        chipsY = y;
        chipHeight = 34;
        // Four chips share the row, but each is at least 48 wide; width 200 gives (178 / 4) = 44,
        // raised to 48, and width 250 gives 57.
        chipWidth = Math.max(48, (width - 22) / 4);
        for (int i = 0; i < Math.min(contacts.size(), 4); i++) {
            int chipX = chipsX + i * (chipWidth + 6);
            int color = i == selectedContact ? 0xCC2F88FF : 0x24FFFFFF;
            PhoneUi.rounded(graphics, chipX, chipsY, chipWidth, chipHeight, 17, color);
            graphics.drawCenteredString(mc.font, PhoneUi.ellipsize(mc.font, contacts.get(i).name(), chipWidth - 8), chipX + chipWidth / 2, chipsY + 8, 0xFFFFFFFF);
            graphics.drawCenteredString(mc.font, "chat", chipX + chipWidth / 2, chipsY + 20, 0xAAFFFFFF);
        }
    }

    private void renderConversation(GuiGraphics graphics, ContactCard contact, int x, int y, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        List<PhoneDataStore.PhoneMessage> messages = PhoneDataStore.messages(PhoneClientSession.activePhoneStack(), contact.number());
        if (messages.isEmpty()) {
            graphics.drawCenteredString(mc.font, "Start the conversation.", x + width / 2, y + height / 2 - 6, 0x99FFFFFF);
            return;
        }
        // Newest messages are drawn at the bottom, stacking upwards until the area is full.
        int currentY = y + height - 18;
        // Walks back from the newest message and stops before a bubble that would cross the top edge.
        for (int i = messages.size() - 1; i >= 0 && currentY > y; i--) {
            PhoneDataStore.PhoneMessage message = messages.get(i);
            boolean photo = "photo".equalsIgnoreCase(message.kind());
            // Text wraps to at most three lines, no wider than 130 pixels. A photo bubble shows
            // the file name instead of the raw body.
            List<String> lines = PhoneUi.wrap(mc.font, photo ? photoLabel(message.body()) : message.body(), Math.min(130, width - 34), 3);
            int photoHeight = photo ? 56 : 0;
            // A two-line text bubble is 10 + 20 = 30 tall; a photo with one label line is 10 + 10
            // + 56 = 76; nothing is shorter than 22.
            int bubbleHeight = Math.max(22, 10 + lines.size() * 10 + photoHeight);
            currentY -= bubbleHeight + 6;
            if (currentY < y) {
                break;
            }
            // Falls back to 50 if wrap returned no lines.
            int textWidth = lines.stream().mapToInt(mc.font::width).max().orElse(50);
            // Bubbles are at least 76 wide (116 for photos) and at most width - 26, so a long
            // message still leaves a gap on the opposite side.
            int bubbleWidth = Math.min(width - 26, Math.max(photo ? 116 : 76, textWidth + 18));
            // Outgoing bubbles are right-aligned and incoming ones are left-aligned.
            int bubbleX = message.outgoing() ? x + width - bubbleWidth : x;
            PhoneUi.rounded(graphics, bubbleX, currentY, bubbleWidth, bubbleHeight, 13, message.outgoing() ? 0xDD2F88FF : 0x30FFFFFF);
            int textY = currentY + 7;
            if (photo) {
                // The image gets a 52 pixel box inside the 56 pixels reserved above the label.
                renderPhotoThumbnail(graphics, message.body(), bubbleX + 8, textY, bubbleWidth - 16, 52);
                textY += 56;
            }
            for (int line = 0; line < lines.size(); line++) {
                graphics.drawString(mc.font, lines.get(line), bubbleX + 9, textY + line * 10, 0xFFFFFFFF, false);
            }
        }
    }

    private void renderPhotoThumbnail(GuiGraphics graphics, String body, int x, int y, int width, int height) {
        PhoneUi.rounded(graphics, x, y, width, height, 10, 0x66000000);
        // With no matching file only the word Photo is drawn; if the file exists but cannot be
        // read, just the dark box remains.
        Path path = findPhoto(body);
        if (path == null) {
            graphics.drawCenteredString(Minecraft.getInstance().font, "Photo", x + width / 2, y + height / 2 - 4, 0xAAFFFFFF);
            return;
        }
        PhotoThumbnail thumbnail = thumbnail(path);
        if (thumbnail == null) {
            return;
        }
        renderFitted(graphics, thumbnail, x + 3, y + 3, width - 6, height - 6);
    }

    private static String photoLabel(String body) {
        // "[Photo] sunset.png" becomes "sunset.png"; a body that is null or only the tag becomes
        // "Photo".
        String filename = body == null ? "" : body.replace("[Photo]", "").strip();
        return filename.isBlank() ? "Photo" : filename;
    }

    private static Path findPhoto(String body) {
        // Characters outside letters, digits, dot, underscore and dash become '_', so "my pic.png"
        // becomes "my_pic.png". The photos folder is checked first, then its received subfolder.
        String filename = photoLabel(body).replaceAll("[^A-Za-z0-9._-]", "_");
        if (filename.isBlank()) {
            return null;
        }
        Path direct = GalleryApp.photosDirectory().resolve(filename);
        if (Files.isRegularFile(direct)) {
            return direct;
        }
        Path received = GalleryApp.photosDirectory().resolve("received").resolve(filename);
        return Files.isRegularFile(received) ? received : null;
    }

    private static PhotoThumbnail thumbnail(Path path) {
        if (PHOTO_THUMBNAILS.containsKey(path)) {
            return PHOTO_THUMBNAILS.get(path);
        }
        // The image is decoded and registered as a dynamic texture named from the hex hash of the
        // path; later calls for the same path return the cached entry.
        try (InputStream stream = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(stream);
            ResourceLocation id = Minecraft.getInstance().getTextureManager().register(
                    "nexusphone_message_photo/" + Integer.toUnsignedString(path.toString().hashCode(), 16),
                    new DynamicTexture(image));
            PhotoThumbnail thumbnail = new PhotoThumbnail(id, image.getWidth(), image.getHeight());
            PHOTO_THUMBNAILS.put(path, thumbnail);
            return thumbnail;
        } catch (IOException ignored) {
            return null;
        }
    }

    private static void renderFitted(GuiGraphics graphics, PhotoThumbnail thumbnail, int x, int y, int maxWidth, int maxHeight) {
        // The image is scaled to fit and then centred: a 200x100 image in a 100x46 box gets scale
        // min(0.5, 0.46) = 0.46, is drawn at 92x46, and is offset 4 pixels to the right.
        float scale = Math.min((float) maxWidth / Math.max(1, thumbnail.width()), (float) maxHeight / Math.max(1, thumbnail.height()));
        int drawWidth = Math.max(1, Math.round(thumbnail.width() * scale));
        int drawHeight = Math.max(1, Math.round(thumbnail.height() * scale));
        int drawX = x + (maxWidth - drawWidth) / 2;
        int drawY = y + (maxHeight - drawHeight) / 2;
        // The full source image is sampled, then stretched to the computed draw size.
        graphics.blit(thumbnail.texture(), drawX, drawY, drawWidth, drawHeight, 0.0F, 0.0F, thumbnail.width(), thumbnail.height(), thumbnail.width(), thumbnail.height());
    }

    private void renderComposer(GuiGraphics graphics, int x, int y, int width) {
        Minecraft mc = Minecraft.getInstance();
        inputHeight = 26;
        // The send button is a 26 pixel square at the right edge, and the input box (width - 36)
        // takes the rest with a 6 pixel gap before it.
        sendX = x + width - inputHeight - 2;
        inputX = x + 2;
        inputY = y + 4;
        inputWidth = width - inputHeight - 10;
        PhoneUi.rounded(graphics, inputX, inputY, inputWidth, inputHeight, 13, fieldFocused ? 0x44FFFFFF : 0x28FFFFFF);
        graphics.drawString(mc.font, draft.isEmpty() ? "Message" : PhoneUi.ellipsize(mc.font, draft.toString(), inputWidth - 16),
                inputX + 9, inputY + 9, draft.isEmpty() ? 0x88FFFFFF : 0xFFFFFFFF, false);
        PhoneUi.button(graphics, sendX, inputY, inputHeight, inputHeight, ">", 0xCC2F88FF);
    }

    private void sendDraft() {
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        // Nothing is sent without a contact or with a blank draft, and in that case the draft is
        // kept.
        if (contacts.isEmpty() || draft.toString().isBlank()) {
            return;
        }
        // The message goes to the selected contact's stored number, using the full draft text.
        NexusPhoneClientPackets.sendTextMessage(contacts.get(selectedContact).number(), draft.toString());
        draft.setLength(0);
        fieldFocused = true;
    }

    /**
     * Holds the registered texture and the image's pixel size, which renderFitted needs to keep
     * the aspect ratio.
     */
    private record PhotoThumbnail(ResourceLocation texture, int width, int height) {
    }
}
