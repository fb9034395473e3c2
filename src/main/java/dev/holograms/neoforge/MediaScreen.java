/*
 * Client screen for choosing a media file and kind for the held scanner, which then hands the
 * choice to MediaNetwork.select. A file comes in one of three ways. It can be typed into the text
 * box and confirmed with the load button. It can also be picked in an SDL open-file dialog or
 * dropped onto the window; both of those copy it into the game's holograms folder on a worker
 * thread through importFile. Results from the dialog callback and from the worker are posted back
 * to the client thread with execute, and each checks that this screen is still open first. The
 * importing flag, set through busy, locks every control while a copy runs.
 */
package dev.holograms.neoforge;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;

public class MediaScreen extends Screen {
	private EditBox file;
	private Button typeButton, chooseButton, saveButton;
	private String kind = "photo", message = "";
	private boolean importing;
	private SDL_DialogFileCallback fileDialog;

	public MediaScreen() {
		super(Component.translatable("screen.holograms.title"));
	}

	/**
	 * The guide item opens GuideScreen from either hand. This screen opens only on the client, for
	 * the scanner in the main hand, while sneaking.
	 */
	public static void use(PlayerInteractEvent.RightClickItem event) {
		if(event.getLevel().isClientSide() && event.getItemStack().is(Holograms.GUIDE.get())) {
			Minecraft.getInstance().gui.setScreen(new GuideScreen());
			return;
		}
		if(event.getLevel().isClientSide()
			&& event.getHand() == InteractionHand.MAIN_HAND
			&& event.getEntity().isShiftKeyDown()
			&& event.getItemStack().is(Holograms.SCANNER.get())) Minecraft.getInstance().gui.setScreen(new MediaScreen());
	}

	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		MediaLibrary.clear();
	}

	@Override
	protected void init() {
		// init runs again on resize and rebuilds every widget. The old box's text is carried over,
		// and only on first open is the value taken from the held item's MediaFile tag.
		String previous = file == null ? null : file.getValue();
		int x = width / 2 - 150, y = height / 2 - 110;
		file = new EditBox(font, x + 10, y + 105, 280, 20, Component.translatable("screen.holograms.file"));
		file.setMaxLength(120);
		if(previous != null) file.setValue(previous);
		else if(minecraft.player != null) {
			CompoundTag data = StackData.read(minecraft.player.getMainHandItem());
			if(data != null) {
				file.setValue(data.getStringOr("MediaFile", ""));
				// The stored kind is adopted only if MediaNetwork accepts the kind and file pair;
				// otherwise kind keeps its current value, "photo" at first.
				if(MediaNetwork.valid(data.getStringOr("MediaKind", ""), data.getStringOr("MediaFile", ""))) kind = data.getStringOr("MediaKind", "");
			}
		}
		addRenderableWidget(file);
		chooseButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms.choose"), b -> choose())
			.bounds(x + 10, y + 40, 280, 20).build());
		// Each press cycles photo to video to skin and back to photo; any other value falls back
		// to photo.
		typeButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms." + kind), b -> {
			kind = switch(kind) {
				case "photo" -> "video";
				case "video" -> "skin";
				default -> "photo";
			};
			b.setMessage(Component.translatable("screen.holograms." + kind));
		}).bounds(x + 10, y + 135, 135, 20).build());
		// A malformed kind and name pair reports invalid before the library is asked whether the
		// file exists. Only a name passing both checks has its cache entry invalidated, is
		// selected and closes the screen.
		saveButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms.load"), b -> {
			String name = file.getValue().trim();
			if(!MediaNetwork.valid(kind, name)) message = Component.translatable("screen.holograms.invalid").getString();
			else if(!MediaLibrary.exists(name)) message = Component.translatable("screen.holograms.missing").getString();
			else {
				MediaLibrary.invalidate(kind, name);
				MediaNetwork.select(kind, name);
				onClose();
			}
		}).bounds(x + 155, y + 135, 135, 20).build());
		// Reapplies the lock after a resize, so rebuilt widgets stay disabled while a copy is
		// still running.
		busy(importing);
		setInitialFocus(chooseButton);
	}

	private void choose() {
		// The callback field also marks a dialog in progress, so a second press is ignored until
		// the callback clears it.
		if(fileDialog != null) return;
		Minecraft client = minecraft;
		fileDialog = SDL_DialogFileCallback.create((userdata, files, filter) -> {
			// A file list pointer of 0 means the dialog failed. An empty list, whose first entry
			// is 0, leaves path null, so nothing is imported. The string is copied out here
			// because SDL frees the list once the callback returns.
			long selected = files == 0 ? 0 : MemoryUtil.memGetAddress(files);
			String path = selected == 0 ? null : MemoryUtil.memUTF8(selected);
			// The remaining work runs on the client thread, where the callback is released before
			// the open-screen check.
			client.execute(() -> {
				if(fileDialog != null) {
					fileDialog.free();
					fileDialog = null;
				}
				if(client.gui.screen() != this) return;
				// a null file list means the dialog itself failed
				if(files == 0) message = Component.translatable("screen.holograms.dialog_failed").getString();
				else if(path != null) importFile(Path.of(path));
			});
		});
		try {
			SDLDialog.SDL_ShowOpenFileDialog(fileDialog, 0, 0, null, (String)null, false);
		} catch(RuntimeException | LinkageError exception) {
			fileDialog.free();
			fileDialog = null;
			message = Component.translatable("screen.holograms.dialog_failed").getString();
		}
	}

	/**
	 * Drops of zero or several paths only show a message.
	 */
	public void onFilesDrop(List<Path> paths) {
		if(paths.size() != 1) {
			message = Component.translatable("screen.holograms.one_file").getString();
			return;
		}
		importFile(paths.get(0));
	}

	private void importFile(Path source) {
		// An import requested while one is running is ignored.
		if(importing) return;
		busy(true);
		message = Component.translatable("screen.holograms.copying").getString();
		Path directory = minecraft.gameDirectory.toPath().resolve("holograms");
		Minecraft client = minecraft;
		// Both outcomes of the copy return through client.execute and are dropped if the player
		// has left this screen by then.
		Thread worker = new Thread(() -> {
			try {
				String name = MediaImport.copy(source, directory);
				client.execute(() -> {
					if(client.gui.screen() != this) return;
					file.setValue(name);
					String lower = name.toLowerCase(Locale.ROOT);
					// Kind follows the copied name: .mp4 or .gif forces video, and .png keeps skin
					// if skin was already chosen. Anything else becomes photo. For example,
					// "Me.PNG" stays skin under skin but becomes photo under video.
					if(lower.endsWith(".mp4") || lower.endsWith(".gif")) kind = "video";
					else if(!kind.equals("skin") || !lower.endsWith(".png")) kind = "photo";
					typeButton.setMessage(Component.translatable("screen.holograms." + kind));
					MediaLibrary.invalidate(kind, name);
					MediaNetwork.select(kind, name);
					busy(false);
					onClose();
				});
			} catch(Exception exception) {
				client.execute(() -> {
					if(client.gui.screen() == this) {
						message = Component.translatable("screen.holograms.copy_failed").getString();
						busy(false);
					}
				});
			}
		}, "Hologram file import");
		// As a daemon thread, a copy still running does not keep the JVM alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Requires the widgets built in init.
	 */
	private void busy(boolean value) {
		importing = value;
		chooseButton.active = !value;
		saveButton.active = !value;
		typeButton.active = !value;
		file.setEditable(!value);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		extractTransparentBackground(g);
		int x = width / 2 - 150, y = height / 2 - 110;
		g.fill(x, y, x + 300, y + 220, 0xe5102534);
		for(int i = 0; i < 220; i += 4) g.fill(x, y + i, x + 300, y + i + 1, 0x1820dfff);
		g.centeredText(font, title, width / 2, y + 12, 0xff55eeff);
		g.centeredText(font, Component.translatable("screen.holograms.drop"), width / 2, y + 72, 0xffaaddff);
		g.text(font, Component.translatable("screen.holograms.file"), x + 10, y + 92, 0xffffffff);
		g.centeredText(font, Component.literal(message), width / 2, y + 170, 0xffffbb77);
		g.centeredText(font, Component.translatable("screen.holograms.hint"), width / 2, y + 194, 0xffaaddff);
		// Widgets are drawn last so they sit above the panel.
		super.extractRenderState(g, mx, my, partial);
	}

	@Override
	public boolean isPauseScreen() {
		// Keeps the game running while this screen is open in singleplayer.
		return false;
	}

	@Override
	public void tick() {}
}
