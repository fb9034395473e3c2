package dev.holograms.fabric;

/** Frame timing for camera views at 30 FPS. */
public final class CameraView {
    /**
     * This is 33,333,333 ns; integer division drops the fraction.
     */
    public static final long FRAME_NANOS = 1_000_000_000L / 30L;

    /**
     * The private constructor prevents instances.
     */
    private CameraView() {
    }
}
