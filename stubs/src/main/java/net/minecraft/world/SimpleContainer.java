// Stand-in for the game's SimpleContainer: fixed slots, saved as a list of {Slot, item} compounds.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    /**
     * Puts each stack back at its saved Slot. The game's SimpleContainer saves no slot numbers and
     * refills through addItem, which packs and merges the stacks.
     */
    public void fromTag(ListTag list, HolderLookup.Provider provider) {
        Arrays.fill(items, ItemStack.EMPTY);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < items.length) {
                items[slot] = ItemStack.parseOptional(provider, entry);
            }
        }
    }

    public ListTag createTag(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (!items[slot].isEmpty()) {
                CompoundTag entry = (CompoundTag) items[slot].saveOptional(provider);
                entry.putInt("Slot", slot);
                list.add(entry);
            }
        }
        return list;
    }
}
