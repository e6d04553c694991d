// Stand-in for the game's ListTag: an ordered list of tags; typed getters give defaults on a mismatch.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public void add(int index, Tag tag) {
        // Accepts a tag of any type, while the game's list throws when a tag's type differs from
        // that of its elements.
        tags.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return tags.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    public String getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag string ? string.value() : "";
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public byte getElementType() {
        return tags.isEmpty() ? 0 : tags.get(0).getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(size());
        for (Tag tag : tags) {
            tag.write(output);
        }
    }

    static ListTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag list = new ListTag();
        for (int index = 0; index < size; index++) {
            list.add(Tag.read(type, input));
        }
        return list;
    }

    @Override
    public String toString() {
        return tags.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
