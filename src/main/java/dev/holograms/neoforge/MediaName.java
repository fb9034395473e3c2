/*
 * Accepts a name only for the photo, video or skin kind, up to 120 letters, digits, spaces,
 * underscores, dots, parentheses or hyphens, without "..", ending in png/jpg/jpeg, png, or gif/mp4
 * respectively.
 */
package dev.holograms.neoforge;

import java.util.Locale;
import java.util.Set;

public final class MediaName {
  public static boolean valid(String kind, String file) {
    if (!Set.of("photo", "video", "skin").contains(kind) || file.length() > 120 || !file.matches("[\\p{L}\\p{N}_ .()-]+") || file.contains("..")) return false;
    String lower = file.toLowerCase(Locale.ROOT); return switch (kind) { case "photo" -> lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"); case "skin" -> lower.endsWith(".png"); default -> lower.endsWith(".gif") || lower.endsWith(".mp4"); };
  }
}
