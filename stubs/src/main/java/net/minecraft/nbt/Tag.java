// Stand-in for the game's NBT Tag: the common face of CompoundTag, ListTag and the value tags.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    String getAsString();

    void write(DataOutput output) throws IOException;

    /** Reads a tag body of the given type, as written by write. */
    static Tag read(byte type, DataInput input) throws IOException {
        return switch (type) {
            case TAG_STRING -> StringTag.valueOf(input.readUTF());
            case TAG_LIST -> ListTag.read(input);
            case TAG_COMPOUND -> CompoundTag.read(input);
            case TAG_BYTE -> new NumericTag(type, input.readByte());
            case TAG_INT -> new NumericTag(type, input.readInt());
            case TAG_LONG -> new NumericTag(type, input.readLong());
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
