/*
 * Keeps dynamic camera-preview textures registered with the texture manager, in an access-ordered
 * map keyed by string. It also maps a projection's numeric camera status to a translated message.
 * clear() resets the camera motion and range state, releases every registered texture and empties
 * the map.
 */
package dev.holograms.neoforge;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** GPU texture lifetime management for camera previews. */
public final class CameraTextures {
    /**
     * Access order is true, so iteration runs from least to most recently used entry.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(16, .75F, true);

    private static final class Entry {
        final DynamicTexture texture = new DynamicTexture("hologram_camera", 48, 27, true);
        /**
         * A random UUID gives each entry its own texture location, so entries never overwrite one
         * another's registration.
         */
        final Identifier location = Identifier.fromNamespaceAndPath("holograms", "camera_" + UUID.randomUUID());
        long sequence = Long.MIN_VALUE;
        long nextFrame;

        Entry() { Minecraft.getInstance().getTextureManager().register(location, texture); }

        /**
         * Releasing through the texture manager frees the texture registered under this entry's
         * location.
         */
        void close() { Minecraft.getInstance().getTextureManager().release(location); }
    }

    public static Identifier frame(Projection projection) {
        return null;
    }

    /** Translated status text for the projection's camera state. */
    public static String message(Projection projection) {
        String key = switch (projection.cameraStatus) {
            case 2 -> "message.holograms.camera_missing";
            case 3 -> "message.holograms.camera_unloaded";
            case 4 -> "message.holograms.camera_busy";
            // Status 0, and any value not listed, shows "connecting".
            default -> "message.holograms.camera_connecting";
        };
        return Component.translatable(key).getString();
    }

    public static void clear() {
        CameraMotion.clear();
        CameraClientRange.clear();
        // Each entry is released before the map is emptied; otherwise the dropped entries would
        // stay registered.
        CACHE.values().forEach(Entry::close);
        CACHE.clear();
    }
}
