package net.melviza.nexusphone.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.melviza.nexusphone.menu.PhoneWalletMenu;

/**
 * Plain panel behind the wallet slots and the inventory; the slots and titles are drawn by the
 * container screen.
 */
public class PhoneWalletScreen extends AbstractContainerScreen<PhoneWalletMenu> {
    public PhoneWalletScreen(PhoneWalletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFFC6C6C6);
    }
}
