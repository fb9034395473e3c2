/*
 * Sends a chosen media kind and file from client to server and applies it there. select sends a
 * Selection. On the server main thread the handler first lets CameraRange.receive take the
 * message, then checks the player, the name and that a scanner is in the main hand. It stores the
 * choice in the scanner's data. When that data links a projector in the player's current
 * dimension, it also loads the media into that projector.
 */
package dev.holograms.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class MediaNetwork {
    private static final SimpleChannel CHANNEL = ChannelBuilder.named("holograms:media").networkProtocolVersion(1).simpleChannel();
    public record Selection(String kind, String file) {}

    public static void register() {
        // The string limits of 8 and 120 bound the kind and the name on both encode and decode;
        // 120 matches the name length MediaName allows.
        CHANNEL.messageBuilder(Selection.class, NetworkDirection.PLAY_TO_SERVER)
            .encoder((message, buffer) -> { buffer.writeUtf(message.kind, 8); buffer.writeUtf(message.file, 120); })
            .decoder(buffer -> new Selection(buffer.readUtf(8), buffer.readUtf(120)))
            .consumerMainThread((message, context) -> {
                ServerPlayer player = context.getSender();
                if (CameraRange.receive(player, message.kind, message.file)) return;
                if (player == null || !player.mayBuild() || !valid(message.kind, message.file)) return;
                ItemStack stack = player.getMainHandItem(); if (!stack.is(Holograms.SCANNER.get())) return;
                CompoundTag tag = StackData.read(stack); tag.putString("MediaKind", message.kind); tag.putString("MediaFile", message.file); StackData.write(stack, tag);
                ServerLevel level = player.level();
                // The projector link is a packed block position plus the dimension identifier
                // stored as a string, and it is used only when the player is in that same
                // dimension.
                if (tag.contains("MediaProjector") && level.dimension().identifier().toString().equals(tag.getStringOr("MediaProjectorDimension", ""))) {
                    BlockPos pos = BlockPos.of(tag.getLongOr("MediaProjector", 0));
                    // Requires a loaded chunk, interaction rights and a Projection at the
                    // position. The camera is disconnected before the media fields are set and
                    // synced. Without a match, the choice stays only on the scanner and the
                    // fallback message below is shown.
                    if (level.hasChunkAt(pos) && level.mayInteract(player, pos) && level.getBlockEntity(pos) instanceof Projection projection) { projection.disconnectCamera(); projection.mediaKind = message.kind; projection.mediaFile = message.file; projection.sync(); player.sendOverlayMessage(Component.translatable("message.holograms.loaded")); return; }
                }
                player.sendOverlayMessage(Component.translatable("message.holograms.media_selected", message.file));
            }).add();
    }
    public static void select(String kind, String file) { CHANNEL.send(new Selection(kind, file), PacketDistributor.SERVER.noArg()); }
    public static boolean valid(String kind, String file) { return MediaName.valid(kind, file); }
}
