package net.melviza.nexusphone.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The amount travels as whole spurs in an int. The highest value is 2147483647 spurs.
 */
public record WireTransferPayload(int handIndex, String recipient, String senderAccountId, String recipientAccountId, int spurs, String memo) implements CustomPacketPayload {

	public static final Type<WireTransferPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nexusphone", "wire_transfer"));
	/**
	 * The VarInt carries negative amounts too, at five bytes, and the codec applies no range check.
	 * Account ids are capped at 64 characters and the memo at 96.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, WireTransferPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, WireTransferPayload::handIndex, ByteBufCodecs.stringUtf8(32), WireTransferPayload::recipient, ByteBufCodecs.stringUtf8(64), WireTransferPayload::senderAccountId, ByteBufCodecs.stringUtf8(64), WireTransferPayload::recipientAccountId, ByteBufCodecs.VAR_INT, WireTransferPayload::spurs, ByteBufCodecs.stringUtf8(96), WireTransferPayload::memo, WireTransferPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
