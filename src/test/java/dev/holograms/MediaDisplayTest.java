/*
 * Writes small media files into the game directory's holograms folder, shows each one on its own
 * projector or skin pedestal through the media screen, and checks the texture the renderer
 * uploads. A PNG, a JPEG, a two-frame GIF, two MP4 clips and a 64×64 skin cover photos, videos and
 * skins. A three-byte file covers a decode error, and a projector with no media covers plain voxel
 * outlines. show drives the screen and panel waits for the textured quad, while assertFrames and
 * assertColour compare pixels, read as ABGR.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import standin.Drawing;
import standin.Host;

class MediaDisplayTest {
    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void drawsPhotosVideosAndSkinsFromTheFrameForTheTime(String loader) throws Exception {
        Host host = Host.start(loader);
        Path folder = Files.createDirectories(host.gameDirectory.resolve("holograms"));
        BufferedImage photo = image(4, 2, 0xFF102030);
        // Only pixel (1, 0) differs, so the checks below can tell that each pixel keeps its place
        // and that red and blue swap between ARGB and the uploaded ABGR.
        photo.setRGB(1, 0, 0xFFA0B0C0);
        ImageIO.write(photo, "png", folder.resolve("md_photo.png").toFile());
        ImageIO.write(image(16, 16, 0xFF3060C0), "jpg", folder.resolve("md_photo.jpg").toFile());
        ImageWriter gif = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(folder.resolve("md_clip.gif").toFile())) {
            gif.setOutput(out);
            gif.prepareWriteSequence(null);
            for (int colour : new int[] {0xFFFF0000, 0xFF0000FF}) {
                IIOMetadata metadata = gif.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), null);
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("delayTime", "50");
                metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                gif.writeToSequence(new IIOImage(image(8, 8, colour), null, metadata), null);
            }
            gif.endWriteSequence();
        }
        ImageIO.write(image(64, 64, 0xFF00FF00), "png", folder.resolve("md_skin.png").toFile());
        // 24 frames at 12 fps last two seconds, the 40-tick loop checked below. The 2 fps clip's
        // two frames last one second, or 20 ticks.
        AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(folder.resolve("md_clip.mp4").toFile(), 12);
        for (int i = 0; i < 24; i++) encoder.encodeImage(image(32, 32, i < 12 ? 0xFFE02020 : 0xFF2020E0));
        encoder.finish();
        AWTSequenceEncoder slow = AWTSequenceEncoder.createSequenceEncoder(folder.resolve("md_slow.mp4").toFile(), 2);
        slow.encodeImage(image(32, 32, 0xFFE02020));
        slow.encodeImage(image(32, 32, 0xFF2020E0));
        slow.finish();

        DynamicTexture texture = panel(host, show(host, 0, "photo", "md_photo.png"));
        // PNG is lossless, so the values are exact: 0xFF102030 comes back with its red and blue
        // bytes swapped, as 0xFF302010.
        assertEquals(0xFF302010, texture.uploadedPixel(0, 0));
        assertEquals(0xFFC0B0A0, texture.uploadedPixel(1, 0));
        // JPEG is lossy, so this check goes through assertColour's per-channel slack.
        assertColour(0xFF3060C0, panel(host, show(host, 2, "photo", "md_photo.jpg")));
        // The GIF shows red for 500 ms, then blue; the MP4 red for a second, then blue; the 2 fps
        // MP4 holds each frame until the next one, red for 500 ms, then blue.
        assertFrames(host, show(host, 4, "video", "md_clip.gif"), 20, 0xFFFF0000, 0xFF0000FF);
        assertFrames(host, show(host, 6, "video", "md_clip.mp4"), 40, 0xFFE02020, 0xFF2020E0);
        assertFrames(host, show(host, 10, "video", "md_slow.mp4"), 20, 0xFFE02020, 0xFF2020E0);

        BlockPos pos = show(host, 8, "skin", "md_skin.png");
        // A skin is drawn on a model rather than a panel, so its texture comes from the first
        // model draw; (63, 63) is the far corner of the 64×64 skin.
        host.waitFor(() -> !host.render(pos).of("model").isEmpty());
        Identifier skin = host.render(pos).of("model").get(0).type().texture();
        assertEquals(0xFF00FF00, ((DynamicTexture) host.minecraft.getTextureManager().getTexture(skin)).uploadedPixel(63, 63));
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void brokenFileShowsItsErrorAndNoMediaDrawsTheVoxels(String loader) throws Exception {
        Host host = Host.start(loader);
        Files.write(Files.createDirectories(host.gameDirectory.resolve("holograms")).resolve("md_broken.png"), new byte[] {1, 2, 3});
        BlockPos pos = show(host, 0, "photo", "md_broken.png");
        // The three undecodable bytes put the error text on the projection and draw no textured
        // panel.
        host.waitFor(() -> host.render(pos).of("text").get(0).text().startsWith("Cannot decode"));
        assertTrue(host.render(pos).of("geometry").isEmpty());

        BlockPos plain = new BlockPos(0, 64, 4);
        host.place(plain, "holograms:projector");
        Drawing drawing = host.render(plain);
        // With no media, the projector draws only outlines, one more than its saved voxels.
        int voxels = host.entity(plain).saveWithoutMetadata(host.level.registryAccess()).getIntArray("Voxels").orElseThrow().length;
        assertEquals(voxels + 1, drawing.of("outline").size());
        assertEquals(drawing.draws.size(), drawing.of("outline").size());
    }

    /** Places a projection, links a new scanner to it and loads the file from the media screen. */
    private static BlockPos show(Host host, int x, String kind, String file) {
        BlockPos pos = new BlockPos(x, 64, 0);
        host.place(pos, kind.equals("skin") ? "holograms:skin_pedestal" : "holograms:projector");
        host.give("holograms:scanner");
        host.useOn(pos);
        host.sneak(true);
        host.useAir();
        host.sneak(false);
        // Pressing the button labelled with the current kind steps to the next kind: photo, then
        // video, then skin. So "video" presses photo once, and "skin" presses photo and then
        // video.
        for (String shown = "photo"; !shown.equals(kind); shown = shown.equals("photo") ? "video" : "skin")
            host.press(Component.translatable("screen.holograms." + shown).getString());
        host.type(file);
        host.press(Component.translatable("screen.holograms.load").getString());
        host.tick();
        return pos;
    }

    /** Waits until the panel is drawn with a texture and gives the texture it draws with. */
    private static DynamicTexture panel(Host host, BlockPos pos) {
        host.waitFor(() -> !host.render(pos).of("geometry").isEmpty());
        Drawing.Draw panel = host.render(pos).of("geometry").get(0);
        // The panel is a single quad.
        assertEquals(4, panel.vertices());
        return (DynamicTexture) host.minecraft.getTextureManager().getTexture(panel.type().texture());
    }

    /** Over a loop of the given ticks, the clip shows its first colour through its first half, then its second. */
    private static void assertFrames(Host host, BlockPos pos, int loop, int first, int second) {
        panel(host, pos);
        // Moves game time to loop/8 modulo the loop. For loop 20 at time 7, floorMod(2 − 7, 20) =
        // 15 ticks reach time 22, which is 2 into the loop. The checks then fall at 1/8 and 3/8
        // (first colour) and 5/8 (second colour), clear of the switch at the halfway point.
        host.tick((int) Math.floorMod(loop / 8 - host.level.getGameTime(), loop));
        assertColour(first, panel(host, pos));
        host.tick(loop / 4);
        assertColour(first, panel(host, pos));
        host.tick(loop / 4);
        assertColour(second, panel(host, pos));
    }

    /** The texture's top-left pixel, ABGR, is the ARGB colour within lossy-codec slack. */
    private static void assertColour(int argb, DynamicTexture texture) {
        int abgr = texture.uploadedPixel(0, 0);
        // Takes red, green and blue from bits 16, 8 and 0 of the ARGB value and from bits 0, 8 and
        // 16 of the ABGR value. Alpha is ignored, and each channel may be off by up to 40 for
        // lossy codecs.
        int[] expected = {argb >> 16 & 255, argb >> 8 & 255, argb & 255}, actual = {abgr & 255, abgr >> 8 & 255, abgr >> 16 & 255};
        for (int i = 0; i < 3; i++) assertTrue(Math.abs(expected[i] - actual[i]) <= 40, "ABGR " + Integer.toHexString(abgr) + " is not ARGB " + Integer.toHexString(argb));
    }

    private static BufferedImage image(int width, int height, int argb) {
        // TYPE_INT_RGB keeps no alpha, so the top byte of each colour is dropped and the written
        // files hold opaque pixels.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
        return image;
    }
}
