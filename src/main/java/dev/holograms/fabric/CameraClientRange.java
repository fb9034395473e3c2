package dev.holograms.fabric;

import net.minecraft.client.Minecraft;

/** Tells the server which camera radius this client wants. */
public final class CameraClientRange {
    // The radius last sent to the server; 0 means nothing was sent on this connection.
    private static int sent;

    /** The render distance capped to 1..MAX_RADIUS, sent to the server whenever it changes. */
    public static int current() {
        // A render distance of 12 becomes MAX_RADIUS, 2.
        int value = Math.max(1, Math.min(CameraRange.MAX_RADIUS, Minecraft.getInstance().options.renderDistance().get()));
        if (value != sent) {
            // The value is sent only on a change, so calling this every frame does not resend it.
            MediaNetwork.select("camera", String.valueOf(value));
            sent = value;
        }
        return value;
    }

    /** Forgets the value last sent, so a new connection sends it again. */
    public static void clear() {
        sent = 0;
    }
}
