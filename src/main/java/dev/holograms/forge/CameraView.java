/*
 * Holds the frame interval: 1,000,000,000 / 30 truncates to 33,333,333 nanoseconds.
 */
package dev.holograms.forge;

public final class CameraView {
    public static final long FRAME_NANOS = 1_000_000_000L / 30L;

    private CameraView() {
    }
}
