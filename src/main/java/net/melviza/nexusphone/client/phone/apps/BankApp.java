/*
 * Phone app screen for banking: it shows the selected account's balance and lets the player pick a
 * source account, enter a recipient number, pick the recipient's account, choose a denomination
 * and quantity, and then send a wire, an internal transfer or a standing order as client packets.
 * render draws the screen and also records where each chip and button sits. mouseClicked tests
 * clicks against those recorded positions, so clicks only map correctly after at least one render
 * at the current size. Account lists come from the latest synced client data, with the accounts
 * stored on the active phone stack as a fallback. Editing the recipient number resets the chosen
 * recipient account and triggers a fresh account query on the next render.
 */
package net.melviza.nexusphone.client.phone.apps;

import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneClientSession;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.ContactCard;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

public class BankApp implements IPhoneApp {
    private static final ResourceLocation APP_ID = ResourceLocation.fromNamespaceAndPath("nexusphone", "bank");
    /**
     * parseSpurs multiplies by this when cogs are selected; it is package-private, so other
     * classes in this package can read it.
     */
    static final int SPURS_PER_COG = 64;
    /**
     * Minimum gap between repeated recipient-account queries for an unchanged number; a changed
     * number is queried on the next render whatever the gap.
     */
    private static final long RECIPIENT_QUERY_INTERVAL_MILLIS = 1500L;
    /**
     * Holds the digits, '+' and spaces typed into the recipient field, at most 18 characters.
     */
    private final StringBuilder recipient = new StringBuilder();
    /**
     * Holds up to six digits typed into the quantity field.
     */
    private final StringBuilder quantity = new StringBuilder();

    private String selectedDenomination = "spurs";
    /**
     * Id of the recipient's target account; recipientAccounts replaces it with the first listed id
     * whenever it is missing from the current list.
     */
    private String selectedRecipientAccount = "personal";
    /**
     * Normalized number last sent as a recipient-account query; setting it to "" makes the next
     * render query again.
     */
    private String lastQueriedRecipient = "";
    /**
     * 0 means no field has focus, 1 the recipient field, 2 the quantity field; charTyped and
     * keyPressed route input by this value.
     */
    private int activeField;
    /**
     * Time in millis of the last balance request; setting it to 0 makes the next render request
     * again.
     */
    private long lastBalanceRequest;
    private long lastRecipientQuery;
    /**
     * Layout values from here down are written by render and read by mouseClicked, so clicks hit
     * the same rectangles that were drawn.
     */
    private int accountX;
    private int accountY;
    private int accountWidth;
    private int visibleAccounts;
    private int recipientX;
    private int recipientY;
    private int recipientAccountY;
    private int visibleRecipientAccounts;
    private int denominationY;
    private int quantityX;
    private int quantityY;
    private int fieldWidth;
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private int suggestionsY;
    private int internalY;
    private int standingY;

    @Override public ResourceLocation appId() { return APP_ID; }
    @Override public String displayName() { return "Bank"; }
    @Override public String description() { return "Create: Numismatics balances and coin wires."; }
    @Override public int iconColor() { return 0xFF3EDC8F; }

    @Override
    public void render(GuiGraphics guiGraphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick) {
        // Asks for the balance at most once every 4 seconds while the app is drawn; actions that
        // change balances reset lastBalanceRequest so the next frame asks at once.
        if (Util.getMillis() - lastBalanceRequest > 4000L) {
            lastBalanceRequest = Util.getMillis();
            NexusPhoneClientPackets.requestBankBalance();
        }
        Minecraft minecraft = Minecraft.getInstance();
        fieldWidth = width - 20;
        accountX = x + 8;
        accountY = y + 42;
        // Fits three chips per row with 8 px gaps; for a width of 200, (200-32)/3 = 56, which is
        // raised to the 64 minimum.
        accountWidth = Math.max(64, (width - 32) / 3);
        recipientX = x + 10;
        buttonX = x + 10;
        buttonY = y + height - 34;
        buttonWidth = fieldWidth;
        // Runs before recipientAccounts is used further down, so a newly typed number is queried
        // in the same frame.
        queryRecipientAccountsIfNeeded();

        guiGraphics.drawString(minecraft.font, "Nexus Bank", x + 4, y + 2, 0xFFFFFFFF, false);
        String selected = PhoneDataStore.selectedBankAccount(PhoneClientSession.activePhoneStack());
        // Uses the balance key for the selected account first, then the generic balance key, then
        // a loading message.
        String balance = PhoneClientData.latest("banking.balance." + selected)
                .or(() -> PhoneClientData.latest("banking.balance"))
                .orElse("Loading Create: Numismatics balance...");
        guiGraphics.drawString(minecraft.font, PhoneUi.ellipsize(minecraft.font, balance, width - 8), x + 4, y + 19, 0xBFFFFFFF, false);
        guiGraphics.drawString(minecraft.font, "Linked accounts come from Numismatics cards/items.", x + 8, y + 32, 0x88FFFFFF, false);

        List<PhoneDataStore.BankAccount> accounts = syncedAccounts();
        // At most six chips are drawn, three per row, 28 px apart vertically.
        visibleAccounts = Math.min(accounts.size(), 6);
        for (int index = 0; index < visibleAccounts; index++) {
            PhoneDataStore.BankAccount account = accounts.get(index);
            int chipX = accountX + (index % 3) * (accountWidth + 8);
            int chipY = accountY + (index / 3) * 28;
            PhoneUi.button(guiGraphics, chipX, chipY, accountWidth, 24,
                    PhoneUi.ellipsize(minecraft.font, account.name(), accountWidth - 12),
                    account.id().equals(selected) ? 0xCC2F88FF : 0x44FFFFFF);
        }
        // Divides the visible chip count by 3, rounding up, with a minimum of one row so the help
        // text keeps its place when there are no accounts; 4 chips give (4+2)/3 = 2 rows.
        int accountRows = Math.max(1, (visibleAccounts + 2) / 3);
        int accountHelpY = accountY + accountRows * 28 + 4;
        guiGraphics.drawString(minecraft.font, "Shift-right-click the phone to insert wallet cards.", x + 8, accountHelpY, 0x88FFFFFF, false);

        // Everything below the account grid is placed relative to the help line, so these y values
        // move down when the grid grows from one row to two.
        recipientY = accountHelpY + 38;
        recipientAccountY = recipientY + 45;
        denominationY = recipientAccountY + 44;
        quantityX = x + 10;
        quantityY = denominationY + 44;
        suggestionsY = quantityY + 42;

        drawField(guiGraphics, recipientX, recipientY, fieldWidth, "Recipient phone number", "+43 664 ...", recipient.toString(), activeField == 1);
        renderRecipientAccounts(guiGraphics, x, width);
        guiGraphics.drawString(minecraft.font, "Currency denomination", recipientX + 2, denominationY - 13, 0x99FFFFFF, false);
        int half = (fieldWidth - 8) / 2;
        PhoneUi.button(guiGraphics, recipientX, denominationY, half, 26, "Spurs",
                "spurs".equals(selectedDenomination) ? 0xCC2F88FF : 0x44FFFFFF);
        PhoneUi.button(guiGraphics, recipientX + half + 8, denominationY, half, 26, "Cogs",
                "cogs".equals(selectedDenomination) ? 0xCC2F88FF : 0x44FFFFFF);
        drawField(guiGraphics, quantityX, quantityY, fieldWidth, "Quantity", "1", quantity.toString(), activeField == 2);
        renderContactSuggestions(guiGraphics, x, width);

        // The two smaller action buttons stack upward from the wire button at the bottom edge.
        internalY = buttonY - 58;
        standingY = buttonY - 28;
        PhoneUi.button(guiGraphics, buttonX, internalY, buttonWidth, 24, "Internal Transfer to Next Card", 0xAA967BFF);
        PhoneUi.button(guiGraphics, buttonX, standingY, buttonWidth, 24, "Save Standing Order", 0xAA6B7280);
        PhoneUi.button(guiGraphics, buttonX, buttonY, buttonWidth, 26, "Wire " + ("cogs".equals(selectedDenomination) ? "Cogs" : "Spurs"), 0xCC2DCB72);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled; any other button returns false to the caller.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        List<PhoneDataStore.BankAccount> accounts = syncedAccounts();
        // Limited to the number of chips drawn in the last frame, so a list that grew since then
        // cannot be clicked at positions that were never drawn.
        for (int index = 0; index < Math.min(accounts.size(), visibleAccounts); index++) {
            int chipX = accountX + (index % 3) * (accountWidth + 8);
            int chipY = accountY + (index / 3) * 28;
            if (PhoneUi.inside(mouseX, mouseY, chipX, chipY, accountWidth, 24)) {
                // Stores the selection on the phone stack, reports it to the server, and then
                // fetches the balance at once instead of waiting out the 4 s interval.
                PhoneDataStore.selectBankAccount(PhoneClientSession.activePhoneStack(), accounts.get(index).id());
                NexusPhoneClientPackets.phoneAction("bank.account.select", accounts.get(index).id());
                lastBalanceRequest = 0L;
                NexusPhoneClientPackets.requestBankBalance();
                return true;
            }
        }
        if (PhoneUi.inside(mouseX, mouseY, recipientX, recipientY, fieldWidth, 28)) { activeField = 1; return true; }
        List<PhoneDataStore.BankAccount> recipientAccounts = recipientAccounts();
        // Must match the chip width computed in renderRecipientAccounts, or clicks would miss the
        // drawn chips.
        int recipientChipWidth = Math.max(62, (fieldWidth - 16) / 3);
        for (int index = 0; index < Math.min(recipientAccounts.size(), visibleRecipientAccounts); index++) {
            int chipX = recipientX + index * (recipientChipWidth + 8);
            if (PhoneUi.inside(mouseX, mouseY, chipX, recipientAccountY, recipientChipWidth, 22)) {
                selectedRecipientAccount = recipientAccounts.get(index).id();
                return true;
            }
        }
        int half = (fieldWidth - 8) / 2;
        if (PhoneUi.inside(mouseX, mouseY, recipientX, denominationY, half, 26)) { selectedDenomination = "spurs"; return true; }
        if (PhoneUi.inside(mouseX, mouseY, recipientX + half + 8, denominationY, half, 26)) { selectedDenomination = "cogs"; return true; }
        if (PhoneUi.inside(mouseX, mouseY, quantityX, quantityY, fieldWidth, 28)) { activeField = 2; return true; }
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        // Quick recipients are the first three contacts, drawn as 62 px chips every 68 px, the
        // same layout renderContactSuggestions uses.
        for (int index = 0; index < Math.min(contacts.size(), 3); index++) {
            int chipX = recipientX + index * 68;
            if (PhoneUi.inside(mouseX, mouseY, chipX, suggestionsY, 62, 22)) {
                recipient.setLength(0);
                // Replaces the recipient text entirely; resetting the account to personal and
                // clearing lastQueriedRecipient trigger a fresh query on the next render.
                recipient.append(PhoneDataStore.formatAustrianNumber(contacts.get(index).number()));
                selectedRecipientAccount = "personal";
                lastQueriedRecipient = "";
                return true;
            }
        }
        if (PhoneUi.inside(mouseX, mouseY, buttonX, buttonY, buttonWidth, 26)) {
            sendTransfer();
            return true;
        }
        if (PhoneUi.inside(mouseX, mouseY, buttonX, internalY, buttonWidth, 24)) {
            sendInternalTransfer();
            return true;
        }
        if (PhoneUi.inside(mouseX, mouseY, buttonX, standingY, buttonWidth, 24)) {
            saveStandingOrder();
            return true;
        }
        // A click on empty space removes focus, so typed characters stop going to either field,
        // and returns false so the caller can handle the click.
        activeField = 0;
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Picks the buffer of the focused field; with no focus the character is not consumed.
        StringBuilder target = activeField == 1 ? recipient : activeField == 2 ? quantity : null;
        if (target == null) return false;
        // Any accepted character changes the number, so the chosen recipient account is reset and
        // a new query is triggered.
        if (activeField == 1 && (Character.isDigit(codePoint) || codePoint == '+' || codePoint == ' ') && target.length() < 18) {
            target.append(codePoint);
            selectedRecipientAccount = "personal";
            lastQueriedRecipient = "";
            return true;
        }
        // Quantity is capped at 6 digits, so the largest value is 999999. In cogs that is 999999 *
        // 64 = 63,999,936 spurs, which fits in an int.
        if (activeField == 2 && Character.isDigit(codePoint) && target.length() < 6) { target.append(codePoint); return true; }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        StringBuilder target = activeField == 1 ? recipient : activeField == 2 ? quantity : null;
        if (target == null) return false;
        // Backspace on an empty field is not consumed.
        if (keyCode == InputConstants.KEY_BACKSPACE && !target.isEmpty()) {
            target.deleteCharAt(target.length() - 1);
            if (activeField == 1) {
                selectedRecipientAccount = "personal";
                lastQueriedRecipient = "";
            }
            return true;
        }
        // Enter sends the wire from either field, using whatever has been typed so far.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            sendTransfer();
            return true;
        }
        return false;
    }

    private void sendTransfer() {
        // The amount always goes out in spurs; the memo only records which denomination was
        // chosen.
        int spurs = parseSpurs();
        String memo = "NexusPhone " + ("cogs".equals(selectedDenomination) ? "Cog" : "Spur") + " transfer";
        // The source account is read from the phone stack at send time, so it follows the last
        // account chip that was clicked.
        NexusPhoneClientPackets.sendWireTransfer(recipient.toString(), PhoneDataStore.selectedBankAccount(PhoneClientSession.activePhoneStack()), selectedRecipientAccount, spurs, memo);
        lastBalanceRequest = 0L;
    }

    private void sendInternalTransfer() {
        List<PhoneDataStore.BankAccount> accounts = syncedAccounts();
        // A second account is needed to move money to; with fewer than two the click does nothing.
        if (accounts.size() < 2) return;
        String selected = PhoneDataStore.selectedBankAccount(PhoneClientSession.activePhoneStack());
        // Sends to the first synced account whose id differs from the selected one; for example,
        // accounts [personal, savings] with personal selected give the payload
        // "personal|savings|<spurs>".
        String target = accounts.stream().map(PhoneDataStore.BankAccount::id).filter(id -> !id.equals(selected)).findFirst().orElse("personal");
        NexusPhoneClientPackets.phoneAction("bank.internal_transfer", selected + "|" + target + "|" + parseSpurs());
        lastBalanceRequest = 0L;
    }

    private void saveStandingOrder() {
        // The payload is source|recipient text|recipient account|spurs|7; the recipient text is
        // sent exactly as typed, not normalized.
        NexusPhoneClientPackets.phoneAction("bank.standing_order.add", PhoneDataStore.selectedBankAccount(PhoneClientSession.activePhoneStack()) + "|" + recipient + "|" + selectedRecipientAccount + "|" + parseSpurs() + "|7");
    }

    /**
     * Empty or unparsable input yields 0. One cog is 64 spurs, so 3 cogs give 192.
     */
    private int parseSpurs() {
        if (quantity.isEmpty()) return 0;
        try {
            int parsedQuantity = Integer.parseInt(quantity.toString());
            return "cogs".equals(selectedDenomination) ? parsedQuantity * SPURS_PER_COG : parsedQuantity;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Uses the server-synced list when it parses to at least one account; otherwise it uses the
     * accounts stored on the active phone stack.
     */
    private static List<PhoneDataStore.BankAccount> syncedAccounts() {
        return PhoneClientData.latest("banking.accounts")
                .map(BankApp::parseAccounts)
                .filter(accounts -> !accounts.isEmpty())
                .orElseGet(() -> PhoneDataStore.bankAccounts(PhoneClientSession.activePhoneStack()));
    }

    // Entries are separated by ';', each entry is "id|name".
    private static List<PhoneDataStore.BankAccount> parseAccounts(String encoded) {
        // Example: "personal|Personal;savings|Savings" gives two accounts. Entries without a pipe,
        // or with a blank id or name, are dropped, and splitting with a limit of 2 keeps any
        // further pipes inside the name.
        return Arrays.stream(encoded.split(";"))
                .map(String::strip)
                .filter(entry -> !entry.isBlank())
                .map(entry -> entry.split("\\|", 2))
                .filter(parts -> parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank())
                .map(parts -> new PhoneDataStore.BankAccount(parts[0], parts[1]))
                .toList();
    }

    private List<PhoneDataStore.BankAccount> recipientAccounts() {
        String normalized = PhoneDataStore.normalizeNumber(recipient.toString());
        // With no number entered, the personal account is the only choice.
        if (normalized.isBlank()) return List.of(new PhoneDataStore.BankAccount("personal", "Personal Account"));
        List<PhoneDataStore.BankAccount> accounts = PhoneClientData.latest("banking.recipient_accounts")
                .filter(message -> message.startsWith(normalized + "|"))
                .map(message -> parseAccounts(message.substring(normalized.length() + 1)))
                .filter(parsed -> !parsed.isEmpty())
                .orElseGet(() -> List.of(new PhoneDataStore.BankAccount("personal", "Personal Account")));
        boolean selectedExists = accounts.stream().anyMatch(account -> account.id().equals(selectedRecipientAccount));
        // This keeps selectedRecipientAccount valid for the list that is shown; both branches
        // above yield a non-empty list, so getFirst has an element.
        if (!selectedExists) selectedRecipientAccount = accounts.getFirst().id();
        return accounts;
    }

    private void queryRecipientAccountsIfNeeded() {
        String normalized = PhoneDataStore.normalizeNumber(recipient.toString());
        long now = Util.getMillis();
        if (normalized.isBlank()) {
            lastQueriedRecipient = "";
            return;
        }
        // Queries when the number has changed or 1.5 s have passed, so replies keep refreshing
        // while a number stays entered; the raw text is sent, and the normalized form is used only
        // for comparison.
        if (!normalized.equals(lastQueriedRecipient) || now - lastRecipientQuery > RECIPIENT_QUERY_INTERVAL_MILLIS) {
            lastQueriedRecipient = normalized;
            lastRecipientQuery = now;
            NexusPhoneClientPackets.phoneAction("bank.recipient.accounts", recipient.toString());
        }
    }

    private static void drawField(GuiGraphics guiGraphics, int x, int y, int width, String label, String placeholder, String value, boolean focused) {
        Minecraft minecraft = Minecraft.getInstance();
        guiGraphics.drawString(minecraft.font, label, x + 2, y - 13, 0x99FFFFFF, false);
        PhoneUi.rounded(guiGraphics, x, y, width, 28, 13, focused ? 0x44FFFFFF : 0x24FFFFFF);
        // An empty value shows the placeholder in a dim colour; otherwise the value is shortened
        // to fit within 16 px of padding.
        guiGraphics.drawString(minecraft.font, value.isEmpty() ? placeholder : PhoneUi.ellipsize(minecraft.font, value, width - 16), x + 9, y + 10, value.isEmpty() ? 0x88FFFFFF : 0xFFFFFFFF, false);
    }

    /**
     * Uses the same 68 px spacing and 62x22 chip size as the hit test in mouseClicked.
     */
    private void renderContactSuggestions(GuiGraphics guiGraphics, int x, int width) {
        Minecraft minecraft = Minecraft.getInstance();
        List<ContactCard> contacts = PhoneDataStore.contacts(PhoneClientSession.activePhoneStack());
        guiGraphics.drawString(minecraft.font, "Quick recipients", x + 10, suggestionsY - 12, 0x99FFFFFF, false);
        for (int index = 0; index < Math.min(contacts.size(), 3); index++) {
            int chipX = recipientX + index * 68;
            PhoneUi.button(guiGraphics, chipX, suggestionsY, 62, 22,
                    PhoneUi.ellipsize(minecraft.font, contacts.get(index).name(), 52), 0x44FFFFFF);
        }
    }

    private void renderRecipientAccounts(GuiGraphics guiGraphics, int x, int width) {
        Minecraft minecraft = Minecraft.getInstance();
        List<PhoneDataStore.BankAccount> accounts = recipientAccounts();
        // Stored so that mouseClicked tests only the chips actually drawn.
        visibleRecipientAccounts = Math.min(accounts.size(), 3);
        int chipWidth = Math.max(62, (fieldWidth - 16) / 3);
        guiGraphics.drawString(minecraft.font, "Recipient account", x + 10, recipientAccountY - 12, 0x99FFFFFF, false);
        for (int index = 0; index < visibleRecipientAccounts; index++) {
            PhoneDataStore.BankAccount account = accounts.get(index);
            int chipX = recipientX + index * (chipWidth + 8);
            PhoneUi.button(guiGraphics, chipX, recipientAccountY, chipWidth, 22,
                    PhoneUi.ellipsize(minecraft.font, account.name(), chipWidth - 10),
                    account.id().equals(selectedRecipientAccount) ? 0xCC2F88FF : 0x44FFFFFF);
        }
    }
}
