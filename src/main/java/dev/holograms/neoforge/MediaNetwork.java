/*
 * Carries a client's media choice to the server and applies it to the held scanner and, when
 * possible, to the projector linked to it. The client installs a sender with setSender before
 * select can be used. The server registers the payload handler, which runs apply on the main
 * thread.
 */
package dev.holograms.neoforge;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MediaNetwork {
  public record Selection(String kind, String file) implements CustomPacketPayload {
    public static final Type<Selection> TYPE = new Type<>(Identifier.fromNamespaceAndPath("holograms", "media"));
    /**
     * readUtf uses the same limits as writeUtf, 8 and 120 characters, and refuses longer strings,
     * matching the longest kind and MediaName's file limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Selection> CODEC = StreamCodec.of((buffer, value) -> { buffer.writeUtf(value.kind, 8); buffer.writeUtf(value.file, 120); }, buffer -> new Selection(buffer.readUtf(8), buffer.readUtf(120)));
    @Override public Type<Selection> type() { return TYPE; }
  }

  private static Consumer<Selection> sender;
  public static boolean valid(String kind, String file) { return MediaName.valid(kind, file); }
  public static void setSender(Consumer<Selection> value) { sender = value; }
  /**
   * Throws until setSender has run.
   */
  public static void select(String kind, String file) { if (sender == null) throw new IllegalStateException("Client networking not initialized"); sender.accept(new Selection(kind, file)); }
  public static void register(RegisterPayloadHandlersEvent event) {
    // Protocol version "1"; work is deferred to the main thread and payloads whose player is not a
    // ServerPlayer are ignored.
    event.registrar("1").playToServer(Selection.TYPE, Selection.CODEC, (selection, context) -> context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) apply(player, selection); }));
  }

  private static void apply(ServerPlayer player, Selection selection) {
    // CameraRange sees each selection first; when it returns true, the selection is not treated as
    // media.
    if (CameraRange.receive(player, selection.kind, selection.file)) return;
    // The server repeats the name check because the payload comes from the client.
    if (player == null || !player.mayBuild() || !valid(selection.kind, selection.file)) return;
    // Only a scanner in the main hand records the choice, as MediaKind and MediaFile, whether or
    // not a projector is linked.
    var stack = player.getMainHandItem(); if (!stack.is(Holograms.SCANNER.get())) return; var data = StackData.read(stack); data.putString("MediaKind", selection.kind); data.putString("MediaFile", selection.file); StackData.write(stack, data);
    var level = player.level();
    // The stored projector position, a packed long, is used only when its stored dimension matches
    // the player's current one.
    if (data.contains("MediaProjector") && level.dimension().identifier().toString().equals(data.getStringOr("MediaProjectorDimension", ""))) {
      var pos = BlockPos.of(data.getLongOr("MediaProjector", 0L));
      // Requires a loaded chunk and interaction permission; the projector drops any camera link
      // before taking the media, then syncs.
      if (level.hasChunkAt(pos) && level.mayInteract(player, pos) && level.getBlockEntity(pos) instanceof Projection projection) { projection.disconnectCamera(); projection.mediaKind = selection.kind; projection.mediaFile = selection.file; projection.sync(); player.sendOverlayMessage(Component.translatable("message.holograms.loaded")); return; }
    }
    // Reached when no projector took the media, so the choice lives only on the scanner.
    player.sendOverlayMessage(Component.translatable("message.holograms.media_selected", selection.file));
  }
}
