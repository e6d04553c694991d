/*
 * Draws a phone-shaped overlay in the lower-right corner over the live world, and routes mouse,
 * key and typed input to a PIN or Face ID lock, the home icon grid, the call and notification
 * banners, or the open app. Everything is laid out at a fixed design size and scaled down to fit.
 * Each render stores the scale, the origin and every hit region in fields. The input handlers turn
 * screen coordinates back into design coordinates and test them against those fields, so input
 * always follows the last drawn frame. While the camera app's viewfinder is active, drawing and
 * input skip the phone entirely: the game HUD is hidden and movement keys are passed through to
 * the player. Unlock progress lives in this screen, while PIN failures and lockout timing are kept
 * by PhoneDataStore for the active phone stack.
 */
package net.melviza.nexusphone.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.melviza.nexusphone.client.phone.AppIconManager;
import net.melviza.nexusphone.client.phone.AppRegistry;
import net.melviza.nexusphone.client.phone.IPhoneApp;
import net.melviza.nexusphone.client.phone.PhoneClientSession;
import net.melviza.nexusphone.client.phone.PhoneNavigation;
import net.melviza.nexusphone.client.phone.PhoneUi;
import net.melviza.nexusphone.client.phone.apps.CameraApp;
import net.melviza.nexusphone.network.NexusPhoneClientPackets;
import net.melviza.nexusphone.phone.PhoneClientData;
import net.melviza.nexusphone.phone.PhoneDataStore;
import org.lwjgl.glfw.GLFW;

/**
 * Screen that never pauses the game and draws no backdrop. The whole phone is drawn in design
 * units inside one translated and scaled pose.
 */
public class SmartphoneScreen extends Screen {
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Unscaled phone size in design units. All drawing and hit tests inside the phone use this
     * space, with the origin at the frame's top-left corner.
     */
    private static final int DESIGN_WIDTH = 292;
    private static final int DESIGN_HEIGHT = 528;
    private static final int EDGE_MARGIN = 12;
    private static final int FRAME_RADIUS = 34;
    private static final int SCREEN_RADIUS = 28;
    private static final int CARD_RADIUS = 24;
    /**
     * Colors are ARGB. withAlpha scales only the top byte by the opening fade, so these alphas are
     * the values once the phone is fully open.
     */
    private static final int FRAME_COLOR = 0xF0060710;
    private static final int FRAME_HIGHLIGHT = 0x42FFFFFF;
    private static final int GLASS_COLOR = 0xF01A1E2B;
    private static final int CARD_COLOR = 0x3FFFFFFF;
    private static final int STATUS_TEXT = 0xF2FFFFFF;
    private static final int MUTED_TEXT = 0xB8FFFFFF;
    private static final int ACCENT_BLUE = 0xE667D7FF;
    private static final int ACCENT_PURPLE = 0xE8967BFF;
    private static final int ACCENT_GREEN = 0xE675F0B1;
    private static final int ACCENT_ORANGE = 0xE8FFB86B;

    /**
     * Start time of the slide-in and fade animation read by openingProgress.
     */
    private final long openedAtMillis;
    private final InteractionHand hand;
    /**
     * Null means the home grid is shown. activeApp also resets it to null when the id is no longer
     * registered or installed.
     */
    private ResourceLocation activeAppId;
    /**
     * Layout from the most recent render, read back by the input handlers. Until the first frame
     * is drawn these hold their defaults: scale 1 and offsets 0.
     */
    private float lastScale = 1F;
    private int lastPhoneX;
    private int lastPhoneY;
    private int lastAnimatedY;
    private int lastGridX;
    private int lastGridY;
    private int lastGridWidth;
    private int lastGridHeight;
    private int lastIconSize;
    private int lastIconGap;
    private int lastIconStartX;
    private int lastIconStartY;
    private int lastBannerX;
    private int lastBannerY;
    private int lastBannerWidth;
    private int lastBannerHeight;
    /**
     * Call overlay geometry from the last render. A width of 0 means no overlay was drawn, and
     * handleCallOverlayClick then ignores the click.
     */
    private int callOverlayX;
    private int callOverlayY;
    private int callOverlayWidth;
    private int callOverlayHeight;
    private int callAcceptX;
    private int callDeclineX;
    private int callHangX;
    /**
     * Call ids captured while drawing the overlay. An empty string means there is no such call.
     */
    private String lastIncomingCallId = "";
    private String lastActiveCallId = "";

    /**
     * Digits typed so far. Both input paths stop appending at 6 digits.
     */
    private final StringBuilder pinInput = new StringBuilder();
    /**
     * Once set to true, nothing in this class sets it back to false, so a phone stays unlocked for
     * the life of this screen.
     */
    private boolean unlocked;
    /**
     * Zero means the Face ID scan has not started yet; the first locked frame for the owner stores
     * the start time.
     */
    private long faceIdStartedAt;
    private String lockStatus = "Enter PIN";
    private String lastAirDropOfferId = "";
    /**
     * hideGui as it was before the viewfinder hid it, restored when the camera view ends.
     */
    private boolean previousHideGui;
    private boolean cameraHudHidden;

    /**
     * A null hand falls back to the main hand. The chosen hand is also published to
     * PhoneClientSession so phone lookups use the right stack.
     */
    public SmartphoneScreen(InteractionHand hand) {
        super(Component.literal("NexusPhone"));
        this.hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        this.openedAtMillis = Util.getMillis();
        PhoneClientSession.setActiveHand(this.hand);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Transparent background is intentional: the world remains alive and visible.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Set again on every frame so the session keeps pointing at this screen's hand.
        PhoneClientSession.setActiveHand(this.hand);
        Optional<IPhoneApp> activeApp = activeApp();
        // The camera viewfinder takes the whole window and bypasses the phone frame, its layout
        // and its fade.
        if (activeApp.isPresent() && activeApp.get() instanceof CameraApp cameraApp && cameraApp.isViewfinderActive()) {
            applyCameraHudState(true);
            cameraApp.renderFullscreen(guiGraphics, this.width, this.height, mouseX, mouseY, partialTick);
            return;
        }
        // Restores the HUD if the previous frame had hidden it for the camera.
        applyCameraHudState(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Recomputed on every frame so a resized window takes effect at once.
        updateLayout();

        float alpha = openingProgress();
        // The phone slides up as it fades in. At alpha 0 it sits 22 screen pixels below its
        // resting place, and at alpha 1 the offset is 0. Clicks use this animated Y.
        this.lastAnimatedY = this.lastPhoneY + Math.round((1F - alpha) * 22F);

        guiGraphics.pose().pushPose();
        // Translate first, then scale, so design point (x, y) lands at (lastPhoneX + x·scale,
        // lastAnimatedY + y·scale). logicalMouseX and logicalMouseY invert exactly this.
        guiGraphics.pose().translate(this.lastPhoneX, this.lastAnimatedY, 0);
        guiGraphics.pose().scale(this.lastScale, this.lastScale, 1F);
        renderPhone(guiGraphics, alpha, logicalMouseX(mouseX), logicalMouseY(mouseY));
        guiGraphics.pose().popPose();

        RenderSystem.disableBlend();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get() instanceof CameraApp cameraApp && cameraApp.isViewfinderActive()) {
            return cameraApp.mouseClickedRaw(mouseX, mouseY, button, this.width, this.height);
        }
        // Converted once here; every check below is made in design units.
        double logicalX = logicalMouseX(mouseX);
        double logicalY = logicalMouseY(mouseY);
        // Clicks outside the phone body go to the base screen.
        if (!PhoneUi.inside(logicalX, logicalY, 0, 0, DESIGN_WIDTH, DESIGN_HEIGHT)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // On the home grid only the left button acts. Inside an app, every button is forwarded.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && activeApp.isEmpty()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // While locked, the keypad takes every click inside the phone, and banners and calls
        // cannot be used.
        if (isLocked()) {
            return handleLockMouse(logicalX, logicalY);
        }
        // Click regions come from the previous frame's render, because the overlay and banner
        // fields are recomputed every frame. An AirDrop offer banner is drawn over the call
        // overlay, so a click on it skips the call checks.
        boolean onOffer = PhoneUi.inside(logicalX, logicalY, this.lastBannerX, this.lastBannerY, this.lastBannerWidth, this.lastBannerHeight) && !this.lastAirDropOfferId.isBlank();
        if (!onOffer && handleCallOverlayClick(logicalX, logicalY)) {
            return true;
        }
        if (!onOffer && PhoneUi.inside(logicalX, logicalY, this.lastBannerX, this.lastBannerY, this.lastBannerWidth, this.lastBannerHeight)
                && !this.lastIncomingCallId.isBlank()) {
            NexusPhoneClientPackets.acceptVoiceCall(this.lastIncomingCallId);
            this.lastIncomingCallId = "";
            return true;
        }
        // Only the No button's rectangle declines; it matches the one drawn in
        // renderNotificationBanner. Any other point on the banner, the Yes button included,
        // accepts. Clearing the id stops a second click before the next frame from sending again.
        if (PhoneUi.inside(logicalX, logicalY, this.lastBannerX, this.lastBannerY, this.lastBannerWidth, this.lastBannerHeight) && !this.lastAirDropOfferId.isBlank()) {
            if (PhoneUi.inside(logicalX, logicalY, this.lastBannerX + this.lastBannerWidth - 82, this.lastBannerY + 10, 34, 22)) {
                NexusPhoneClientPackets.phoneAction("airdrop.decline", this.lastAirDropOfferId);
            } else {
                NexusPhoneClientPackets.phoneAction("airdrop.accept", this.lastAirDropOfferId);
            }
            this.lastAirDropOfferId = "";
            return true;
        }

        if (activeApp.isPresent()) {
            // While an app is open, lastGridX and lastGridY hold the app card's origin, so this
            // rectangle covers the "< Back" label drawn at appX + 15.
            if (PhoneUi.inside(logicalX, logicalY, this.lastGridX + 12, this.lastGridY + 12, 58, 22)) {
                this.activeAppId = null;
                return true;
            }
            if (activeApp.get().mouseClicked(logicalX, logicalY, button)) {
                return true;
            }
            // A click inside the phone is consumed even if the app ignores it, so it never reaches
            // the base screen.
            return true;
        }

        // Repeats the grid geometry from renderAppSurface using the stored icon size, gap and
        // start. The hit box is 18 units taller than the icon so it also covers the label. For
        // example, index 5 is column 1, row 1, at startX + (size + gap) and startY + (size + 30).
        List<IPhoneApp> apps = AppRegistry.apps(PhoneClientSession.activePhoneStack()).stream().toList();
        for (int index = 0; index < apps.size(); index++) {
            int column = index % 4;
            int row = index / 4;
            int iconX = this.lastIconStartX + column * (this.lastIconSize + this.lastIconGap);
            int iconY = this.lastIconStartY + row * (this.lastIconSize + 30);
            // The same cutoff as the render: rows below it are not drawn.
            if (iconY + this.lastIconSize + 20 > this.lastGridY + this.lastGridHeight - 10) {
                break;
            }
            if (PhoneUi.inside(logicalX, logicalY, iconX, iconY, this.lastIconSize, this.lastIconSize + 18)) {
                this.activeAppId = apps.get(index).appId();
                return true;
            }
        }

        // Clicks inside the phone that hit no icon fall through to the base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get().mouseReleased(logicalMouseX(mouseX), logicalMouseY(mouseY), button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Optional<IPhoneApp> activeApp = activeApp();
        // Drag deltas are divided by the scale so the app sees movement in the same design units
        // as its positions. Scroll amounts below are passed on unscaled.
        if (activeApp.isPresent() && activeApp.get().mouseDragged(logicalMouseX(mouseX), logicalMouseY(mouseY), button, dragX / this.lastScale, dragY / this.lastScale)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get().mouseScrolled(logicalMouseX(mouseX), logicalMouseY(mouseY), scrollX, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        Optional<IPhoneApp> rawActiveApp = activeApp();
        // While the viewfinder is active, movement keys are tried first so the player can still
        // walk. Then the camera app gets the key. Anything neither one takes falls through to the
        // normal handling below.
        if (rawActiveApp.isPresent() && rawActiveApp.get() instanceof CameraApp cameraApp && cameraApp.isViewfinderActive()) {
            if (handleCameraMovementKey(keyCode, scanCode, true)) return true;
            if (cameraApp.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        // While locked, a running lockout swallows every key. Otherwise Backspace, Enter and keypad
        // Enter are handled here.
        if (isLocked()) {
            if (lockoutState().locked()) {
                updateLockoutStatus();
                return true;
            }
            // Backspace on an empty PIN is not consumed and falls through to the base screen.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !this.pinInput.isEmpty()) {
                this.pinInput.deleteCharAt(this.pinInput.length() - 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitPin();
                return true;
            }
            // Other keys, such as Escape, which the base Screen uses to close, go to the base
            // handling.
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get().keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get() instanceof CameraApp cameraApp) {
            // Releasing a key passed through on press clears its pressed state, so movement stops
            // when the key is let go.
            if (cameraApp.isViewfinderActive() && handleCameraMovementKey(keyCode, scanCode, false)) return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (isLocked()) {
            if (lockoutState().locked()) {
                updateLockoutStatus();
                return true;
            }
            // Typed digits follow the same rules as keypad taps. Once at least 4 digits match the
            // PIN, the phone unlocks with no Enter needed. A wrong partial entry is not counted as
            // a failure; only submitPin records failures.
            if (Character.isDigit(codePoint) && this.pinInput.length() < 6) {
                this.pinInput.append(codePoint);
                if (this.pinInput.length() >= 4 && PhoneDataStore.checkPin(PhoneClientSession.activePhoneStack(), this.pinInput.toString())) {
                    this.unlocked = true;
                    this.lockStatus = "Unlocked";
                    PhoneDataStore.clearPinFailures(PhoneClientSession.activePhoneStack());
                }
                return true;
            }
            // While locked, non-digit characters are consumed by nothing and never reach the app.
            return false;
        }
        Optional<IPhoneApp> activeApp = activeApp();
        if (activeApp.isPresent() && activeApp.get().charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Fits the design size into the window, minus a 12-pixel margin on each side, never above 1:1
     * and never below 0.45. For example, a 480×270 GUI gives min(456/292, 246/528) ≈ 0.466, a
     * 136×246 phone, and an origin of (332, 12). At the 0.45 floor the phone can run past the
     * right or bottom edge, since X and Y are never less than the margin.
     */
    private void updateLayout() {
        float availableWidth = Math.max(1F, this.width - EDGE_MARGIN * 2F);
        float availableHeight = Math.max(1F, this.height - EDGE_MARGIN * 2F);
        this.lastScale = Math.min(1F, Math.min(availableWidth / DESIGN_WIDTH, availableHeight / DESIGN_HEIGHT));
        this.lastScale = Math.max(0.45F, this.lastScale);
        int scaledWidth = Math.round(DESIGN_WIDTH * this.lastScale);
        int scaledHeight = Math.round(DESIGN_HEIGHT * this.lastScale);
        this.lastPhoneX = Math.max(EDGE_MARGIN, this.width - scaledWidth - EDGE_MARGIN);
        this.lastPhoneY = Math.max(EDGE_MARGIN, this.height - scaledHeight - EDGE_MARGIN);
    }

    /**
     * Screen to design units. This inverts the translate and scale used in render and uses the
     * values from the last frame.
     */
    private double logicalMouseX(double mouseX) {
        return (mouseX - this.lastPhoneX) / this.lastScale;
    }

    private double logicalMouseY(double mouseY) {
        return (mouseY - this.lastAnimatedY) / this.lastScale;
    }

    /**
     * Layers are drawn back to front. The call overlay and the notification banner come after the
     * screen content so they cover it, and the banner is drawn over the call overlay. The inner
     * screen is inset 10 units on each side, giving 272×508.
     */
    private void renderPhone(GuiGraphics guiGraphics, float alpha, double mouseX, double mouseY) {
        renderShadow(guiGraphics, alpha);
        renderOuterFrame(guiGraphics, alpha);

        int screenX = 10;
        int screenY = 10;
        int screenWidth = DESIGN_WIDTH - 20;
        int screenHeight = DESIGN_HEIGHT - 20;

        PhoneUi.rounded(guiGraphics, screenX, screenY, screenWidth, screenHeight, SCREEN_RADIUS, withAlpha(GLASS_COLOR, alpha));
        renderStatusBar(guiGraphics, screenX, screenY, screenWidth, alpha);
        renderDynamicIsland(guiGraphics, screenX, screenY, screenWidth, alpha);
        if (isLocked()) {
            renderLockScreen(guiGraphics, screenX, screenY, screenWidth, screenHeight, alpha);
        } else {
            renderAppSurface(guiGraphics, screenX, screenY, screenWidth, screenHeight, alpha, (int) mouseX, (int) mouseY);
        }
        renderCallOverlay(guiGraphics, screenX, screenY, screenWidth, alpha);
        renderNotificationBanner(guiGraphics, screenX, screenY, screenWidth, alpha);
        renderHomeIndicator(guiGraphics, screenX, screenY, screenWidth, screenHeight, alpha);
    }

    @Override
    public void removed() {
        // Restores the HUD and releases forwarded movement keys so the player does not keep
        // walking after the screen closes.
        applyCameraHudState(false);
        releaseCameraMovementKeys();
        super.removed();
    }

    private void renderShadow(GuiGraphics guiGraphics, float alpha) {
        // Two offset shadow layers, the farther one darker, drawn under the frame.
        PhoneUi.rounded(guiGraphics, 4, 8, DESIGN_WIDTH, DESIGN_HEIGHT, FRAME_RADIUS, withAlpha(0x60000000, alpha));
        PhoneUi.rounded(guiGraphics, 2, 4, DESIGN_WIDTH, DESIGN_HEIGHT, FRAME_RADIUS, withAlpha(0x30000000, alpha));
    }

    private void renderOuterFrame(GuiGraphics guiGraphics, float alpha) {
        // Each layer is inset from the one before, so the highlight and the 0x30FFFFFF layer show
        // only as thin rims around the dark body.
        PhoneUi.rounded(guiGraphics, 0, 0, DESIGN_WIDTH, DESIGN_HEIGHT, FRAME_RADIUS, withAlpha(FRAME_HIGHLIGHT, alpha));
        PhoneUi.rounded(guiGraphics, 1, 1, DESIGN_WIDTH - 2, DESIGN_HEIGHT - 2, FRAME_RADIUS - 1, withAlpha(FRAME_COLOR, alpha));
        PhoneUi.rounded(guiGraphics, 5, 5, DESIGN_WIDTH - 10, DESIGN_HEIGHT - 10, SCREEN_RADIUS, withAlpha(0x30FFFFFF, alpha));
        PhoneUi.rounded(guiGraphics, 7, 7, DESIGN_WIDTH - 14, DESIGN_HEIGHT - 14, SCREEN_RADIUS - 2, withAlpha(FRAME_COLOR, alpha));
    }

    private void renderStatusBar(GuiGraphics guiGraphics, int x, int y, int width, float alpha) {
        int statusY = y + 15;
        // The clock uses the local system time. The battery, Wi-Fi and signal icons next to it are
        // fixed drawings that do not reflect any state.
        guiGraphics.drawString(this.font, LocalTime.now().format(TIME_FORMATTER), x + 22, statusY, withAlpha(STATUS_TEXT, alpha), false);

        int right = x + width - 22;
        renderBattery(guiGraphics, right - 25, statusY + 1, alpha);
        renderWifi(guiGraphics, right - 54, statusY + 3, alpha);
        renderSignal(guiGraphics, right - 78, statusY + 2, alpha);
    }

    private void renderDynamicIsland(GuiGraphics guiGraphics, int x, int y, int width, float alpha) {
        int islandWidth = 86;
        // Centered in the screen width: (272 - 86) / 2 = 93 units from the screen's left edge.
        int islandX = x + (width - islandWidth) / 2;
        PhoneUi.rounded(guiGraphics, islandX, y + 9, islandWidth, 18, 10, withAlpha(0xEF000000, alpha));
        PhoneUi.rounded(guiGraphics, islandX + islandWidth - 19, y + 14, 6, 6, 4, withAlpha(0xFF202638, alpha));
    }

    private void renderLockScreen(GuiGraphics guiGraphics, int x, int y, int width, int height, float alpha) {
        ItemStack phoneStack = PhoneClientSession.activePhoneStack();
        // Only the phone's owner gets Face ID. With no client or no player, the PIN pad is shown.
        boolean owner = this.minecraft != null && this.minecraft.player != null
                && PhoneDataStore.belongsTo(phoneStack, this.minecraft.player.getUUID());
        if (owner) {
            if (this.faceIdStartedAt == 0L) {
                this.faceIdStartedAt = Util.getMillis();
                this.lockStatus = "Face ID";
            }
            long elapsed = Util.getMillis() - this.faceIdStartedAt;
            // The scan line sweeps 52 units down and jumps back every 416 ms. For example, at 500
            // ms it is 62 % 52 = 10 units below the start.
            int scanY = y + 152 + (int) ((elapsed / 8L) % 52L);
            PhoneUi.rounded(guiGraphics, x + 45, y + 124, width - 90, 112, 28, withAlpha(0x24000000, alpha));
            PhoneUi.rounded(guiGraphics, x + 88, y + 150, width - 176, 58, 24, withAlpha(0x28FFFFFF, alpha));
            guiGraphics.fill(x + 74, scanY, x + width - 74, scanY + 2, withAlpha(0xDD75F0B1, alpha));
            guiGraphics.drawCenteredString(this.font, "Face ID", x + width / 2, y + 250, withAlpha(0xFFFFFFFF, alpha));
            guiGraphics.drawCenteredString(this.font, elapsed < 850L ? "Scanning..." : "Unlocked", x + width / 2, y + 266, withAlpha(0xAAFFFFFF, alpha));
            // The owner unlocks after 900 ms with no PIN entry. The label switches to "Unlocked"
            // slightly earlier, at 850 ms.
            if (elapsed > 900L) {
                this.unlocked = true;
            }
            return;
        }

        // Refreshed on every frame so the lockout countdown ticks down and clears itself when it
        // ends.
        updateLockoutStatus();
        guiGraphics.drawCenteredString(this.font, "NexusPhone Locked", x + width / 2, y + 108, withAlpha(0xFFFFFFFF, alpha));
        guiGraphics.drawCenteredString(this.font, this.lockStatus, x + width / 2, y + 128, withAlpha(0xAAFFFFFF, alpha));
        String dots = "*".repeat(Math.max(0, this.pinInput.length()));
        PhoneUi.rounded(guiGraphics, x + 72, y + 154, width - 144, 34, 17, withAlpha(0x28FFFFFF, alpha));
        guiGraphics.drawCenteredString(this.font, dots.isEmpty() ? "PIN" : dots, x + width / 2, y + 167, withAlpha(0xFFFFFFFF, alpha));
        // Keypad geometry must stay identical to handleLockMouse. With x = 10 the pad starts at 10
        // + (272 - 114 - 24) / 2 = 77. Digits 1 to 9 fill three rows; the fourth row holds 0 in
        // the middle column and OK on the right.
        int keySize = 38;
        int gap = 12;
        int startX = x + (width - keySize * 3 - gap * 2) / 2;
        int startY = y + 216;
        for (int index = 1; index <= 9; index++) {
            int column = (index - 1) % 3;
            int row = (index - 1) / 3;
            PhoneUi.button(guiGraphics, startX + column * (keySize + gap), startY + row * (keySize + gap), keySize, keySize, String.valueOf(index), 0x32FFFFFF);
        }
        PhoneUi.button(guiGraphics, startX + keySize + gap, startY + 3 * (keySize + gap), keySize, keySize, "0", 0x32FFFFFF);
        PhoneUi.button(guiGraphics, startX + 2 * (keySize + gap), startY + 3 * (keySize + gap), keySize, keySize, "OK", 0x663EDC8F);
    }

    /**
     * Has a side effect: a stack with no PIN marks the screen unlocked, so a PIN added later while
     * this screen is open does not lock it again.
     */
    private boolean isLocked() {
        ItemStack phoneStack = PhoneClientSession.activePhoneStack();
        if (!PhoneDataStore.hasPin(phoneStack)) {
            this.unlocked = true;
        }
        return PhoneDataStore.hasPin(phoneStack) && !this.unlocked;
    }

    /**
     * Always returns true, so while locked no click inside the phone reaches the app or the base
     * screen. During a lockout, clicks only refresh the status text.
     */
    private boolean handleLockMouse(double logicalX, double logicalY) {
        if (lockoutState().locked()) {
            updateLockoutStatus();
            return true;
        }
        int screenX = 10;
        int screenY = 10;
        int screenWidth = DESIGN_WIDTH - 20;
        int keySize = 38;
        int gap = 12;
        int startX = screenX + (screenWidth - keySize * 3 - gap * 2) / 2;
        int startY = screenY + 216;
        for (int index = 1; index <= 9; index++) {
            int column = (index - 1) % 3;
            int row = (index - 1) / 3;
            if (PhoneUi.inside(logicalX, logicalY, startX + column * (keySize + gap), startY + row * (keySize + gap), keySize, keySize)) {
                appendPinDigit(index);
                return true;
            }
        }
        if (PhoneUi.inside(logicalX, logicalY, startX + keySize + gap, startY + 3 * (keySize + gap), keySize, keySize)) {
            appendPinDigit(0);
            return true;
        }
        if (PhoneUi.inside(logicalX, logicalY, startX + 2 * (keySize + gap), startY + 3 * (keySize + gap), keySize, keySize)) {
            submitPin();
            return true;
        }
        return true;
    }

    /**
     * Same rules as typed digits: refused during a lockout, capped at 6, and an automatic unlock
     * once 4 or more digits match.
     */
    private void appendPinDigit(int digit) {
        if (lockoutState().locked()) {
            updateLockoutStatus();
            return;
        }
        if (this.pinInput.length() < 6) {
            this.pinInput.append(digit);
            if (this.pinInput.length() >= 4 && PhoneDataStore.checkPin(PhoneClientSession.activePhoneStack(), this.pinInput.toString())) {
                this.unlocked = true;
                this.lockStatus = "Unlocked";
                PhoneDataStore.clearPinFailures(PhoneClientSession.activePhoneStack());
            }
        }
    }

    /**
     * A wrong PIN clears the input and records a failure at the current time. The status then
     * shows a countdown if PhoneDataStore reports a lockout, otherwise the failure count shown
     * against 3.
     */
    private void submitPin() {
        if (lockoutState().locked()) {
            updateLockoutStatus();
            return;
        }
        if (PhoneDataStore.checkPin(PhoneClientSession.activePhoneStack(), this.pinInput.toString())) {
            this.unlocked = true;
            this.lockStatus = "Unlocked";
            PhoneDataStore.clearPinFailures(PhoneClientSession.activePhoneStack());
        } else {
            this.pinInput.setLength(0);
            var state = PhoneDataStore.recordPinFailure(PhoneClientSession.activePhoneStack(), Util.getMillis());
            this.lockStatus = state.locked() ? "Try again in " + state.remainingSeconds() + " seconds" : "Wrong PIN (" + state.failures() + "/3)";
        }
    }

    private PhoneDataStore.LockoutState lockoutState() {
        return PhoneDataStore.lockoutState(PhoneClientSession.activePhoneStack(), Util.getMillis());
    }

    /**
     * Clears the input during a lockout. Once the lockout ends, it resets the text only if it
     * still shows a countdown, so a "Wrong PIN" message stays on screen.
     */
    private void updateLockoutStatus() {
        var state = lockoutState();
        if (state.locked()) {
            this.pinInput.setLength(0);
            this.lockStatus = "Try again in " + state.remainingSeconds() + " seconds";
        } else if (this.lockStatus.startsWith("Try again")) {
            this.lockStatus = "Enter PIN";
        }
    }

    private void renderAppSurface(GuiGraphics guiGraphics, int x, int y, int width, int height, float alpha, int mouseX, int mouseY) {
        // A pending chat forces the messenger app open on every frame for as long as
        // PhoneNavigation reports one.
        if (PhoneNavigation.hasPendingChat()) {
            this.activeAppId = ResourceLocation.fromNamespaceAndPath("nexusphone", "messenger");
        }

        Optional<IPhoneApp> activeApp = activeApp();
        // The app card sits at (18, 53), 256×434, and its content area at (26, 97), 240×380. The
        // lastGrid fields then hold the card, which the back-button hit test relies on.
        if (activeApp.isPresent()) {
            int appX = x + 8;
            int appY = y + 43;
            int appWidth = width - 16;
            int appHeight = height - 74;
            this.lastGridX = appX;
            this.lastGridY = appY;
            this.lastGridWidth = appWidth;
            this.lastGridHeight = appHeight;

            PhoneUi.rounded(guiGraphics, appX, appY, appWidth, appHeight, CARD_RADIUS, withAlpha(0x1FFFFFFF, alpha));
            PhoneUi.rounded(guiGraphics, appX + 4, appY + 4, appWidth - 8, 34, 17, withAlpha(0x46FFFFFF, alpha));
            guiGraphics.drawString(this.font, "< Back", appX + 15, appY + 15, withAlpha(STATUS_TEXT, alpha), false);
            guiGraphics.drawString(this.font, activeApp.get().displayName(), appX + 78, appY + 15, withAlpha(STATUS_TEXT, alpha), false);

            int contentX = appX + 8;
            int contentY = appY + 44;
            int contentWidth = appWidth - 16;
            int contentHeight = appHeight - 54;
            // Clips the app's drawing to its content area. Mouse positions reach the app in design
            // units, truncated to int.
            enableLogicalScissor(guiGraphics, contentX, contentY, contentWidth, contentHeight);
            activeApp.get().render(guiGraphics, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY, alpha);
            guiGraphics.disableScissor();
            return;
        }

        // The grid card is at (26, 80), 240×384. The gap is max(9, (240 - 168 - 24) / 3) = 16 and
        // icons start at (38, 142), with rows 72 apart. A row is cut when iconY + 62 exceeds 454,
        // so rows at 142, 214, 286 and 358 fit, and at most 16 icons show.
        int gridX = x + 16;
        int gridY = y + 70;
        int gridWidth = width - 32;
        int gridHeight = height - 124;
        this.lastGridX = gridX;
        this.lastGridY = gridY;
        this.lastGridWidth = gridWidth;
        this.lastGridHeight = gridHeight;

        PhoneUi.rounded(guiGraphics, gridX, gridY, gridWidth, gridHeight, CARD_RADIUS, withAlpha(CARD_COLOR, alpha));

        ItemStack phoneStack = PhoneClientSession.activePhoneStack();
        guiGraphics.drawString(this.font, "NexusPhone", gridX + 18, gridY + 15, withAlpha(STATUS_TEXT, alpha), false);
        guiGraphics.drawString(this.font, PhoneDataStore.displayNumber(phoneStack), gridX + 18, gridY + 30, withAlpha(MUTED_TEXT, alpha), false);

        int columns = 4;
        int iconSize = 42;
        int gap = Math.max(9, (gridWidth - columns * iconSize - 24) / (columns - 1));
        int startX = gridX + 12;
        int startY = gridY + 62;
        this.lastIconSize = iconSize;
        this.lastIconGap = gap;
        this.lastIconStartX = startX;
        this.lastIconStartY = startY;
        int[] accents = {ACCENT_BLUE, ACCENT_PURPLE, ACCENT_GREEN, ACCENT_ORANGE};
        var apps = AppRegistry.apps(phoneStack).stream().toList();
        for (int index = 0; index < apps.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            int iconX = startX + column * (iconSize + gap);
            int iconY = startY + row * (iconSize + 30);
            if (iconY + iconSize + 20 > gridY + gridHeight - 10) {
                break;
            }
            IPhoneApp app = apps.get(index);
            // An app whose iconColor is 0 gets an accent picked by its grid position, cycling
            // through the four accents.
            renderAppIconSlot(guiGraphics, iconX, iconY, iconSize, app.iconColor() == 0 ? accents[index % accents.length] : app.iconColor(), alpha, AppIconManager.iconFor(app));
            guiGraphics.drawCenteredString(this.font, PhoneUi.ellipsize(this.font, app.displayName(), iconSize + 18), iconX + iconSize / 2, iconY + iconSize + 7, withAlpha(STATUS_TEXT, alpha));
        }
    }

    private void renderNotificationBanner(GuiGraphics guiGraphics, int x, int y, int width, float alpha) {
        // Reset on every frame, so the offer id only ever reflects the banner drawn last.
        this.lastAirDropOfferId = "";
        var notifications = PhoneClientData.notifications();
        if (notifications.isEmpty()) {
            this.lastBannerWidth = 0;
            this.lastBannerHeight = 0;
            return;
        }
        // Call notifications are left to renderCallOverlay. The banner shows the first remaining
        // notification.
        var notification = notifications.stream().filter(candidate -> !candidate.channel().equals("phone.incoming") && !candidate.channel().equals("phone.call.active")).findFirst().orElse(null);
        if (notification == null) {
            this.lastBannerWidth = 0;
            this.lastBannerHeight = 0;
            return;
        }
        String title = switch (notification.channel()) {
            case "messages" -> "Message";
            case "airdrop.offer" -> "AirDrop";
            case "airdrop" -> "AirDrop";
            case "invoice.incoming" -> "Invoice";
            case "banking" -> "Bank";
            case "store" -> "App Store";
            default -> "NexusPhone";
        };
        String message = notification.message();
        if ("airdrop.offer".equals(notification.channel())) {
            // An offer message is split on "|" into at most 4 parts: id, sender, item, and a
            // fourth part that is not shown. With fewer than 4 parts, the text is shown as a plain
            // banner with no buttons.
            String[] parts = message.split("\\|", 4);
            if (parts.length >= 4) {
                this.lastAirDropOfferId = parts[0];
                message = parts[1] + " wants to AirDrop a " + parts[2];
            }
        }
        this.lastBannerX = x + 18;
        this.lastBannerY = y + 42;
        this.lastBannerWidth = width - 36;
        this.lastBannerHeight = 42;
        PhoneUi.rounded(guiGraphics, this.lastBannerX, this.lastBannerY, this.lastBannerWidth, this.lastBannerHeight, 15, withAlpha(0xE82A3143, alpha));
        guiGraphics.drawString(this.font, title, this.lastBannerX + 12, this.lastBannerY + 8, withAlpha(0xFFFFFFFF, alpha), false);
        if (!this.lastAirDropOfferId.isBlank()) {
            // Narrower text leaves room for the No and Yes buttons on the right.
            guiGraphics.drawString(this.font, PhoneUi.ellipsize(this.font, message, this.lastBannerWidth - 92), this.lastBannerX + 12, this.lastBannerY + 23, withAlpha(0xCCFFFFFF, alpha), false);
            PhoneUi.button(guiGraphics, this.lastBannerX + this.lastBannerWidth - 82, this.lastBannerY + 10, 34, 22, "No", 0xAA6B7280);
            PhoneUi.button(guiGraphics, this.lastBannerX + this.lastBannerWidth - 44, this.lastBannerY + 10, 36, 22, "Yes", 0xCC2DCB72);
        } else {
            guiGraphics.drawString(this.font, PhoneUi.ellipsize(this.font, message, this.lastBannerWidth - 24), this.lastBannerX + 12, this.lastBannerY + 23, withAlpha(0xCCFFFFFF, alpha), false);
        }
    }

    /**
     * Shows the latest incoming call if there is one; otherwise it shows the active call. Both
     * share the banner's position, and this overlay is 48 units tall against the banner's 42.
     */
    private void renderCallOverlay(GuiGraphics guiGraphics, int x, int y, int width, float alpha) {
        this.lastIncomingCallId = "";
        this.lastActiveCallId = "";
        String incoming = PhoneClientData.latest("phone.incoming").orElse("");
        String active = PhoneClientData.latest("phone.call.active").orElse("");
        if (incoming.isBlank() && active.isBlank()) {
            this.callOverlayWidth = 0;
            this.callOverlayHeight = 0;
            return;
        }
        this.callOverlayX = x + 18;
        this.callOverlayY = y + 42;
        this.callOverlayWidth = width - 36;
        this.callOverlayHeight = 48;
        PhoneUi.rounded(guiGraphics, this.callOverlayX, this.callOverlayY, this.callOverlayWidth, this.callOverlayHeight, 18, withAlpha(0xF0202638, alpha));
        if (!incoming.isBlank()) {
            // Incoming value format is id|caller, with anything after a second "|" ignored. With
            // no "|" at all, no id is captured and no text is drawn.
            String[] parts = incoming.split("\\|", 3);
            if (parts.length >= 2) {
                this.lastIncomingCallId = parts[0];
                guiGraphics.drawString(this.font, "Incoming Call", this.callOverlayX + 12, this.callOverlayY + 8, withAlpha(0xFFFFFFFF, alpha), false);
                guiGraphics.drawString(this.font, PhoneUi.ellipsize(this.font, parts[1], this.callOverlayWidth - 106), this.callOverlayX + 12, this.callOverlayY + 25, withAlpha(0xCCFFFFFF, alpha), false);
            }
            this.callDeclineX = this.callOverlayX + this.callOverlayWidth - 82;
            this.callAcceptX = this.callOverlayX + this.callOverlayWidth - 42;
            PhoneUi.button(guiGraphics, this.callDeclineX, this.callOverlayY + 13, 34, 24, "No", 0xCCEF4444);
            PhoneUi.button(guiGraphics, this.callAcceptX, this.callOverlayY + 13, 34, 24, "Yes", 0xCC2DCB72);
        } else {
            String[] parts = active.split("\\|", 2);
            // The id is the text before the first "|". Splitting a non-blank string always yields
            // at least one element.
            this.lastActiveCallId = parts.length > 0 ? parts[0] : "";
            guiGraphics.drawString(this.font, "NexusPhone Call", this.callOverlayX + 12, this.callOverlayY + 8, withAlpha(0xFFFFFFFF, alpha), false);
            guiGraphics.drawString(this.font, "Connected", this.callOverlayX + 12, this.callOverlayY + 25, withAlpha(0xCC75F0B1, alpha), false);
            this.callHangX = this.callOverlayX + this.callOverlayWidth - 70;
            PhoneUi.button(guiGraphics, this.callHangX, this.callOverlayY + 13, 58, 24, "Hang Up", 0xCCEF4444);
        }
    }

    /**
     * Any click inside the overlay is consumed, even off the buttons, so content underneath never
     * gets it. Clearing the local channel value makes the overlay vanish on the next frame without
     * waiting for the server.
     */
    private boolean handleCallOverlayClick(double logicalX, double logicalY) {
        if (this.callOverlayWidth <= 0 || !PhoneUi.inside(logicalX, logicalY, this.callOverlayX, this.callOverlayY, this.callOverlayWidth, this.callOverlayHeight)) {
            return false;
        }
        if (!this.lastIncomingCallId.isBlank()) {
            if (PhoneUi.inside(logicalX, logicalY, this.callDeclineX, this.callOverlayY + 13, 34, 24)) {
                NexusPhoneClientPackets.phoneAction("phone.call.decline", this.lastIncomingCallId);
                PhoneClientData.put("phone.incoming", "");
                this.lastIncomingCallId = "";
                return true;
            }
            if (PhoneUi.inside(logicalX, logicalY, this.callAcceptX, this.callOverlayY + 13, 34, 24)) {
                NexusPhoneClientPackets.acceptVoiceCall(this.lastIncomingCallId);
                PhoneClientData.put("phone.incoming", "");
                return true;
            }
            return true;
        }
        if (!this.lastActiveCallId.isBlank() && PhoneUi.inside(logicalX, logicalY, this.callHangX, this.callOverlayY + 13, 58, 24)) {
            NexusPhoneClientPackets.phoneAction("phone.call.hangup", this.lastActiveCallId);
            PhoneClientData.put("phone.call.active", "");
            return true;
        }
        return true;
    }

    /**
     * Drop shadow 3 units lower, a light rim, then the accent square inset by 4. A texture fills a
     * square inset by 5 (32 units for a 42-unit icon), with the whole texture mapped onto it.
     * Without one, a plain placeholder square is drawn.
     */
    private void renderAppIconSlot(GuiGraphics guiGraphics, int x, int y, int size, int accentColor, float alpha, Optional<ResourceLocation> iconTexture) {
        PhoneUi.rounded(guiGraphics, x, y + 3, size, size, 13, withAlpha(0x43000000, alpha));
        PhoneUi.rounded(guiGraphics, x, y, size, size, 13, withAlpha(0x4AFFFFFF, alpha));
        PhoneUi.rounded(guiGraphics, x + 4, y + 4, size - 8, size - 8, 10, withAlpha(accentColor, alpha));
        if (iconTexture.isPresent()) {
            int textureSize = size - 10;
            guiGraphics.blit(iconTexture.get(), x + 5, y + 5, 0F, 0F, textureSize, textureSize, textureSize, textureSize);
        } else {
            PhoneUi.rounded(guiGraphics, x + 12, y + 12, size - 24, size - 24, 6, withAlpha(0x42FFFFFF, alpha));
        }
    }

    private void renderHomeIndicator(GuiGraphics guiGraphics, int x, int y, int width, int height, float alpha) {
        int indicatorWidth = 84;
        // Centered bar, 20 units above the screen's bottom edge.
        PhoneUi.rounded(guiGraphics, x + (width - indicatorWidth) / 2, y + height - 20, indicatorWidth, 4, 2, withAlpha(0xCCFFFFFF, alpha));
    }

    private void renderBattery(GuiGraphics guiGraphics, int x, int y, float alpha) {
        guiGraphics.fill(x, y, x + 20, y + 10, withAlpha(0xB8FFFFFF, alpha));
        guiGraphics.fill(x + 1, y + 1, x + 19, y + 9, withAlpha(0xD0191D29, alpha));
        guiGraphics.fill(x + 21, y + 3, x + 23, y + 7, withAlpha(0xB8FFFFFF, alpha));
        // The green fill is a fixed width and does not reflect any battery level.
        guiGraphics.fill(x + 4, y + 3, x + 16, y + 7, withAlpha(ACCENT_GREEN, alpha));
    }

    /**
     * Called on every frame. cameraHudHidden ensures the original hideGui is saved only on
     * entering camera view, so later frames cannot overwrite it with true. Leaving camera view
     * restores it and releases any held movement keys.
     */
    private void applyCameraHudState(boolean active) {
        if (this.minecraft == null || this.minecraft.options == null) return;
        if (active && !this.cameraHudHidden) {
            this.previousHideGui = this.minecraft.options.hideGui;
            this.minecraft.options.hideGui = true;
            this.cameraHudHidden = true;
            return;
        }
        if (!active && this.cameraHudHidden) {
            this.minecraft.options.hideGui = this.previousHideGui;
            this.cameraHudHidden = false;
            releaseCameraMovementKeys();
        }
    }

    /**
     * Presses or releases the first movement, jump or sprint mapping that matches the key. Returns
     * false so other keys reach the camera app.
     */
    private boolean handleCameraMovementKey(int keyCode, int scanCode, boolean down) {
        if (this.minecraft == null || this.minecraft.options == null) return false;
        KeyMapping[] movement = new KeyMapping[]{
                this.minecraft.options.keyUp,
                this.minecraft.options.keyLeft,
                this.minecraft.options.keyDown,
                this.minecraft.options.keyRight,
                this.minecraft.options.keyJump,
                this.minecraft.options.keySprint
        };
        for (KeyMapping keyMapping : movement) {
            if (keyMapping.matches(keyCode, scanCode)) {
                keyMapping.setDown(down);
                return true;
            }
        }
        return false;
    }

    private void releaseCameraMovementKeys() {
        if (this.minecraft == null || this.minecraft.options == null) return;
        this.minecraft.options.keyUp.setDown(false);
        this.minecraft.options.keyLeft.setDown(false);
        this.minecraft.options.keyDown.setDown(false);
        this.minecraft.options.keyRight.setDown(false);
        this.minecraft.options.keyJump.setDown(false);
        this.minecraft.options.keySprint.setDown(false);
    }

    private void renderWifi(GuiGraphics guiGraphics, int x, int y, float alpha) {
        // Three bars, each one narrower and higher than the last.
        guiGraphics.fill(x, y + 7, x + 16, y + 9, withAlpha(0x99FFFFFF, alpha));
        guiGraphics.fill(x + 4, y + 4, x + 12, y + 6, withAlpha(0xB8FFFFFF, alpha));
        guiGraphics.fill(x + 7, y + 1, x + 10, y + 3, withAlpha(0xE0FFFFFF, alpha));
    }

    private void renderSignal(GuiGraphics guiGraphics, int x, int y, float alpha) {
        for (int bar = 0; bar < 4; bar++) {
            // Bar heights are 3, 5, 7 and 9, bottom-aligned at y + 9, each 2 wide and 4 apart.
            int barHeight = 3 + bar * 2;
            guiGraphics.fill(x + bar * 4, y + 9 - barHeight, x + bar * 4 + 2, y + 9, withAlpha(0xD8FFFFFF, alpha));
        }
    }

    /**
     * Applies the same translate and scale as render to get the clip rectangle in screen
     * coordinates. For example, at scale 0.5 with lastPhoneX 332, a content x of 26 becomes 332 +
     * 13 = 345.
     */
    private void enableLogicalScissor(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        int actualX = this.lastPhoneX + Math.round(x * this.lastScale);
        int actualY = this.lastAnimatedY + Math.round(y * this.lastScale);
        int actualWidth = Math.round(width * this.lastScale);
        int actualHeight = Math.round(height * this.lastScale);
        guiGraphics.enableScissor(actualX, actualY, actualX + actualWidth, actualY + actualHeight);
    }

    /**
     * Ease-out cubic over 180 ms. At 90 ms, linear is 0.5 and the result is 1 - 0.5³ = 0.875; from
     * 180 ms on it stays at 1.
     */
    private float openingProgress() {
        float linear = Math.min(1F, (Util.getMillis() - this.openedAtMillis) / 180F);
        return 1F - (float) Math.pow(1F - linear, 3D);
    }

    /**
     * Drops a stale id, for example for an app uninstalled while open, so the next frame shows the
     * home grid.
     */
    private Optional<IPhoneApp> activeApp() {
        if (this.activeAppId == null) {
            return Optional.empty();
        }
        Optional<IPhoneApp> app = AppRegistry.get(this.activeAppId);
        if (app.isEmpty() || !AppRegistry.isInstalled(PhoneClientSession.activePhoneStack(), this.activeAppId)) {
            this.activeAppId = null;
            return Optional.empty();
        }
        return app;
    }

    /**
     * The top byte is read unsigned with >>>, scaled, and clamped to 0..255; the RGB bits are left
     * unchanged. For example, 0xF0 (240) at 0.5 gives 120 (0x78).
     */
    private static int withAlpha(int color, float alphaMultiplier) {
        int alpha = color >>> 24;
        int adjustedAlpha = Math.max(0, Math.min(255, Math.round(alpha * alphaMultiplier)));
        return (adjustedAlpha << 24) | (color & 0x00FFFFFF);
    }
}
