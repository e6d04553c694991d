/*
 * Form with three text fields (first name, last name, birthdate) that sends them to the server as
 * one "id.lock" action. Whether the form is locked is decided on every call from the latest
 * "id_card" client data text, not from local state, so the UI stays editable until the server
 * answers. The first render sends a single "id.query" action per instance. Field positions stored
 * during render are reused by mouseClicked, and typed characters and backspace go to the field
 * chosen by activeField. The licenses panel is fixed text.
 */
package net.melviza.nexusphone.client.phone.apps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class IdCardApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "id_card");
    private final StringBuilder first = new StringBuilder();
    private final StringBuilder last = new StringBuilder();
    private final StringBuilder birthdate = new StringBuilder();
    /**
     * 0 means no field has focus; 1 to 3 select first, last and birthdate, as field() maps them.
     */
    private int activeField;
    private int x;
    private int y;
    private int width;
    private int saveY;
    /**
     * Makes sure the "id.query" request is sent only once for this app instance.
     */
    private boolean queried;

    @Override
    public ResourceLocation appId() {
        return APP_ID;
    }

    @Override
    public String displayName() {
        return "ID Card";
    }

    @Override
    public String description() {
        return "Lock in roleplay identity and licenses.";
    }

    @Override
    public int iconColor() {
        return 0xFF60A5FA;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        this.x = x + 6;
        this.y = y + 42;
        this.width = width - 12;
        if (!queried) {
            queried = true;
            NexusPhoneClientPackets.phoneAction("id.query", "");
        }
        boolean locked = locked();
        guiGraphics.drawString(minecraft.font, "Personalausweis", x + 4, y + 2, 0xFFFFFFFF, false);
        // Shows the server's latest identity message, or a fallback note before any has arrived.
        guiGraphics.drawString(minecraft.font, PhoneClientData.latest("id_card").orElse("Identity can only be locked once."), x + 4, y + 18, 0x99FFFFFF, false);
        drawField(guiGraphics, this.x, this.y, this.width, "First Name", first.toString(), activeField == 1, locked);
        drawField(guiGraphics, this.x, this.y + 38, this.width, "Last Name", last.toString(), activeField == 2, locked);
        drawField(guiGraphics, this.x, this.y + 76, this.width, "Birthdate", birthdate.toString(), activeField == 3, locked);
        saveY = this.y + 118;
        PhoneUi.button(guiGraphics, this.x, saveY, this.width, 26, locked ? "Identity Locked" : "Lock Identity Permanently", locked ? 0xAA6B7280 : 0xCC2DCB72);
        PhoneUi.rounded(guiGraphics, this.x, saveY + 42, this.width, 74, 18, 0x22FFFFFF);
        guiGraphics.drawString(minecraft.font, "Licenses", this.x + 10, saveY + 52, 0xFFFFFFFF, false);
        guiGraphics.drawString(minecraft.font, "Car: no   Truck: no   Aircraft: no", this.x + 10, saveY + 70, 0xAAFFFFFF, false);
        guiGraphics.drawString(minecraft.font, "Weapon: no", this.x + 10, saveY + 88, 0xAAFFFFFF, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // While locked, every left click is consumed and changes nothing.
        if (locked()) {
            return true;
        }
        for (int index = 0; index < 3; index++) {
            // Fields are 38 pixels apart and 24 high, the same offsets render passes to drawField.
            if (PhoneUi.inside(mouseX, mouseY, x, y + index * 38, width, 24)) {
                activeField = index + 1;
                return true;
            }
        }
        if (PhoneUi.inside(mouseX, mouseY, x, saveY, width, 26)) {
            // Values are joined with '|', and safe turns any '|' inside them into a space, so the
            // message always has exactly two separators. Nothing is locked locally; that waits for
            // the server's reply.
            NexusPhoneClientPackets.phoneAction("id.lock", safe(first) + "|" + safe(last) + "|" + safe(birthdate));
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (locked()) {
            return true;
        }
        StringBuilder field = field();
        // Control characters are rejected, and each field takes at most 32 characters.
        if (field != null && !Character.isISOControl(codePoint) && field.length() < 32) {
            field.append(codePoint);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (locked()) {
            return true;
        }
        StringBuilder field = field();
        if (field == null) {
            return false;
        }
        // Only backspace on a non-empty field is handled; every other key returns false.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !field.isEmpty()) {
            field.deleteCharAt(field.length() - 1);
            return true;
        }
        return false;
    }

    private StringBuilder field() {
        return activeField == 1 ? first : activeField == 2 ? last : activeField == 3 ? birthdate : null;
    }

    private static void drawField(GuiGraphics guiGraphics, int x, int y, int width, String label, String value, boolean focused, boolean locked) {
        Minecraft minecraft = Minecraft.getInstance();
        PhoneUi.rounded(guiGraphics, x, y, width, 24, 12, locked ? 0x186B7280 : focused ? 0x44FFFFFF : 0x22FFFFFF);
        guiGraphics.drawString(minecraft.font, value.isBlank() ? label : PhoneUi.ellipsize(minecraft.font, value, width - 14), x + 8, y + 8, value.isBlank() ? 0x88FFFFFF : locked ? 0x99FFFFFF : 0xFFFFFFFF, false);
    }

    private static String safe(StringBuilder value) {
        // Replacing '|' after clean keeps user text from adding extra fields to the "id.lock"
        // message.
        return PhoneDataStore.clean(value.toString(), 48).replace('|', ' ');
    }

    private static boolean locked() {
        String latest = PhoneClientData.latest("id_card").orElse("");
        // Any one of the three markers in the latest server text counts as locked.
        return latest.startsWith("LOCKED|") || latest.contains("already locked") || latest.contains("locked permanently");
    }
}
