// Stand-in for Minecraft's DynamicTexture: a texture whose pixels the code writes, then uploads.
// The stand-in keeps a copy of the pixels as last uploaded.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage pixels;
    private int[] uploaded;
    private int uploads;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.label = label;
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() {
        uploads++;
        uploaded = new int[pixels.getWidth() * pixels.getHeight()];
        for (int y = 0; y < pixels.getHeight(); y++)
            for (int x = 0; x < pixels.getWidth(); x++) uploaded[x + y * pixels.getWidth()] = pixels.getPixelABGR(x, y);
    }

    public String label() { return label; }
    public int uploads() { return uploads; }
    /** The ABGR pixel at (x, y) as last uploaded. */
    public int uploadedPixel(int x, int y) { return uploaded[x + y * pixels.getWidth()]; }
}
