// Stand-in for Minecraft's NativeImage: the pixels of a texture, in ABGR as the GPU takes them.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelABGR(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + "x" + height + ")");
        pixels[x + y * width] = abgr;
    }

    /**
     * Unlike Minecraft's, which throws, this has no bounds check; x past width reads the next row.
     */
    public int getPixelABGR(int x, int y) { return pixels[x + y * width]; }
}
