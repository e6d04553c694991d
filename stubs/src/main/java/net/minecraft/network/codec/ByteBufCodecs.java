// Stand-in for the game's ByteBufCodecs: the VarInt, boolean and capped string codecs.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * Typed on FriendlyByteBuf here, while the game's codecs take any ByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);

    private ByteBufCodecs() {
    }

    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> buffer.writeUtf(value, maxLength), buffer -> buffer.readUtf(maxLength));
    }
}
