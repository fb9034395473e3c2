/*
 * Loads named media files from the game directory's holograms folder and decodes them on a
 * background thread into lists of frames with per-frame delays. It then plays them through one
 * texture that is rewritten as the clock advances. get returns a cached Entry whose constructor
 * queues the decode, and frame is polled with a time value: it returns null until decoding
 * finishes or fails. Still images, 64x64 skins, GIFs and MP4s all become the same Clip shape, so
 * playback does not depend on the source format.
 */
package dev.holograms.neoforge;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.w3c.dom.Node;

public final class MediaLibrary {
  /**
   * MAX_FRAMES is 60 seconds at 12 frames per second and caps both MP4 resampling and GIF frame
   * counts; MAX_EDGE bounds the longer side of a still photo.
   */
  private static final int MAX_FRAMES = 12 * 60, MAX_EDGE = 256;
  /**
   * One daemon worker with room for four waiting jobs: a submission made while one job runs and
   * four wait is rejected, and Entry turns that into a failed future, so it shows as a decode
   * error instead of blocking.
   */
  private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), r -> { var t = new Thread(r, "Hologram media decoder"); t.setDaemon(true); return t; });
  /**
   * Access-ordered, so iteration starts at the least recently fetched entry, which get evicts
   * first.
   */
  private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(8, .75f, true);

  private static Path root() { return Minecraft.getInstance().gameDirectory.toPath().resolve("holograms"); }
  /**
   * Both folder and file go through toRealPath, which follows links and throws for a missing file;
   * the file must then sit directly in the folder, so a subfolder name or a link pointing
   * elsewhere is refused, as is anything not a regular file or over 128 MiB.
   */
  private static Path path(String name) throws Exception {
    var root = root(); Files.createDirectories(root); var base = root.toRealPath(); var file = base.resolve(name).toRealPath(); if (!file.getParent().equals(base) || !Files.isRegularFile(file) || Files.size(file) > 128 * 1024 * 1024) throw new IllegalArgumentException("File missing or larger than 128 MiB"); return file;
  }
  /**
   * Any failure in path, I/O errors included, counts as absent.
   */
  public static boolean exists(String name) { try { path(name); return true; } catch (Exception ignored) { return false; } }
  public static Entry get(String kind, String name) {
    // Keys combine kind and name, so one file used as photo and as video decodes twice. On a miss
    // with four entries present, the least recently fetched one is closed, cancelling its decode
    // and releasing its texture, before the new one is added, so the cache never exceeds four.
    var key = kind + ":" + name; var entry = CACHE.get(key); if (entry == null) { if (CACHE.size() >= 4) { var it = CACHE.entrySet().iterator(); var old = it.next(); old.getValue().close(); it.remove(); } entry = new Entry(kind, name); CACHE.put(key, entry); } return entry;
  }
  /**
   * The next get for the same pair starts a fresh decode.
   */
  public static void invalidate(String kind, String name) { var old = CACHE.remove(kind + ":" + name); if (old != null) old.close(); }
  public static void clear() { CameraTextures.clear(); CACHE.values().forEach(Entry::close); CACHE.clear(); }

  /**
   * delays holds how long each frame stays on screen in milliseconds; duration is their sum, the
   * loop length.
   */
  private record Clip(List<BufferedImage> frames, List<Integer> delays, int duration) {}

  public static final class Entry {
    /**
     * clip is taken from the future lazily by frame. Once error is set it is never cleared, so a
     * failed entry keeps returning null until invalidated. last is the frame index now in the
     * texture, -1 before the first upload.
     */
    private final Future<Clip> future; private Clip clip; private DynamicTexture texture; private Identifier location; private int last = -1; public String error = "";
    /**
     * purge drops cancelled jobs first so closed entries stop occupying the four queue slots.
     */
    private Entry(String kind, String name) { DECODER.purge(); Future<Clip> pending; try { pending = DECODER.submit(() -> decode(kind, name)); } catch (RejectedExecutionException e) { pending = CompletableFuture.failedFuture(e); } future = pending; }
    public Identifier frame(long millis) {
      // The future is read only once done, so this call never blocks; cancellation and decode
      // exceptions both end here with the fixed message.
      if (clip == null && future.isDone() && error.isEmpty()) { try { clip = future.get(); } catch (Exception ignored) { error = "Cannot decode: PNG/JPG, 64x64 skin, GIF or H.264 MP4 (max 60 s)"; return null; } }
      if (clip == null) return null;
      // Wraps the clock into the loop and subtracts delays until the remainder falls inside one
      // frame; the last frame takes whatever is left. Example: delays 100, 200, 300 (duration 600)
      // and millis 1350 give t 150, which passes frame 0 (t becomes 50) and stops at frame 1.
      var t = Math.floorMod(millis, clip.duration); int index = 0; while (index < clip.delays.size() - 1 && t >= clip.delays.get(index)) t -= clip.delays.get(index++);
      // Swap red and blue: the texture stores ABGR, the image gives ARGB
      if (index != last) { var image = clip.frames.get(index); if (texture == null) { texture = new DynamicTexture("hologram", image.getWidth(), image.getHeight(), true); location = Identifier.fromNamespaceAndPath("holograms", "media_" + UUID.randomUUID()); Minecraft.getInstance().getTextureManager().register(location, texture); } var pixels = texture.getPixels(); for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) { int rgb = image.getRGB(x, y); pixels.setPixelABGR(x, y, (rgb & 0xff00ff00) | ((rgb >> 16) & 0xff) | ((rgb & 0xff) << 16)); } texture.upload(); last = index; }
      return location;
    }
    /**
     * Uses the first frame's shape; 1 while decoding is pending or has failed.
     */
    public float aspect() { return clip == null ? 1 : (float) clip.frames.get(0).getWidth() / clip.frames.get(0).getHeight(); }
    /**
     * Cancels with interruption, which both decode loops check between frames, and releases the
     * registered texture.
     */
    public void close() { future.cancel(true); if (location != null) Minecraft.getInstance().getTextureManager().release(location); clip = null; }
  }

  private static Clip decode(String kind, String name) throws Exception {
    // The name rules are checked again on the worker, so any name reaching get is limited to its
    // kind's extensions and allowed characters.
    if (!MediaNetwork.valid(kind, name)) throw new IllegalArgumentException("Invalid media name");
    var file = path(name); var frames = new ArrayList<BufferedImage>(); var delays = new ArrayList<Integer>();
    // Only video-kind .mp4 names take the jcodec path; GIFs, photos and skins go through ImageIO.
    if (kind.equals("video") && name.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
      try (var channel = NIOUtils.readableChannel(file.toFile())) {
        var grab = FrameGrab.createFrameGrab(channel);
        // Duration is in seconds and is checked together with the frame size before any frame is
        // decoded.
        double duration = grab.getVideoTrack().getMeta().getTotalDuration();
        var size = grab.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
        if (size.getWidth() > 1920 || size.getHeight() > 1080) throw new IllegalArgumentException("Maximum MP4 size is 1920x1080");
        // Non-finite or non-positive durations are refused too; an accepted 10.05 s clip gets
        // ceil(120.6) = 121 frame slots.
        if (!Double.isFinite(duration) || duration <= 0 || duration > 60) throw new IllegalArgumentException("Maximum video duration is 60 seconds");
        // Resample the video to a fixed 12 frames per second
        int limit = Math.min(MAX_FRAMES, (int) Math.ceil(duration * 12)); double first = Double.NaN; int decoded = 0; Picture held = null; BufferedImage image = null;
        // Each slot shows the latest frame at or before its start, with 0.0001 s of rounding
        // slack: a frame is held until the next one arrives, then fills every slot that starts
        // before it, and the last one fills the slots up to the end. The decoder reuses its
        // buffer, so the held frame is a copy, converted only if it fills a slot. Delays alternate
        // 83, 84, 83 ms, so 12 frames add up to exactly 1000 ms. At most 7200 source frames are
        // decoded.
        while (frames.size() < limit) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); if (++decoded > 7200) throw new IllegalArgumentException("Video exceeds decoding budget"); var frame = grab.getNativeFrameWithMetadata(); if (frame != null && Double.isNaN(first)) first = frame.getTimestamp(); double time = frame == null ? Double.POSITIVE_INFINITY : frame.getTimestamp() - first; while (held != null && frames.size() < limit && time - 0.0001 > (double) frames.size() / 12) { if (image == null) image = resize(AWTUtil.toBufferedImage(held), 128); frames.add(image); delays.add((int) Math.round(frames.size() * 1000.0 / 12) - (int) Math.round((frames.size() - 1) * 1000.0 / 12)); } if (frame == null) break; held = frame.getPicture().cloneCropped(); image = null; }
      }
    } else try (var stream = ImageIO.createImageInputStream(file.toFile())) {
      // The first reader ImageIO offers is chosen from the stream content, not the extension.
      var readers = ImageIO.getImageReaders(stream); if (!readers.hasNext()) throw new IllegalArgumentException("Unknown image format"); var reader = readers.next();
      try {
        // getNumImages(true) scans the whole file to count frames; photos and skins read only
        // frame 0.
        reader.setInput(stream); int count = kind.equals("video") ? reader.getNumImages(true) : 1;
        if (count < 1 || count > MAX_FRAMES) throw new IllegalArgumentException("Maximum GIF frame count is 720");
        // Size is checked from the header before any pixels are read.
        checkSize(reader.getWidth(0), reader.getHeight(0)); if (kind.equals("skin") && (reader.getWidth(0) != 64 || reader.getHeight(0) != 64)) throw new IllegalArgumentException("Skin must be 64x64");
        // Skins keep their exact 64x64 pixels while photos shrink to 256 on the longer side; a
        // single frame gets 1000 ms so the loop length is non-zero.
        if (kind.equals("video")) readGif(reader, count, frames, delays); else { var image = reader.read(0); frames.add(kind.equals("skin") ? image : resize(image)); delays.add(1000); }
      } finally { reader.dispose(); }
    }
    if (frames.isEmpty()) throw new IllegalArgumentException("Empty media");
    int duration = delays.stream().mapToInt(Integer::intValue).sum();
    // GIF delays are known only after reading, so their limit is checked here: 720 frames at 100
    // ms sum to 72,000 ms and are refused.
    if (kind.equals("video") && duration > 60_000) throw new IllegalArgumentException("Maximum video duration is 60 seconds");
    return new Clip(frames, delays, duration);
  }

  private static void readGif(ImageReader reader, int count, List<BufferedImage> frames, List<Integer> delays) throws Exception {
    // The logical screen size, or the first frame's size when absent, fixes the canvas; each frame
    // is drawn onto it at its offset, so partial frames build on earlier ones.
    var root = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"); var screen = find(root, "LogicalScreenDescriptor"); int width = attr(screen, "logicalScreenWidth", reader.getWidth(0)), height = attr(screen, "logicalScreenHeight", reader.getHeight(0));
    checkSize(width, height); var canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < count; i++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); checkSize(reader.getWidth(i), reader.getHeight(i)); Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
      // Disposal is none when there is no control extension; for restoreToPrevious the canvas is
      // copied before drawing so it can be put back after this frame is captured.
      var desc = find(tree, "ImageDescriptor"); var ext = find(tree, "GraphicControlExtension"); int x = attr(desc, "imageLeftPosition", 0), y = attr(desc, "imageTopPosition", 0); String disposal = ext == null ? "none" : ext.getAttributes().getNamedItem("disposalMethod").getNodeValue(); var previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null; var image = reader.read(i);
      // Each composited canvas is stored scaled to 128 on the longer side. Delays come in
      // hundredths of a second: 5 becomes 50 ms, a missing value 100 ms, and 0 or 1 is raised to
      // 20 ms.
      Graphics2D g = canvas.createGraphics(); g.drawImage(image, x, y, null); g.dispose(); frames.add(resize(canvas, 128)); delays.add(Math.max(20, attr(ext, "delayTime", 10) * 10));
      // Clears the frame's rectangle to transparent, not to a background colour, before the next
      // frame is drawn.
      if (disposal.equals("restoreToBackgroundColor")) { g = canvas.createGraphics(); g.setComposite(AlphaComposite.Clear); g.fillRect(x, y, image.getWidth(), image.getHeight()); g.dispose(); } else if (previous != null) canvas = previous;
    }
  }
  /**
   * Depth-first, checking n itself first; returns the first match or null.
   */
  private static Node find(Node n, String name) { if (n == null) return null; if (n.getNodeName().equals(name)) return n; for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) { var r = find(c, name); if (r != null) return r; } return null; }
  /**
   * A missing node or attribute gives fallback; a present value that is not an integer throws.
   */
  private static int attr(Node n, String key, int fallback) { return n != null && n.getAttributes().getNamedItem(key) != null ? Integer.parseInt(n.getAttributes().getNamedItem(key).getNodeValue()) : fallback; }
  /**
   * Each edge must be 1 to 4096 and the area at most 8,388,608 pixels, so 4096x2048 passes but
   * 4096x4096 fails.
   */
  private static void checkSize(int w, int h) { if (w < 1 || h < 1 || w > 4096 || h > 4096 || (long) w * h > 8_388_608) throw new IllegalArgumentException("Image too large"); }
  private static BufferedImage copy(BufferedImage source) { var out = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB); Graphics2D g = out.createGraphics(); g.drawImage(source, 0, 0, null); g.dispose(); return out; }
  private static BufferedImage resize(BufferedImage source) { return resize(source, MAX_EDGE); }
  /**
   * Never enlarges. Example: 1920x1080 at 128 scales by 1/15 to 128x72; 4096x1 at 256 would round
   * its height to 0, so it is held at 1.
   */
  private static BufferedImage resize(BufferedImage source, int maxEdge) { checkSize(source.getWidth(), source.getHeight()); float scale = Math.min(1, (float) maxEdge / Math.max(source.getWidth(), source.getHeight())); var out = new BufferedImage(Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB); var g = out.createGraphics(); g.drawImage(source, 0, 0, out.getWidth(), out.getHeight(), null); g.dispose(); return out; }
}
