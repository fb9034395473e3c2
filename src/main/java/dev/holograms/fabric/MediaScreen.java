/*
 * A screen that lets the player choose a media file and a kind (photo, video or skin), then hands
 * the pair to MediaLibrary.invalidate and MediaNetwork.select and closes. The file name can be
 * typed, picked in an SDL open-file dialog, or dropped onto the window. Picked and dropped files
 * are copied by MediaImport.copy on a daemon thread into the game directory's holograms folder.
 * Results from the dialog and the worker are posted to the client thread with execute and dropped
 * if this screen is no longer shown. While a copy runs, busy keeps every control disabled.
 */
package dev.holograms.fabric;

import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.MemoryUtil.memUTF8;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;

public class MediaScreen extends Screen {
	private EditBox file;
	private Button typeButton;
	private Button chooseButton;
	private Button saveButton;
	private String kind = "photo";
	private String message = "";
	private boolean importing;
	private SDL_DialogFileCallback fileDialog;

	public MediaScreen() {
		super(Component.translatable("screen.holograms.title"));
	}

	@Override
	protected void init() {
		// init runs again on resize, so the typed value is carried over instead of being reset
		// from the held item.
		var previous = file == null ? null : file.getValue();
		var x = width / 2 - 150;
		var y = height / 2 - 110;
		file = new EditBox(font, x + 10, y + 105, 280, 20, Component.translatable("screen.holograms.file"));
		file.setMaxLength(120);
		if (previous != null) file.setValue(previous);
		else if (minecraft.player != null) {
			var tag = StackData.read(minecraft.player.getMainHandItem());
			if (tag != null) {
				file.setValue(tag.getStringOr("MediaFile", ""));
				if (MediaNetwork.valid(tag.getStringOr("MediaKind", ""), tag.getStringOr("MediaFile", "")))
					kind = tag.getStringOr("MediaKind", "");
			}
		}
		addRenderableWidget(file);
		chooseButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms.choose"), b -> choose())
			.bounds(x + 10, y + 40, 280, 20).build());
		typeButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms." + kind), b -> {
			// Cycles photo to video to skin and back to photo; any other value falls back to
			// photo.
			kind = switch (kind) {
				case "photo" -> "video";
				case "video" -> "skin";
				default -> "photo";
			};
			b.setMessage(Component.translatable("screen.holograms." + kind));
		}).bounds(x + 10, y + 135, 135, 20).build());
		saveButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms.load"), b -> {
			// The pair must pass MediaNetwork.valid and the file must exist in MediaLibrary;
			// either failure sets a message and keeps the screen open.
			var value = file.getValue().trim();
			if (!MediaNetwork.valid(kind, value)) {
				message = Component.translatable("screen.holograms.invalid").getString();
				return;
			}
			if (!MediaLibrary.exists(value)) {
				message = Component.translatable("screen.holograms.missing").getString();
				return;
			}
			MediaLibrary.invalidate(kind, value);
			MediaNetwork.select(kind, value);
			onClose();
		}).bounds(x + 155, y + 135, 135, 20).build());
		// Runs after all widgets exist because busy touches each of them; reapplying importing
		// keeps the controls disabled if a resize happens mid-copy.
		busy(importing);
		setInitialFocus(chooseButton);
	}

	private void choose() {
		// Only one dialog at a time; the callback is held in a field so it is not freed before SDL
		// answers.
		if (fileDialog != null) return;
		var client = minecraft;
		fileDialog = SDL_DialogFileCallback.create((userdata, files, filter) -> {
			// SDL passes NULL on error and a list whose first entry is NULL on cancel, so only the
			// first chosen path is read, and it is copied to a Java string before the callback
			// returns.
			var result = files == NULL ? NULL : memGetAddress(files);
			var selected = result == NULL ? null : memUTF8(result);
			client.execute(() -> {
				// Freed once the answer is handled, which lets choose open another dialog.
				if (fileDialog != null) {
					fileDialog.free();
					fileDialog = null;
				}
				if (client.gui.screen() != this) return;
				if (files == NULL) message = Component.translatable("screen.holograms.dialog_failed").getString();
				else if (selected != null) importFile(Path.of(selected));
			});
		});
		try {
			// No parent window, no filters, default location, single selection.
			SDLDialog.SDL_ShowOpenFileDialog(fileDialog, NULL, NULL, null, (String) null, false);
		} catch (RuntimeException | LinkageError e) {
			fileDialog.free();
			fileDialog = null;
			message = Component.translatable("screen.holograms.dialog_failed").getString();
		}
	}

	@Override
	public void onFilesDrop(List<Path> paths) {
		// Zero or several dropped files are rejected with a message.
		if (paths.size() != 1) {
			message = Component.translatable("screen.holograms.one_file").getString();
			return;
		}
		importFile(paths.get(0));
	}

	private void importFile(Path source) {
		// A second import while one is running is ignored.
		if (importing) return;
		busy(true);
		message = Component.translatable("screen.holograms.copying").getString();
		var directory = minecraft.gameDirectory.toPath().resolve("holograms");
		var client = minecraft;
		var worker = new Thread(() -> {
			try {
				var name = MediaImport.copy(source, directory);
				client.execute(() -> {
					if (client.gui.screen() != this) return;
					file.setValue(name);
					var lower = name.toLowerCase(Locale.ROOT);
					// Example: "cape.PNG" keeps skin if skin is selected but becomes photo if
					// video was selected; ".mp4" and ".gif" always become video.
					if (lower.endsWith(".mp4") || lower.endsWith(".gif")) kind = "video";
					else if (!kind.equals("skin") || !lower.endsWith(".png")) kind = "photo";
					typeButton.setMessage(Component.translatable("screen.holograms." + kind));
					MediaLibrary.invalidate(kind, name);
					MediaNetwork.select(kind, name);
					busy(false);
					onClose();
				});
			} catch (Exception e) {
				client.execute(() -> {
					if (client.gui.screen() != this) return;
					message = Component.translatable("screen.holograms.copy_failed").getString();
					busy(false);
				});
			}
		}, "Hologram file import");
		// Daemon, so a pending copy does not keep the JVM alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	private void busy(boolean value) {
		importing = value;
		chooseButton.active = !value;
		saveButton.active = !value;
		typeButton.active = !value;
		file.setEditable(!value);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Same origin as init, so the panel text lines up with the widgets placed there.
		extractTransparentBackground(g);
		var x = width / 2 - 150;
		var y = height / 2 - 110;
		g.fill(x, y, x + 300, y + 220, 0xe5102534);
		// scanline stripes across the panel
		for (int i = 0; i < 220; i += 4) g.fill(x, y + i, x + 300, y + i + 1, 0x1820dfff);
		g.centeredText(font, title, width / 2, y + 12, 0xff55eeff);
		g.centeredText(font, Component.translatable("screen.holograms.drop"), width / 2, y + 72, 0xffaaddff);
		g.text(font, Component.translatable("screen.holograms.file"), x + 10, y + 92, 0xffffffff);
		g.centeredText(font, Component.literal(message), width / 2, y + 170, 0xffffbb77);
		g.centeredText(font, Component.translatable("screen.holograms.hint"), width / 2, y + 194, 0xffaaddff);
		// Widgets are drawn after the panel so they appear on top of it.
		super.extractRenderState(g, mouseX, mouseY, delta);
	}

	@Override
	public boolean isPauseScreen() {
		// The world keeps running while the screen is open.
		return false;
	}

	@Override
	public void tick() {
	}
}
