/*
 * Resolves media names inside the game directory's holograms folder and decodes them on one
 * background daemon thread into short clips, each a list of frames with per-frame delays in
 * milliseconds. get returns a cached Entry whose constructor queues the decode. frame() then polls
 * that future without blocking, picks the frame for a given time by walking the delays, and
 * uploads it to a texture only when the index changes. The cache holds at most four entries in
 * access order; eviction, invalidate and clear close entries, which cancels decoding and releases
 * their textures. Photos are shrunk to a 256-pixel longest edge, skins must be exactly 64x64 and
 * stay as they are, and GIF and MP4 frames are shrunk to 128.
 */
package dev.holograms.fabric;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

/** Local media directory with bounded decoding. */
public final class MediaLibrary {
	/**
	 * MAX_FRAMES caps GIF frame counts and MP4 samples (720 samples at 12 per second is 60 s);
	 * MAX_EDGE is the longest side kept for photos.
	 */
	private static final int MAX_FRAMES = 720, MAX_EDGE = 256;
	/**
	 * One worker and a four-slot queue: with one task running and four waiting, the next submit
	 * throws RejectedExecutionException, which Entry turns into a failed future. Daemon threads
	 * don't keep the JVM alive.
	 */
	private static final ThreadPoolExecutor DECODER = new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(4),r->{var t=new Thread(r,"Hologram media decoder");t.setDaemon(true);return t;});
	/**
	 * Access-ordered map: each get moves its key to the end, so the first entry in iteration is
	 * the least recently used and is the one evicted.
	 */
	private static final LinkedHashMap<String,Entry> CACHE = new LinkedHashMap<>(8,.75f,true);

	private static Path root(){return Minecraft.getInstance().gameDirectory.toPath().resolve("holograms");}
	private static Path path(String name)throws Exception{
		// Creates the folder on first use. toRealPath resolves links and throws when the file is
		// absent, so the root and the file are compared by their real locations.
		Path root=root(); Files.createDirectories(root); Path base=root.toRealPath(), file=base.resolve(name).toRealPath();
		// The file must sit directly in the root, not in a subfolder or behind a link leading
		// elsewhere. It must also be a regular file of at most 134,217,728 bytes, and every
		// failure throws the same message.
		if(!file.getParent().equals(base)||!Files.isRegularFile(file)||Files.size(file)>128L*1024*1024) throw new IllegalArgumentException("File missing or larger than 128 MiB");
		return file;
	}
	/**
	 * Any exception from path, including an I/O error, counts as absent.
	 */
	public static boolean exists(String name){try{path(name);return true;}catch(Exception e){return false;}}
	/**
	 * Keys look like "video:clip.gif". A hit only refreshes recency. On a miss with four entries,
	 * the least recently used one is closed and removed first, so the map never exceeds four; the
	 * new Entry starts decoding at once.
	 */
	public static Entry get(String kind,String name){var key=kind+":"+name;var entry=CACHE.get(key);if(entry==null){if(CACHE.size()>=4){var old=CACHE.entrySet().iterator().next();old.getValue().close();CACHE.remove(old.getKey());}entry=new Entry(kind,name);CACHE.put(key,entry);}return entry;}
	/**
	 * Closes and drops the entry so the next get decodes the file again; an unknown key does
	 * nothing.
	 */
	public static void invalidate(String kind,String name){var old=CACHE.remove(kind+":"+name);if(old!=null)old.close();}
	/**
	 * Clears CameraTextures as well, then closes every entry before emptying the map.
	 */
	public static void clear(){CameraTextures.clear();CACHE.values().forEach(Entry::close);CACHE.clear();}
	/**
	 * frames and delays are parallel lists; duration is the sum of the delays, computed in decode.
	 */
	private record Clip(List<BufferedImage> frames,List<Integer> delays,int duration){}

	/**
	 * One cached media item: it owns its decode future and, after the first upload, a texture
	 * registered under a random identifier.
	 */
	public static final class Entry{
		/**
		 * last holds the index of the uploaded frame, and -1 forces the first upload; a non-empty
		 * error stops further reads of the future.
		 */
		private final Future<Clip> future; private Clip clip; private DynamicTexture texture; private Identifier location; private int last=-1; public String error="";
		/**
		 * purge drops cancelled tasks from the queue, so closed entries free their slots. A full
		 * queue yields a failed future instead of an exception, so the failure surfaces through
		 * frame() and error.
		 */
		private Entry(String kind,String name){DECODER.purge();Future<Clip> submitted;try{submitted=DECODER.submit(()->decode(kind,name));}catch(RejectedExecutionException e){submitted=CompletableFuture.failedFuture(e);}future=submitted;}
		// Uploads the frame for the given time, converting ARGB to the texture's ABGR layout.
		public Identifier frame(long time){
			// Reads the future only once it is done, so the caller never blocks. Any failure
			// (decode error, cancellation or rejection) records the message and returns null;
			// since error is then set, later calls skip straight to returning null.
			if(clip==null&&future.isDone()&&error.isEmpty())try{clip=future.get();}catch(Exception e){error="Cannot decode: PNG/JPG, 64x64 skin, GIF or H.264 MP4 (max 60 s)";return null;}
			// time is folded into the clip with floorMod, so negative values also land in range.
			// Delays are then subtracted until the remainder falls inside one, and the last frame
			// takes whatever is left. With delays 83, 84, 83... and duration 1000, time 1170 gives
			// t 170: 170-83=87, 87-84=3, so frame 2.
			if(clip==null)return null; int t=Math.floorMod(time,clip.duration), index=0; while(index<clip.delays.size()-1&&t>=clip.delays.get(index)){t-=clip.delays.get(index++);}
			// Uploads only when the frame index changes, so a still image uploads once; the
			// texture is created at the first uploaded frame's size. Red and blue swap places
			// while alpha and green stay, so 0x80112233 becomes 0x80332211; the mask after the
			// shift discards sign bits.
			if(index!=last){var image=clip.frames.get(index);if(texture==null){texture=new DynamicTexture("hologram",image.getWidth(),image.getHeight(),true);location=Identifier.fromNamespaceAndPath("holograms","media_"+UUID.randomUUID());Minecraft.getInstance().getTextureManager().register(location,texture);}var pixels=texture.getPixels();for(int y=0;y<image.getHeight();y++)for(int x=0;x<image.getWidth();x++){int argb=image.getRGB(x,y),abgr=(argb&0xFF00FF00)|((argb>>16)&0xFF)|((argb&0xFF)<<16);pixels.setPixelABGR(x,y,abgr);}texture.upload();last=index;}return location;
		}
		/**
		 * Width over height of the first frame, so 256x144 gives about 1.78; it is 1 while the
		 * clip has not been read.
		 */
		public float aspect(){return clip==null?1:(float)clip.frames.get(0).getWidth()/clip.frames.get(0).getHeight();}
		/**
		 * Cancelling with interrupt lets a running decode stop at its next interrupt check, and
		 * the texture is released from the texture manager.
		 */
		public void close(){future.cancel(true);if(location!=null)Minecraft.getInstance().getTextureManager().release(location);clip=null;}
	}

	// MP4 video is sampled at 12 frames per second; GIFs keep their own frame delays.
	private static Clip decode(String kind,String name)throws Exception{if(!MediaNetwork.valid(kind,name))throw new IllegalArgumentException("Invalid media name");var file=path(name);var frames=new ArrayList<BufferedImage>();var delays=new ArrayList<Integer>();
		// Each 1/12 s slot shows the latest frame at or before its start: a frame is held until
		// the next one arrives, then fills every slot that starts before it, and the last one
		// fills the slots up to the end. The decoder reuses its buffer, so the held frame is a
		// copy, converted only if it fills a slot. Delays are differences of rounded totals (83,
		// 84, 83), so 12 frames add up to exactly 1000 ms. A 10.5 s clip gets ceil(126) = 126
		// frames. At most 7200 frames are inspected.
		if(kind.equals("video")&&name.toLowerCase(java.util.Locale.ROOT).endsWith(".mp4")){try(FileChannelWrapper channel=NIOUtils.readableChannel(file.toFile())){var grab=FrameGrab.createFrameGrab(channel);double duration=grab.getVideoTrack().getMeta().getTotalDuration();Size size=grab.getVideoTrack().getMeta().getVideoCodecMeta().getSize();if(size.getWidth()>1920||size.getHeight()>1080)throw new IllegalArgumentException("Maximum MP4 size is 1920x1080");if(!Double.isFinite(duration)||duration<=0||duration>60)throw new IllegalArgumentException("Maximum video duration is 60 seconds");int limit=Math.min(MAX_FRAMES,(int)Math.ceil(duration*12));double first=Double.NaN;int inspected=0;Picture held=null;BufferedImage image=null;while(frames.size()<limit){if(Thread.currentThread().isInterrupted())throw new InterruptedException();if(++inspected>7200)throw new IllegalArgumentException("Video exceeds decoding budget");PictureWithMetadata frame=grab.getNativeFrameWithMetadata();if(frame!=null&&Double.isNaN(first))first=frame.getTimestamp();double sample=frame==null?Double.POSITIVE_INFINITY:frame.getTimestamp()-first;while(held!=null&&frames.size()<limit&&sample-.0001>frames.size()/12.0){if(image==null)image=resize(AWTUtil.toBufferedImage(held),128);frames.add(image);int ms=(int)Math.round(frames.size()*1000.0/12)-(int)Math.round((frames.size()-1)*1000.0/12);delays.add(ms);}if(frame==null)break;held=frame.getPicture().cloneCropped();image=null;}}}else try(ImageInputStream input=ImageIO.createImageInputStream(file.toFile())){var readers=ImageIO.getImageReaders(input);if(!readers.hasNext())throw new IllegalArgumentException("Unknown image format");ImageReader reader=readers.next();try{reader.setInput(input);int count=kind.equals("video")?reader.getNumImages(true):1;if(count<1||count>MAX_FRAMES)throw new IllegalArgumentException("Maximum GIF frame count is "+MAX_FRAMES);checkSize(reader.getWidth(0),reader.getHeight(0));if(kind.equals("skin")&&(reader.getWidth(0)!=64||reader.getHeight(0)!=64))throw new IllegalArgumentException("Skin must be 64x64");if(kind.equals("video"))readGif(reader,count,frames,delays);else{var image=reader.read(0);frames.add(kind.equals("skin")?image:resize(image));delays.add(1000);}}finally{reader.dispose();}}
		// Both decode branches end here. A source that produced no frames fails, and a video whose
		// delays total over 60,000 ms is refused, so 720 GIF frames at 100 ms (72 s) fail. A photo
		// or skin is one 1000 ms frame.
		if(frames.isEmpty())throw new IllegalArgumentException("Empty media");int duration=delays.stream().mapToInt(Integer::intValue).sum();if(kind.equals("video")&&duration>60_000)throw new IllegalArgumentException("Maximum video duration is 60 seconds");return new Clip(frames,delays,duration);}

	/**
	 * GIF frames may cover only part of the logical screen, so each is drawn at its offset onto a
	 * persistent canvas, and the whole canvas, shrunk to 128, is stored. Delays are centiseconds
	 * times ten with a 20 ms floor: 0 gives 20, 5 gives 50, and no control block gives 100.
	 * restoreToPrevious rolls the canvas back to its state before the frame,
	 * restoreToBackgroundColor clears the frame's rectangle to transparent, and other disposals
	 * keep it. Stored frames are new images, so later drawing leaves them unchanged.
	 */
	private static void readGif(ImageReader reader,int count,List<BufferedImage> frames,List<Integer> delays)throws Exception{var stream=find(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),"LogicalScreenDescriptor");int w=attr(stream,"logicalScreenWidth",reader.getWidth(0)),h=attr(stream,"logicalScreenHeight",reader.getHeight(0));checkSize(w,h);BufferedImage canvas=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);for(int i=0;i<count;i++){if(Thread.currentThread().isInterrupted())throw new InterruptedException();checkSize(reader.getWidth(i),reader.getHeight(i));var tree=reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");Node desc=find(tree,"ImageDescriptor"),ctrl=find(tree,"GraphicControlExtension");int x=attr(desc,"imageLeftPosition",0),y=attr(desc,"imageTopPosition",0),delay=Math.max(20,attr(ctrl,"delayTime",10)*10);String disposal=ctrl==null?"none":ctrl.getAttributes().getNamedItem("disposalMethod").getNodeValue();BufferedImage before=disposal.equals("restoreToPrevious")?copy(canvas):null,image=reader.read(i);var g=canvas.createGraphics();g.drawImage(image,x,y,null);g.dispose();frames.add(resize(canvas,128));delays.add(delay);if(disposal.equals("restoreToBackgroundColor")){g=canvas.createGraphics();g.setComposite(java.awt.AlphaComposite.Clear);g.fillRect(x,y,image.getWidth(),image.getHeight());g.dispose();}else if(before!=null)canvas=before;}}
	/**
	 * Depth-first search that returns the first node with that name in document order, or null.
	 */
	private static Node find(Node n,String name){if(n==null)return null;if(n.getNodeName().equals(name))return n;for(Node c=n.getFirstChild();c!=null;c=c.getNextSibling()){Node r=find(c,name);if(r!=null)return r;}return null;}
	/**
	 * Falls back when the node or the attribute is missing; a non-numeric value throws and fails
	 * the decode.
	 */
	private static int attr(Node n,String key,int fallback){return n==null||n.getAttributes().getNamedItem(key)==null?fallback:Integer.parseInt(n.getAttributes().getNamedItem(key).getNodeValue());}
	/**
	 * Each side must be 1 to 4096 and the area at most 8,388,608 pixels, so 4096x2048 passes but
	 * 4096x4096 does not.
	 */
	private static void checkSize(int w,int h){if(w<1||h<1||w>4096||h>4096||(long)w*h>8_388_608L)throw new IllegalArgumentException("Image too large");}
	/**
	 * Snapshot of the canvas, taken for restoreToPrevious.
	 */
	private static BufferedImage copy(BufferedImage source){var out=new BufferedImage(source.getWidth(),source.getHeight(),BufferedImage.TYPE_INT_ARGB);var g=out.createGraphics();g.drawImage(source,0,0,null);g.dispose();return out;}
	/**
	 * Photos use the 256-pixel limit.
	 */
	private static BufferedImage resize(BufferedImage source){return resize(source,MAX_EDGE);}
	/**
	 * Only shrinks, because the factor is capped at 1. With limit 128, 1920x1080 becomes 128x72
	 * and 100x50 is kept. Each side stays at least 1 pixel, so 4096x1 becomes 128x1.
	 */
	private static BufferedImage resize(BufferedImage source,int maxEdge){checkSize(source.getWidth(),source.getHeight());float factor=Math.min(1,maxEdge/(float)Math.max(source.getWidth(),source.getHeight()));var out=new BufferedImage(Math.max(1,Math.round(source.getWidth()*factor)),Math.max(1,Math.round(source.getHeight()*factor)),BufferedImage.TYPE_INT_ARGB);var g=out.createGraphics();g.drawImage(source,0,0,out.getWidth(),out.getHeight(),null);g.dispose();return out;}
}
