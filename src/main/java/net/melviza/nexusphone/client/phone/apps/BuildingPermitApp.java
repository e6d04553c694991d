/*
 * Hidden phone app for filing a building permit request: the + button opens a form with two
 * fields, a description and an estimated time. Submit sends both as one pipe-joined
 * "permit.submit" action, then clears the form and closes it. The status line shows the latest
 * synced "permits" value. render stores the rectangles that mouseClicked tests, and the field and
 * submit positions are only set once the form has been drawn while composing.
 */
package net.melviza.nexusphone.client.phone.apps;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class BuildingPermitApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "building_permit");
    private final StringBuilder description = new StringBuilder();
    private final StringBuilder estimate = new StringBuilder();
    /**
     * True while the form is open; when false, a placeholder card is shown instead.
     */
    private boolean composing;
    /**
     * 0 means no field has focus, 1 the description field, 2 the estimate field.
     */
    private int activeField;
    /**
     * Content rectangle and control positions written by render and read by mouseClicked and
     * drawField.
     */
    private int x;
    private int y;
    private int width;
    private int plusX;
    private int plusY;
    private int descY;
    private int estimateY;
    private int submitY;

    @Override public ResourceLocation appId() { return APP_ID; }
    @Override public String displayName() { return "Bauamt"; }
    @Override public String description() { return "Submit roleplay building permit requests."; }
    @Override public boolean hidden() { return true; }
    @Override public String secretCode() { return "YOUR_SECRET_CODE"; }
    @Override public int iconColor() { return 0xFFB45309; }

    @Override
    public void render(GuiGraphics guiGraphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        this.x = x + 8;
        this.y = y + 38;
        this.width = width - 16;
        plusX = x + width - 28;
        plusY = y + 2;
        guiGraphics.drawString(minecraft.font, "Bauamt Antrag", x + 4, y + 2, 0xFFFFFFFF, false);
        String status = PhoneClientData.latest("permits").orElse("No open local request.");
        guiGraphics.drawString(minecraft.font, PhoneUi.ellipsize(minecraft.font, status, width - 42), x + 4, y + 18, 0xAAFFFFFF, false);
        PhoneUi.button(guiGraphics, plusX, plusY, 22, 22, "+", 0xCC2F88FF);
        if (!composing) {
            PhoneUi.rounded(guiGraphics, this.x, this.y, this.width, 92, 20, 0x22FFFFFF);
            guiGraphics.drawCenteredString(minecraft.font, "Tap + to file a new request.", x + width / 2, this.y + 34, 0xFFFFFFFF);
            guiGraphics.drawCenteredString(minecraft.font, "Current XYZ is captured server-side.", x + width / 2, this.y + 52, 0x99FFFFFF);
            return;
        }
        // Field positions are updated only here, while composing, so until the form renders they
        // keep their previous values, which are 0 at the start.
        descY = this.y;
        estimateY = descY + 48;
        submitY = estimateY + 48;
        drawField(guiGraphics, descY, "Structure description", description.toString(), activeField == 1);
        drawField(guiGraphics, estimateY, "Estimated construction time", estimate.toString(), activeField == 2);
        PhoneUi.button(guiGraphics, this.x, submitY, this.width, 28, "Submit Request", 0xCC2DCB72);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        if (PhoneUi.inside(mouseX, mouseY, plusX, plusY, 22, 22)) { composing = true; return true; }
        // While the form is closed, only the + button reacts to clicks.
        if (!composing) return false;
        if (PhoneUi.inside(mouseX, mouseY, x, descY, width, 30)) { activeField = 1; return true; }
        if (PhoneUi.inside(mouseX, mouseY, x, estimateY, width, 30)) { activeField = 2; return true; }
        if (PhoneUi.inside(mouseX, mouseY, x, submitY, width, 28)) {
            // Both fields are joined into one payload; afterwards the form returns to its closed,
            // empty state with no field focused.
            NexusPhoneClientPackets.phoneAction("permit.submit", safe(description) + "|" + safe(estimate));
            composing = false;
            description.setLength(0);
            estimate.setLength(0);
            activeField = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        StringBuilder field = activeField == 1 ? description : activeField == 2 ? estimate : null;
        // Accepts any non-control character, up to 96 per field; typing with no focused field is
        // not consumed.
        if (field != null && !Character.isISOControl(codePoint) && field.length() < 96) { field.append(codePoint); return true; }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        StringBuilder field = activeField == 1 ? description : activeField == 2 ? estimate : null;
        if (field == null) return false;
        // Only backspace is handled here; Enter and other keys are not consumed.
        if (keyCode == InputConstants.KEY_BACKSPACE && !field.isEmpty()) { field.deleteCharAt(field.length() - 1); return true; }
        return false;
    }

    private void drawField(GuiGraphics guiGraphics, int fieldY, String label, String value, boolean focused) {
        Minecraft minecraft = Minecraft.getInstance();
        PhoneUi.rounded(guiGraphics, x, fieldY, width, 30, 15, focused ? 0x44FFFFFF : 0x22FFFFFF);
        // When the value is blank, the label is shown in its place as a dim placeholder.
        guiGraphics.drawString(minecraft.font, value.isBlank() ? label : PhoneUi.ellipsize(minecraft.font, value, width - 16), x + 9, fieldY + 11, value.isBlank() ? 0x88FFFFFF : 0xFFFFFFFF, false);
    }

    // The request is sent pipe-separated, so pipes in user text are replaced.
    private static String safe(StringBuilder builder) {
        // The text goes through PhoneDataStore.clean with a limit of 128 before pipes become
        // spaces, so "a|b" is sent as "a b" and cannot move the split between description and
        // estimate.
        return PhoneDataStore.clean(builder.toString(), 128).replace('|', ' ');
    }
}
