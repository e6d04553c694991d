// Stand-in for the game's Inventory: 36 main slots (0-8 the hotbar), one offhand slot, the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Merges into matching stacks first, then fills the first empty slot; false when nothing fits. */
    public boolean add(ItemStack stack) {
        for (ItemStack existing : items) {
            if (stack.isEmpty()) {
                break;
            }
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.copy());
                stack.setCount(0);
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        // Counts only the 36 main slots, while the game's Inventory also counts armor and offhand,
        // for 41. Slot 40 can still be reached here.
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 40 ? offhand.get(0) : items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 40) {
            offhand.set(0, stack);
        } else {
            items.set(slot, stack);
        }
        setChanged();
    }

    /**
     * Saves the offhand as Slot 40 and saves no armor. The game's Inventory saves armor as 100-103
     * and the offhand as 150, and reads Slot as a byte.
     */
    public ListTag save(ListTag list) {
        for (int slot = 0; slot <= 40; slot++) {
            ItemStack stack = slot < 36 || slot == 40 ? getItem(slot) : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                CompoundTag entry = (CompoundTag) stack.saveOptional(player.registryAccess());
                entry.putInt("Slot", slot);
                list.add(entry);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        Collections.fill(items, ItemStack.EMPTY);
        offhand.set(0, ItemStack.EMPTY);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            setItem(entry.getInt("Slot"), ItemStack.parseOptional(player.registryAccess(), entry));
        }
    }
}
