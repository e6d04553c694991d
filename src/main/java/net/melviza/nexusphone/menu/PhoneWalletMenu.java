package net.melviza.nexusphone.menu;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.melviza.nexusphone.NexusPhoneMod;
import net.melviza.nexusphone.phone.PhoneDataStore;

/**
 * The phone's wallet: WALLET_SIZE slots in two rows of five above the player's inventory. The
 * server's menu reads the wallet from the phone stack and writes it back when the menu closes.
 */
public class PhoneWalletMenu extends AbstractContainerMenu {
    private static final int WALLET_SLOTS = PhoneDataStore.WALLET_SIZE;

    private final SimpleContainer wallet;
    private final ItemStack phoneStack;
    private final InteractionHand hand;

    /**
     * Client side. The slots start empty and are filled from the server's menu.
     */
    public PhoneWalletMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new SimpleContainer(WALLET_SLOTS));
    }

    public PhoneWalletMenu(int containerId, Inventory inventory, ItemStack phoneStack, InteractionHand hand) {
        this(containerId, inventory, phoneStack, hand, PhoneDataStore.loadWallet(phoneStack, inventory.player.registryAccess()));
    }

    private PhoneWalletMenu(int containerId, Inventory inventory, ItemStack phoneStack, InteractionHand hand, SimpleContainer wallet) {
        super(NexusPhoneMod.PHONE_WALLET_MENU.get(), containerId);
        this.wallet = wallet;
        this.phoneStack = phoneStack;
        this.hand = hand;

        for (int slot = 0; slot < WALLET_SLOTS; slot++) {
            addSlot(new Slot(wallet, slot, 44 + (slot % 5) * 18, 18 + (slot / 5) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack != PhoneWalletMenu.this.phoneStack;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new InventorySlot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new InventorySlot(inventory, column, 8 + column * 18, 142));
        }
    }

    /**
     * Wallet slots move into the inventory, inventory slots into the wallet. Returns EMPTY when
     * nothing moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < WALLET_SLOTS
                ? moveItemStackTo(stack, WALLET_SLOTS, this.slots.size(), true)
                : moveItemStackTo(stack, 0, WALLET_SLOTS, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return original;
    }

    /**
     * The client's copy has no phone stack. The server's stays valid while that same stack is in
     * the hand it was opened from.
     */
    @Override
    public boolean stillValid(Player player) {
        return this.phoneStack.isEmpty() || player.getItemInHand(this.hand) == this.phoneStack;
    }

    /**
     * The phone whose wallet is open stays where it is, so it can neither land in its own wallet
     * nor leave the hand with the wallet unsaved.
     */
    private final class InventorySlot extends Slot {
        private InventorySlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return getItem() != PhoneWalletMenu.this.phoneStack;
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!this.phoneStack.isEmpty()) {
            PhoneDataStore.saveWallet(this.phoneStack, this.wallet, player.registryAccess());
            player.getInventory().setChanged();
        }
    }
}
