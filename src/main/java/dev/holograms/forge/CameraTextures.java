/*
 * Client-side helpers for the camera display. message picks a translation key from the
 * projection's cameraStatus. clear resets the motion and range state and releases every cached
 * texture.
 */
package dev.holograms.forge;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class CameraTextures {
    /**
     * The true flag keeps entries in access order, least recently used first.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    public static Identifier frame(Projection projection) {
        return null;
    }

    public static String message(Projection projection) {
        // Any status other than 2, 3 or 4 shows the connecting message.
        String key = projection.cameraStatus == 2 ? "message.holograms.camera_missing"
                : projection.cameraStatus == 3 ? "message.holograms.camera_unloaded"
                : projection.cameraStatus == 4 ? "message.holograms.camera_busy"
                : "message.holograms.camera_connecting";
        return Component.translatable(key).getString();
    }

    public static void clear() {
        CameraMotion.clear();
        CameraClientRange.clear();
        CACHE.values().forEach(Entry::close);
        CACHE.clear();
    }

    private static final class Entry {
        /**
         * Each entry owns a 48×27 texture under a random id, registered on creation. close
         * releases it from the texture manager.
         */
        final DynamicTexture texture = new DynamicTexture("hologram_camera", 48, 27, true);
        final Identifier location = Identifier.fromNamespaceAndPath("holograms", "camera_" + UUID.randomUUID());
        long sequence = Long.MIN_VALUE, nextFrame;

        Entry() {
            Minecraft.getInstance().getTextureManager().register(location, texture);
        }

        void close() {
            Minecraft.getInstance().getTextureManager().release(location);
        }
    }
}
