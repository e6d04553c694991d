// Stand-in for the game's CompoundTag: named tags with the typed getters and setters the mod uses.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Only string, byte, int, long, list and compound tags exist here; the game's NBT also has short,
 * float, double and array tags.
 */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(TAG_LONG, value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new NumericTag(TAG_BYTE, value ? 1 : 0));
    }

    public String getString(String key) {
        return get(key) instanceof StringTag string ? string.value() : "";
    }

    public int getInt(String key) {
        return get(key) instanceof NumericTag number ? number.value().intValue() : 0;
    }

    public long getLong(String key) {
        return get(key) instanceof NumericTag number ? number.value().longValue() : 0L;
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public CompoundTag getCompound(String key) {
        return get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** An empty list when the key is missing or holds other elements than the given type. */
    public ListTag getList(String key, int type) {
        if (get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // The entry count is written first and no end byte follows, while the game's NBT writes no
        // count and ends each compound with a zero byte, so these bytes differ from the game's
        // format.
        output.writeInt(tags.size());
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
    }

    static CompoundTag read(DataInput input) throws IOException {
        CompoundTag compound = new CompoundTag();
        int size = input.readInt();
        for (int index = 0; index < size; index++) {
            byte type = input.readByte();
            compound.put(input.readUTF(), Tag.read(type, input));
        }
        return compound;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
