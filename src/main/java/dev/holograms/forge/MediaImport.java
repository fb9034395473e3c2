/*
 * Copies a user-chosen image or video into a directory under a cleaned name that does not clash
 * with existing files, and returns the file name it used. It checks the source in order: regular
 * file, size, then extension against a fixed set. It then tries numbered names, opening each with
 * CREATE_NEW so no existing file is overwritten. The copy counts bytes against the same cap as the
 * size check and deletes partial output if any write fails.
 */
package dev.holograms.forge;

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
        // 128 MiB
        long limit = 134217728L;
        // The size is checked again while copying, because the file can change between this check
        // and the read.
        if (Files.size(source) > limit) throw new IOException("File exceeds 128 MiB");
        String raw = source.getFileName().toString();
        int dot = raw.lastIndexOf('.');
        // Names with no dot, or only a leading dot such as ".png", are rejected.
        if (dot < 1) throw new IOException("Missing extension");
        String extension = raw.substring(dot).toLowerCase(Locale.ROOT);
        if (!Set.of(".png", ".jpg", ".jpeg", ".gif", ".mp4").contains(extension)) {
            throw new IOException("Unsupported file type");
        }
        // Every character except letters, digits, underscore, space, parentheses and hyphen
        // becomes an underscore: "my:clip*1" turns into "my_clip_1".
        String stem = raw.substring(0, dot).replaceAll("[^\\p{L}\\p{N}_ ()-]", "_");
        if (stem.length() > 90) stem = stem.substring(0, 90);
        if (stem.isBlank()) stem = "hologram";
        Files.createDirectories(directory);
        // The real path resolves links, so candidate names are resolved against the actual
        // directory.
        Path base = directory.toRealPath();
        // Candidates run "cat.png", "cat_1.png", "cat_2.png" and so on, up to suffix 9999.
        for (int suffix = 0; suffix < 10_000; suffix++) {
            String name = stem + (suffix == 0 ? "" : "_" + suffix) + extension;
            Path target = base.resolve(name);
            // If the source already is the file under this name, that name is returned without
            // copying.
            if (Files.exists(target) && Files.isSameFile(source, target)) return name;
            OutputStream output;
            try {
                output = Files.newOutputStream(
                        target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE
                );
            } catch (FileAlreadyExistsException ignored) {
                // Another file already holds this name, so the next suffix is tried.
                continue;
            }
            try (output) {
                try (InputStream input = Files.newInputStream(source)) {
                    byte[] buffer = new byte[1 << 16];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        if (copied > limit) throw new IOException("File exceeds 128 MiB");
                        output.write(buffer, 0, read);
                    }
                }
                return name;
            } catch (IOException exception) {
                // The incomplete target is removed before the error is passed on.
                Files.deleteIfExists(target);
                throw exception;
            }
        }
        throw new IOException("Too many files with the same name");
    }
}
