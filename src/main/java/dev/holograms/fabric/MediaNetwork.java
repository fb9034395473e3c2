/*
 * Carries a client's media choice to the server as a custom payload and applies it there. The
 * client installs a sender with setSender and calls select. register wires the codec and a
 * receiver that schedules apply on the server, which stores the choice on the held scanner and,
 * when that scanner is linked to a projector in the player's current dimension, loads the media
 * into the projector.
 */
package dev.holograms.fabric;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class MediaNetwork {
	/**
	 * Kind is capped at 8 characters, which fits photo, video and skin, and file at 120, matching
	 * MediaName's length limit; a longer string fails to encode or decode.
	 */
	public record Selection(String kind,String file) implements CustomPacketPayload { public static final Type<Selection> TYPE=new Type<>(Holograms.id("media")); public static final StreamCodec<RegistryFriendlyByteBuf,Selection> CODEC=StreamCodec.of((b,v)->{b.writeUtf(v.kind,8);b.writeUtf(v.file,120);},b->new Selection(b.readUtf(8),b.readUtf(120))); public Type<Selection> type(){return TYPE;} }
	/**
	 * Stays null until setSender runs, and select throws while it is null.
	 */
	private static java.util.function.Consumer<Selection> sender;
	public static boolean valid(String kind,String file){return MediaName.valid(kind,file);}
	public static void setSender(java.util.function.Consumer<Selection> value){sender=value;}
	public static void select(String kind,String file){if(sender==null)throw new IllegalStateException("Client networking not initialized");sender.accept(new Selection(kind,file));}
	/**
	 * apply is handed to the server through execute, so stack and block changes run as a server
	 * task.
	 */
	public static void register(){PayloadTypeRegistry.serverboundPlay().register(Selection.TYPE,Selection.CODEC);ServerPlayNetworking.registerGlobalReceiver(Selection.TYPE,(p,c)->c.server().execute(()->apply(c.player(),p)));}
	/**
	 * CameraRange gets the first chance and, if it accepts, nothing else happens. Otherwise the
	 * player must be able to build, the name must be valid and the scanner held. The projector is
	 * updated only if its stored dimension equals the current one and its chunk is loaded,
	 * interactable and holds a Projection; otherwise the player just sees the selected file name.
	 */
	private static void apply(ServerPlayer player,Selection selection){if(CameraRange.receive(player,selection.kind,selection.file))return;if(player==null||!player.mayBuild()||!valid(selection.kind,selection.file))return;var stack=player.getMainHandItem();if(!stack.is(Holograms.SCANNER.get()))return;var tag=StackData.read(stack);tag.putString("MediaKind",selection.kind);tag.putString("MediaFile",selection.file);StackData.write(stack,tag);var level=player.level();if(tag.contains("MediaProjector")&&level.dimension().identifier().toString().equals(tag.getStringOr("MediaProjectorDimension",""))){var projectorPos=BlockPos.of(tag.getLongOr("MediaProjector",0));if(level.hasChunkAt(projectorPos)&&level.mayInteract(player,projectorPos)&&level.getBlockEntity(projectorPos) instanceof Projection projection){projection.disconnectCamera();projection.mediaKind=selection.kind;projection.mediaFile=selection.file;projection.sync();player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.holograms.loaded"));return;}}player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.holograms.media_selected",selection.file));}
}
