// Stand-in for the game's AbstractContainerScreen: draws a menu's slots and sends slot clicks to the server.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import standin.Game;

/**
 * Centres the menu image on screen and draws each slot as a grey square labelled with the item
 * id's first two letters and count, where the game draws item icons; a click goes straight to one
 * slot click, without the game's dragging or double-click collecting.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY = imageHeight - 94;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        // Ignores the player inventory, whose display name the game uses as this title.
        this.playerInventoryTitle = Component.literal("Inventory");
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(leftPos, topPos, 0);
        for (Slot slot : menu.slots) {
            guiGraphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0xFF8B8B8B);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
                guiGraphics.drawString(font, path.substring(0, Math.min(2, path.length())) + stack.getCount(), slot.x + 1, slot.y + 4, 0xFFFFFFFF, true);
            }
        }
        renderLabels(guiGraphics, mouseX, mouseY);
        guiGraphics.pose().popPose();
    }

    protected abstract void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, title.getString(), titleLabelX, titleLabelY, 0xFF404040, false);
        guiGraphics.drawString(font, playerInventoryTitle.getString(), inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Button 0 picks up or places, 1 splits; a shift-click (button -1 from the console) moves the stack across. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x;
            double y = mouseY - topPos - slot.y;
            if (x >= 0 && x < 16 && y >= 0 && y < 16) {
                Game.clickSlot(menu.containerId, slot.index, Math.max(0, button), button < 0 ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose() {
        Game.closeContainer();
        super.onClose();
    }
}
