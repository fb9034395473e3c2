/*
 * Checks a media selection against the allowed kinds, the allowed name characters and each kind's
 * file extensions.
 */
package dev.holograms.fabric;

/**
 * Names are at most 120 letters, digits, underscores, spaces, dots, parentheses or hyphens,
 * without "..". Extensions are case-insensitive: photos .png/.jpg/.jpeg, skins .png, videos
 * .gif/.mp4.
 */
public final class MediaName { public static boolean valid(String kind,String file){return java.util.Set.of("photo","video","skin").contains(kind)&&file.length()<=120&&file.matches("[\\p{L}\\p{N}_ .()-]+")&&!file.contains("..")&&((kind.equals("photo")&&(file.toLowerCase(java.util.Locale.ROOT).endsWith(".png")||file.toLowerCase(java.util.Locale.ROOT).endsWith(".jpg")||file.toLowerCase(java.util.Locale.ROOT).endsWith(".jpeg")))||(kind.equals("skin")&&file.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))||(kind.equals("video")&&(file.toLowerCase(java.util.Locale.ROOT).endsWith(".gif")||file.toLowerCase(java.util.Locale.ROOT).endsWith(".mp4"))));}}
