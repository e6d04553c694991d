// Stand-in for the game's numeric NBT tags (byte, int, long) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte type;
    /**
     * Stays a long until write narrows it by type, while the game's ByteTag and IntTag hold
     * narrowed values from the start.
     */
    private final Number value;

    NumericTag(byte type, long value) {
        this.type = type;
        this.value = value;
    }

    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return type;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (type) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_INT -> output.writeInt(value.intValue());
            default -> output.writeLong(value.longValue());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.type == type && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return getAsString() + switch (type) { case TAG_BYTE -> "b"; case TAG_LONG -> "L"; default -> ""; };
    }
}
