/*
 * Loads media files from the holograms folder in the game directory, decodes them on one
 * background thread into frames with per-frame delays, and turns those frames into a dynamic
 * texture on demand. get hands out at most four cached entries, evicting the least recently used
 * one and closing it. Each Entry submits its decode when built. Its frame method polls that
 * result, picks the frame for a time in milliseconds, and re-uploads pixels only when that frame
 * changes. Decoding checks the name first, then the path, size and format limits, and reads MP4
 * video, GIF animation or a single still image.
 */
package dev.holograms.forge;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.AWTUtil;
import org.w3c.dom.Node;

public final class MediaLibrary {
    /**
     * MAX_FRAMES is 60 seconds at 12 frames per second. MAX_EDGE is the longest side, in pixels,
     * of a decoded still photo.
     */
    private static final int MAX_FRAMES = 60 * 12; private static final int MAX_EDGE = 256;
    /**
     * One worker thread with a queue of four, so a further pending decode is rejected by submit,
     * and the Entry constructor turns that rejection into a failed future. The daemon flag keeps
     * the worker from holding the JVM open.
     */
    private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), r -> { Thread t = new Thread(r, "Hologram media decoder"); t.setDaemon(true); return t; });

    private static Path root() { return Minecraft.getInstance().gameDirectory.toPath().resolve("holograms"); }
    /**
     * Resolves the name inside the holograms folder, creating the folder if needed, and follows
     * links with toRealPath, which throws when the file is missing. The real file must sit
     * directly in the real folder, so names reaching into subfolders, or links pointing elsewhere,
     * are rejected. It must also be a regular file of at most 128 MiB.
     */
    private static Path path(String name) throws Exception { Path root = root(); Files.createDirectories(root); Path base = root.toRealPath(), file = base.resolve(name).toRealPath(); if (!file.getParent().equals(base) || !Files.isRegularFile(file) || Files.size(file) > 128 * 1024 * 1024) throw new IllegalArgumentException("File missing or larger than 128 MiB"); return file; }
    /**
     * True only when path accepts the name; any exception, including a missing file, gives false.
     */
    public static boolean exists(String name) { try { path(name); return true; } catch (Exception e) { return false; } }

    /**
     * Access-ordered map (third argument true), so iteration starts at the least recently used
     * entry, and a get counts as a use.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(8, .75f, true);
    /**
     * Keys join kind and name, so the same file used as photo and as skin makes two entries. On a
     * miss with four entries already held, the oldest is closed and removed before the new one is
     * added, which keeps the size at four. Constructing the Entry starts its decode at once.
     */
    public static Entry get(String kind, String name) { String key = kind + ":" + name; Entry entry = CACHE.get(key); if (entry == null) { if (CACHE.size() >= 4) { var it = CACHE.entrySet().iterator(); var old = it.next(); old.getValue().close(); it.remove(); } CACHE.put(key, entry = new Entry(kind, name)); } return entry; }
    /**
     * Closing the removed entry cancels its decode and releases its texture, so the next get
     * decodes the file again.
     */
    public static void invalidate(String kind, String name) { Entry old = CACHE.remove(kind + ":" + name); if (old != null) old.close(); }
    public static void clear() { CameraTextures.clear(); CACHE.values().forEach(Entry::close); CACHE.clear(); }

    /**
     * frames and delays run in parallel, with delays in milliseconds; duration is their sum.
     */
    private record Clip(List<BufferedImage> frames, List<Integer> delays, int duration) {}
    public static final class Entry {
        /**
         * last is the index of the frame now in the texture, -1 before the first upload. error
         * stays empty until the decode result fails, and once set it stops any further attempt to
         * read the future.
         */
        private final Future<Clip> future; private Clip clip; private DynamicTexture texture; private Identifier location; private int last = -1; public String error = "";
        /**
         * purge drops cancelled tasks, such as those of closed entries, from the queue so they do
         * not occupy its four slots.
         */
        private Entry(String kind, String name) { DECODER.purge(); Future<Clip> result; try { result = DECODER.submit(() -> decode(kind, name)); } catch (RejectedExecutionException e) { result = CompletableFuture.failedFuture(e); } future = result; }
        public Identifier frame(long millis) {
            // The result is fetched only after the future is done, so the caller never blocks. Any
            // failure, including a cancelled or rejected decode, sets one generic message and
            // returns null.
            if (clip == null && future.isDone() && error.isEmpty()) try { clip = future.get(); } catch (Exception e) { error = "Cannot decode: PNG/JPG, 64x64 skin, GIF or H.264 MP4 (max 60 s)"; return null; }
            if (clip == null) return null;
            // Subtracts each delay from the looped time until the remainder falls inside a frame;
            // the last frame takes whatever is left. Example: delays 83, 84, 83 give a duration of
            // 250, so millis 1100 gives time 100. That passes frame 0 (100 - 83 = 17) and stops at
            // index 1, since 17 < 84.
            int time = Math.floorMod(millis, clip.duration), index = 0; while (index < clip.delays.size() - 1 && time >= clip.delays.get(index)) time -= clip.delays.get(index++);
            if (index != last) {
                BufferedImage image = clip.frames.get(index);
                // The texture and a random identifier are made once, sized to the first frame
                // shown, and registered with the texture manager so close can release them.
                if (texture == null) { texture = new DynamicTexture("hologram", image.getWidth(), image.getHeight(), true); location = Identifier.fromNamespaceAndPath("holograms", "media_" + UUID.randomUUID()); Minecraft.getInstance().getTextureManager().register(location, texture); }
                NativeImage pixels = texture.getPixels();
                // getRGB gives ARGB while setPixelABGR takes ABGR, so the red and blue bytes swap
                // while alpha and green stay in place: 0xFF112233 becomes 0xFF332211.
                for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) { int argb = image.getRGB(x, y), abgr = (argb & 0xff00ff00) | (argb >> 16 & 0xff) | ((argb & 0xff) << 16); pixels.setPixelABGR(x, y, abgr); }
                // Uploading only when the index changes avoids copying pixels again for a still
                // image or a frame that is being held.
                texture.upload(); last = index;
            }
            return location;
        }
        /**
         * Width over height of the first frame, or 1 while the clip is not yet loaded.
         */
        public float aspect() { return clip == null ? 1 : (float) clip.frames.get(0).getWidth() / clip.frames.get(0).getHeight(); }
        /**
         * cancel(true) interrupts a running decode, which checks the interrupt flag between frames
         * and then throws.
         */
        public void close() { future.cancel(true); if (location != null) Minecraft.getInstance().getTextureManager().release(location); clip = null; }
    }

    /**
     * Runs on the decoder thread. Only a video named .mp4 takes the MP4 path; GIF videos, photos
     * and skins go through ImageIO. Both paths end with the empty and duration checks below.
     */
    private static Clip decode(String kind, String name) throws Exception {
        if (!MediaNetwork.valid(kind, name)) throw new IllegalArgumentException("Invalid media name");
        Path file = path(name); List<BufferedImage> frames = new ArrayList<>(); List<Integer> delays = new ArrayList<>();
        if (kind.equals("video") && name.toLowerCase(Locale.ROOT).endsWith(".mp4")) try (FileChannelWrapper input = NIOUtils.readableChannel(file.toFile())) {
            FrameGrab grab = FrameGrab.createFrameGrab(input); double duration = grab.getVideoTrack().getMeta().getTotalDuration(); Size size = grab.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
            // The size comes from the codec metadata, so oversized video is rejected before any
            // frame is decoded.
            if (size.getWidth() > 1920 || size.getHeight() > 1080) throw new IllegalArgumentException("Maximum MP4 size is 1920x1080");
            // The frame limit below is ceil(duration * 12), capped at 720, so a 2.5 s clip yields
            // 30 slots.
            if (!Double.isFinite(duration) || duration <= 0 || duration > 60) throw new IllegalArgumentException("Maximum video duration is 60 seconds");
            // Frames are sampled onto a 12 fps grid measured from the first timestamp. Each slot
            // shows the latest frame at or before its start: a frame is held until the next one
            // arrives, then fills every slot that starts before it, and the last one fills the
            // slots up to the end. The decoder reuses its buffer, so the held frame is a copy,
            // converted only if it fills a slot. Delays alternate 83/84/83 ms (for example,
            // round(166.67) - 83 = 84) so that 12 frames sum to exactly 1000. The budget of 7200
            // decoded frames bounds the work for high-frame-rate input.
            int limit = Math.min(MAX_FRAMES, (int) Math.ceil(duration * 12)); double first = Double.NaN; int decoded = 0; Picture held = null; BufferedImage image = null; while (frames.size() < limit) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); if (++decoded > 60 * 120) throw new IllegalArgumentException("Video exceeds decoding budget"); PictureWithMetadata picture = grab.getNativeFrameWithMetadata(); if (picture != null && Double.isNaN(first)) first = picture.getTimestamp(); double time = picture == null ? Double.POSITIVE_INFINITY : picture.getTimestamp() - first; while (held != null && frames.size() < limit && time - .0001 > frames.size() / 12.0) { if (image == null) image = resize(AWTUtil.toBufferedImage(held), 128); frames.add(image); int after = frames.size(); delays.add((int) Math.round(after * 1000.0 / 12) - (int) Math.round((after - 1) * 1000.0 / 12)); } if (picture == null) break; held = picture.getPicture().cloneCropped(); image = null; }
        } else try (ImageInputStream stream = ImageIO.createImageInputStream(file.toFile())) {
            // Uses the first reader ImageIO offers for the stream's content, not its name; the
            // finally below disposes of it on every outcome.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream); if (!readers.hasNext()) throw new IllegalArgumentException("Unknown image format"); ImageReader reader = readers.next(); try {
                // Only a video reads its image count, which with true scans the whole stream;
                // photos and skins use image 0 alone. The size limits are checked from the header
                // before any pixels are read.
                reader.setInput(stream); int images = (kind.equals("video") ? reader.getNumImages(true) : 1); if (images < 1 || images > MAX_FRAMES) throw new IllegalArgumentException("Maximum GIF frame count is 720"); checkSize(reader.getWidth(0), reader.getHeight(0)); if (kind.equals("skin") && (reader.getWidth(0) != 64 || reader.getHeight(0) != 64)) throw new IllegalArgumentException("Skin must be 64x64");
                // A skin keeps its exact 64x64 pixels while a photo is shrunk to 256 on its
                // longest side. A still image gets one 1000 ms frame, so its clip loops over one
                // second.
                if (kind.equals("video")) readGif(reader, images, frames, delays); else { BufferedImage image = reader.read(0); frames.add(kind.equals("skin") ? image : resize(image)); delays.add(1000); }
            } finally { reader.dispose(); }
        }
        // This duration check covers GIFs too: 720 frames of 100 ms sum to 72000 and are rejected.
        if (frames.isEmpty()) throw new IllegalArgumentException("Empty media"); int duration = delays.stream().mapToInt(Integer::intValue).sum(); if (kind.equals("video") && duration > 60000) throw new IllegalArgumentException("Maximum video duration is 60 seconds"); return new Clip(frames, delays, duration);
    }

    /**
     * Composes GIF frames as a viewer would: each frame is drawn at its offset on a canvas the
     * size of the logical screen, and a copy of the whole canvas, shrunk to 128 pixels, is stored.
     */
    private static void readGif(ImageReader reader, int images, List<BufferedImage> frames, List<Integer> delays) throws Exception {
        // The logical screen size falls back to the first image's size when the stream metadata
        // lacks it.
        Node root = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), screenNode = find(root, "LogicalScreenDescriptor"); int logicalWidth = attr(screenNode, "logicalScreenWidth", reader.getWidth(0)), logicalHeight = attr(screenNode, "logicalScreenHeight", reader.getHeight(0)); checkSize(logicalWidth, logicalHeight); BufferedImage canvas = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < images; i++) {
            // restoreToPrevious saves the canvas before drawing and puts it back after the
            // snapshot. restoreToBackgroundColor clears only this frame's rectangle to
            // transparent, and other methods leave the canvas as it is for the next frame.
            // delayTime is in hundredths of a second and is raised to at least 20 ms, so 0 or 1
            // become 20 and a missing value gives 100.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); checkSize(reader.getWidth(i), reader.getHeight(i)); Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"); Node descriptor = find(meta, "ImageDescriptor"), control = find(meta, "GraphicControlExtension"); int left = attr(descriptor, "imageLeftPosition", 0), top = attr(descriptor, "imageTopPosition", 0); String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue(); BufferedImage backup = disposal.equals("restoreToPrevious") ? copy(canvas) : null; BufferedImage frame = reader.read(i); Graphics2D g = canvas.createGraphics(); g.drawImage(frame, left, top, null); g.dispose(); frames.add(resize(canvas, 128)); delays.add(Math.max(20, attr(control, "delayTime", 10) * 10)); if (disposal.equals("restoreToBackgroundColor")) { g = canvas.createGraphics(); g.setComposite(AlphaComposite.Clear); g.fillRect(left, top, frame.getWidth(), frame.getHeight()); g.dispose(); } else if (backup != null) canvas = backup;
        }
    }
    /**
     * Depth-first search from node that returns the first node with that name, or null.
     */
    private static Node find(Node node, String name) { if (node == null) return null; if (node.getNodeName().equals(name)) return node; for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) { Node result = find(child, name); if (result != null) return result; } return null; }
    /**
     * Parses an integer attribute, returning the fallback when the node or the attribute is
     * absent.
     */
    private static int attr(Node node, String name, int fallback) { return node == null || node.getAttributes().getNamedItem(name) == null ? fallback : Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue()); }
    /**
     * Each side must be 1 to 4096 and the area at most 8,388,608 pixels, so 4096x2048 passes and
     * 4096x4096 fails.
     */
    private static void checkSize(int width, int height) { if (width < 1 || height < 1 || width > 4096 || height > 4096 || (long) width * height > 8_388_608L) throw new IllegalArgumentException("Image too large"); }
    /**
     * Draws into a new ARGB image, so the backup does not share pixels with the canvas.
     */
    private static BufferedImage copy(BufferedImage source) { BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB); Graphics2D g = result.createGraphics(); g.drawImage(source, 0, 0, null); g.dispose(); return result; }
    private static BufferedImage resize(BufferedImage source) { return resize(source, MAX_EDGE); }
    /**
     * The scale never exceeds 1, so images are only shrunk, keeping their aspect ratio with each
     * side at least 1. A 1920x1080 source at limit 128 scales by 128/1920 to 128x72.
     */
    private static BufferedImage resize(BufferedImage source, int edgeLimit) { checkSize(source.getWidth(), source.getHeight()); float scale = Math.min(1, (float) edgeLimit / Math.max(source.getWidth(), source.getHeight())); BufferedImage result = new BufferedImage(Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB); Graphics2D g = result.createGraphics(); g.drawImage(source, 0, 0, result.getWidth(), result.getHeight(), null); g.dispose(); return result; }
}
