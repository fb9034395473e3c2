/*
 * Copies a user-chosen image or video into a directory under a cleaned, unique name and returns
 * that name. The size and type checks come before any write, and a failed copy removes its partial
 * file.
 */
package dev.holograms.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Set;

public final class MediaImport {
    public static String copy(Path source, Path directory) throws IOException {
        if (!Files.isRegularFile(source)) throw new IOException("Choose a regular file");
        long limit = 128L * 1024 * 1024;
        if (Files.size(source) > limit) throw new IOException("File exceeds 128 MiB");
        String raw = source.getFileName().toString();
        int dot = raw.lastIndexOf('.');
        // Rejects names with no dot and names whose only dot is the first character, such as
        // ".png".
        if (dot < 1) throw new IOException("Missing extension");
        String extension = raw.substring(dot).toLowerCase(Locale.ROOT);
        if (!Set.of(".png", ".jpg", ".jpeg", ".gif", ".mp4").contains(extension))
            throw new IOException("Unsupported file type");
        // Replaces every character that is not a letter, digit, underscore, space, parenthesis or
        // hyphen: "my.photo!.png" gives the stem "my_photo_".
        String stem = raw.substring(0, dot).replaceAll("[^\\p{L}\\p{N}_ ()-]", "_");
        if (stem.length() > 90) stem = stem.substring(0, 90);
        if (stem.isBlank()) stem = "hologram";
        Files.createDirectories(directory);
        Path base = directory.toRealPath();
        // Tries "cat.png", then "cat_1.png", "cat_2.png" and so on, up to suffix 9999.
        for (int suffix = 0; suffix < 10_000; suffix++) {
            String name = stem + (suffix == 0 ? "" : "_" + suffix) + extension;
            Path target = base.resolve(name);
            // If the source already is this target file, its name is returned without copying.
            if (Files.exists(target) && Files.isSameFile(source, target)) return name;
            OutputStream output;
            try {
                // CREATE_NEW checks for the file and creates it in one step, so an existing file
                // with this name is never overwritten.
                output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException ignored) {
                // Name already taken; try the next suffix.
                continue;
            }
            try {
                try (output; InputStream input = Files.newInputStream(source)) {
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        copied += read;
                        // The limit is checked again while copying, because the source can grow
                        // after the earlier size check.
                        if (copied > limit) throw new IOException("File exceeds 128 MiB");
                        output.write(buffer, 0, read);
                    }
                }
                return name;
            } catch (IOException e) {
                // Deletes the partly written file so a failed copy leaves neither a truncated file
                // nor a used name behind.
                Files.deleteIfExists(target);
                throw e;
            }
        }
        throw new IOException("Too many files with the same name");
    }
}
