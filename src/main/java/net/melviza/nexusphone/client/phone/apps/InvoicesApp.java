/*
 * Lets the phone user bill another player and answer bills sent to them. render lays out a form
 * (recipient, contact shortcuts, quantity, a spurs-or-cogs toggle, reason and a send button) above
 * up to three stored invoices. It also saves each control's position in fields that mouseClicked
 * hit-tests, so clicks only line up after a render. activeField picks which text buffer charTyped
 * and keyPressed edit, and sendInvoice joins the buffers into one pipe-separated phoneAction and
 * then empties them. Contacts and invoices are read fresh from PhoneDataStore for the active phone
 * stack on every render and every click.
 */
package net.melviza.nexusphone.client.phone.apps;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneClientSession;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class InvoicesApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "invoices");

    private final StringBuilder recipient = new StringBuilder();
    private final StringBuilder quantity = new StringBuilder();
    private final StringBuilder reason = new StringBuilder();
    private String denomination = "spurs";
    /**
     * 0 means no field is focused, which is the starting state; 1 is recipient, 2 quantity and 3
     * reason. Typing and Backspace do nothing until a field is clicked.
     */
    private int activeField;
    /**
     * These positions are written by render and read by mouseClicked; they are all zero until the
     * first render.
     */
    private int fieldX;
    private int fieldY;
    private int fieldWidth;
    private int sendY;
    private int denomY;
    private int suggestionsY;
    private int listY;
    private int rowHeight;

    @Override
    public ResourceLocation appId() {
        return APP_ID;
    }

    @Override
    public String displayName() {
        return "Invoices";
    }

    @Override
    public String description() {
        return "Send and manage bills safely.";
    }

    @Override
    public int iconColor() {
        return 0xFFF59E0B;
    }

    @Override
    public void render(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        graphics.drawString(mc.font, "Invoices", x + 4, y + 2, 0xFFFFFFFF, false);
        graphics.drawString(mc.font, "Recipients must accept or decline.", x + 4, y + 17, 0x99FFFFFF, false);
        fieldX = x + 4;
        // Vertical layout from fieldY: recipient field at +0, contact chips at +30, quantity at
        // +62, denomination buttons at +94, reason at +124, send at +160, and the invoice list at
        // +196.
        fieldY = y + 44;
        fieldWidth = width - 8;
        drawField(graphics, fieldX, fieldY, fieldWidth, "Recipient number", recipient.toString(), activeField == 1);
        suggestionsY = fieldY + 30;
        renderContactSuggestions(graphics, x);
        drawField(graphics, fieldX, fieldY + 62, fieldWidth, "Quantity", quantity.toString(), activeField == 2);
        denomY = fieldY + 94;
        // Two equal buttons with an 8 pixel gap between them; with fieldWidth 192, each button is
        // 92 wide.
        int denomW = (fieldWidth - 8) / 2;
        PhoneUi.button(graphics, fieldX, denomY, denomW, 22, "Spurs", "spurs".equals(denomination) ? 0xCC2F88FF : 0x44FFFFFF);
        PhoneUi.button(graphics, fieldX + denomW + 8, denomY, denomW, 22, "Cogs", "cogs".equals(denomination) ? 0xCC2F88FF : 0x44FFFFFF);
        drawField(graphics, fieldX, fieldY + 124, fieldWidth, "Reason", reason.toString(), activeField == 3);
        sendY = fieldY + 160;
        PhoneUi.button(graphics, fieldX, sendY, fieldWidth, 24, "Send Invoice", 0xCC2F88FF);

        listY = sendY + 36;
        rowHeight = 46;
        List<PhoneDataStore.Invoice> invoices = PhoneDataStore.invoices(PhoneClientSession.activePhoneStack());
        graphics.drawString(mc.font, "Pending", x + 4, listY - 14, 0xCCFFFFFF, false);
        if (invoices.isEmpty()) {
            graphics.drawString(mc.font, "No invoices.", x + 8, listY + 10, 0x99FFFFFF, false);
            return;
        }
        // At most three invoices are shown; row i starts at listY + 52 * i (a 46 pixel row plus a
        // 6 pixel gap).
        for (int i = 0; i < Math.min(invoices.size(), 3); i++) {
            PhoneDataStore.Invoice invoice = invoices.get(i);
            int rowY = listY + i * (rowHeight + 6);
            PhoneUi.rounded(graphics, x + 2, rowY, width - 4, rowHeight, 14, 0x24FFFFFF);
            graphics.drawString(mc.font, invoice.fromName() + " - " + invoice.status(), x + 10, rowY + 6, 0xFFFFFFFF, false);
            graphics.drawString(mc.font, spurs(invoice.amountSpurs()) + "  " + PhoneUi.ellipsize(mc.font, invoice.reason(), width - 112),
                    x + 10, rowY + 20, 0xAAFFFFFF, false);
            // Pay and No buttons appear only while an invoice is still pending, so settled rows
            // cannot be answered again.
            if ("pending".equals(invoice.status())) {
                PhoneUi.button(graphics, x + width - 84, rowY + 8, 34, 22, "Pay", 0xAA2DCB72);
                PhoneUi.button(graphics, x + width - 46, rowY + 8, 38, 22, "No", 0xAAEF4444);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // Hit tests run from the top of the layout downward, and the first match consumes the
        // click.
        if (PhoneUi.inside(mouseX, mouseY, fieldX, fieldY, fieldWidth, 24)) {
            activeField = 1;
            return true;
        }
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        // Mirrors renderContactSuggestions: the same first three contacts, in 62 pixel chips
        // spaced 68 apart. A click on a chip replaces the recipient text rather than appending to
        // it.
        for (int i = 0; i < Math.min(contacts.size(), 3); i++) {
            int chipX = fieldX + i * 68;
            if (PhoneUi.inside(mouseX, mouseY, chipX, suggestionsY, 62, 22)) {
                recipient.setLength(0);
                recipient.append(PhoneDataStore.formatAustrianNumber(contacts.get(i).number()));
                return true;
            }
        }
        if (PhoneUi.inside(mouseX, mouseY, fieldX, fieldY + 38, fieldWidth, 24)) {
            return false;
        }
        if (PhoneUi.inside(mouseX, mouseY, fieldX, fieldY + 62, fieldWidth, 24)) {
            activeField = 2;
            return true;
        }
        // Recomputed with the same formula render uses, so the hit boxes match the drawn buttons.
        int denomW = (fieldWidth - 8) / 2;
        if (PhoneUi.inside(mouseX, mouseY, fieldX, denomY, denomW, 22)) {
            denomination = "spurs";
            return true;
        }
        if (PhoneUi.inside(mouseX, mouseY, fieldX + denomW + 8, denomY, denomW, 22)) {
            denomination = "cogs";
            return true;
        }
        if (PhoneUi.inside(mouseX, mouseY, fieldX, fieldY + 124, fieldWidth, 24)) {
            activeField = 3;
            return true;
        }
        if (PhoneUi.inside(mouseX, mouseY, fieldX, sendY, fieldWidth, 24)) {
            sendInvoice();
            return true;
        }
        List<PhoneDataStore.Invoice> invoices = PhoneDataStore.invoices(PhoneClientSession.activePhoneStack());
        // The list is read again here, so a row index maps to an invoice only if the store has not
        // reordered it since the last render.
        for (int i = 0; i < Math.min(invoices.size(), 3); i++) {
            int rowY = listY + i * (rowHeight + 6);
            // Only pending rows draw the buttons.
            if (!"pending".equals(invoices.get(i).status())) {
                continue;
            }
            if (PhoneUi.inside(mouseX, mouseY, fieldX + fieldWidth - 82, rowY + 8, 34, 22)) {
                // Pay only sends the action; unlike decline, it leaves the local copy of the
                // invoice unchanged.
                NexusPhoneClientPackets.phoneAction("invoice.pay", invoices.get(i).id());
                return true;
            }
            if (PhoneUi.inside(mouseX, mouseY, fieldX + fieldWidth - 44, rowY + 8, 38, 22)) {
                NexusPhoneClientPackets.phoneAction("invoice.decline", invoices.get(i).id());
                // The local status is set to declined at once, so the next render drops the
                // buttons for this row.
                PhoneDataStore.updateInvoiceStatus(PhoneClientSession.activePhoneStack(), invoices.get(i).id(), "declined");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A value of 0 (or any other number) yields null, and the key is left for other handlers.
        StringBuilder target = activeField == 1 ? recipient : activeField == 2 ? quantity : activeField == 3 ? reason : null;
        if (target == null || Character.isISOControl(codePoint)) {
            return false;
        }
        // The recipient accepts only digits, '+' and spaces, so "+43 660" can be typed but letters
        // are refused.
        if (activeField == 1 && !Character.isDigit(codePoint) && codePoint != '+' && codePoint != ' ') {
            return false;
        }
        // Quantity accepts digits only, so it can never hold a sign or a decimal point.
        if (activeField == 2 && !Character.isDigit(codePoint)) {
            return false;
        }
        // Every field is capped at 64 characters.
        if (target.length() >= 64) {
            return false;
        }
        target.append(codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        StringBuilder target = activeField == 1 ? recipient : activeField == 2 ? quantity : activeField == 3 ? reason : null;
        if (target == null) {
            return false;
        }
        // Backspace on an empty field falls through and is passed on.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !target.isEmpty()) {
            target.deleteCharAt(target.length() - 1);
            return true;
        }
        // Enter sends whatever the three buffers hold, whichever field is focused.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            sendInvoice();
            return true;
        }
        return false;
    }

    private void sendInvoice() {
        // An empty or unparsable quantity becomes 0 and is still sent.
        long qty = parseQuantity();
        // One cog is worth 64 spurs.
        long spurs = "cogs".equals(denomination) ? qty * BankApp.SPURS_PER_COG : qty;
        // Payload is recipient|spurs|reason, and the amount always travels in spurs, so 5 cogs
        // becomes 320.
        NexusPhoneClientPackets.phoneAction("invoice.send", safe(recipient.toString()) + "|" + spurs + "|" + safe(reason.toString()));
        // All three text buffers are cleared after sending; the chosen denomination and the
        // focused field are kept.
        recipient.setLength(0);
        quantity.setLength(0);
        reason.setLength(0);
    }

    /**
     * A blank value shows the label as a dim placeholder. The focused field gets a brighter
     * background.
     */
    private static void drawField(GuiGraphics graphics, int x, int y, int width, String label, String value, boolean focused) {
        Minecraft mc = Minecraft.getInstance();
        PhoneUi.rounded(graphics, x, y, width, 24, 12, focused ? 0x44FFFFFF : 0x22FFFFFF);
        graphics.drawString(mc.font, value.isBlank() ? label : PhoneUi.ellipsize(mc.font, value, width - 14),
                x + 8, y + 8, value.isBlank() ? 0x88FFFFFF : 0xFFFFFFFF, false);
    }

    /**
     * The text is trimmed by clean to 96 and any pipe is replaced, so user text cannot add payload
     * fields; "rent|500" becomes "rent 500".
     */
    private static String safe(String value) {
        return PhoneDataStore.clean(value, 96).replace('|', ' ');
    }

    private void renderContactSuggestions(GuiGraphics graphics, int x) {
        Minecraft mc = Minecraft.getInstance();
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        for (int i = 0; i < Math.min(contacts.size(), 3); i++) {
            int chipX = fieldX + i * 68;
            PhoneUi.button(graphics, chipX, suggestionsY, 62, 22, PhoneUi.ellipsize(mc.font, contacts.get(i).name(), 52), 0x44FFFFFF);
        }
    }

    /**
     * Digits-only input can still exceed the long range (20 or more digits), and that case, like
     * an empty buffer, returns 0.
     */
    private long parseQuantity() {
        try {
            return Long.parseLong(quantity.toString());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Amounts in the list are always shown in spurs, even when the invoice was sent in cogs.
     */
    private static String spurs(long amount) {
        return amount + " spurs";
    }
}
