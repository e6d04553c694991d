// Stand-in for the game's AbstractContainerMenu: slots, the carried stack, pick-up/place and shift-click.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Left click picks up, places, merges or swaps; right click takes half or places one. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // A click outside the slots changes nothing here, while in the game slot -999 drops the
        // carried stack.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (slot.hasItem() && !slot.mayPickup(player)) {
            return;
        }
        if (clickType == ClickType.QUICK_MOVE) {
            // Called once here. The game calls quickMoveStack again as long as it returns a
            // non-empty stack of the item still in the slot.
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty()) {
                carried = inSlot.split(button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount());
                slot.set(inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                slot.set(carried.split(button == 1 ? 1 : carried.getCount()));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int moved = Math.min(button == 1 ? 1 : carried.getCount(), slot.getMaxStackSize(inSlot) - inSlot.getCount());
                inSlot.grow(moved);
                carried.shrink(moved);
                slot.set(inSlot);
            } else {
                slot.set(carried);
                carried = inSlot;
            }
            if (carried.isEmpty()) {
                carried = ItemStack.EMPTY;
            }
        }
    }

    /** Merges the stack into slots [start, end), then fills empty ones; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack target = slot.getItem();
                // Merges even unstackable items, which the game's moveItemStackTo skips in this
                // pass.
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
                    int count = Math.min(stack.getCount(), slot.getMaxStackSize(target) - target.getCount());
                    if (count > 0) {
                        target.grow(count);
                        stack.shrink(count);
                        slot.set(target);
                        moved = true;
                    }
                } else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Called on close: the carried stack goes back to the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Whatever does not fit is lost here. The game places the stack back in the inventory
            // and drops the rest.
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
