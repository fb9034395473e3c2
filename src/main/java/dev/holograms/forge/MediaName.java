/*
 * Checks a media name for its kind. The kind must be photo, video or skin, and the name at most
 * 120 letters, digits, underscores, spaces, dots, parentheses or hyphens with no double dot. The
 * extension is matched case-insensitively.
 */
package dev.holograms.forge;

import java.util.Locale;
import java.util.Set;

public final class MediaName {
    public static boolean valid(String kind, String name) {
        if (!Set.of("photo", "video", "skin").contains(kind) || name.length() > 120 || !name.matches("[\\p{L}\\p{N}_ .()-]+") || name.contains("..")) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return switch (kind) {
            case "photo" -> lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
            case "skin" -> lower.endsWith(".png");
            default -> lower.endsWith(".gif") || lower.endsWith(".mp4");
        };
    }
}
