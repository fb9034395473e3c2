/*
 * Copies a chosen media file into a directory under a sanitised, unused name and returns that
 * name. The type, size and name checks run first. Then the candidates stem, stem_1, stem_2 and so
 * on are tried, each opened with CREATE_NEW so no existing file is overwritten. A candidate that
 * already is the source file is returned without copying.
 */
package dev.holograms.fabric;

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
        // 128 MiB is 134217728 bytes.
        long limit = 134217728L;
        if (Files.size(source) > limit) throw new IOException("File exceeds 128 MiB");
        String raw = source.getFileName().toString(); int dot = raw.lastIndexOf('.');
        // This rejects names with no dot, and names such as ".png" whose only dot comes first.
        if (dot < 1) throw new IOException("Missing extension");
        String ext = raw.substring(dot).toLowerCase(Locale.ROOT);
        if (!Set.of(".png", ".jpg", ".jpeg", ".gif", ".mp4").contains(ext)) throw new IOException("Unsupported file type");
        // Any character other than a letter, digit, underscore, space, parenthesis or hyphen
        // becomes an underscore, so "cat:1.png" gets the stem "cat_1".
        String stem = raw.substring(0, dot).replaceAll("[^\\p{L}\\p{N}_ ()-]", "_");
        if (stem.length() > 90) stem = stem.substring(0, 90);
        if (stem.isBlank()) stem = "hologram";
        Files.createDirectories(directory);
        // The real path of the directory is used so that every candidate resolves against one
        // canonical location.
        Path base = directory.toRealPath();
        for (int i = 0; i < 10000; i++) {
            String name = stem + (i == 0 ? "" : "_" + i) + ext; Path target = base.resolve(name);
            if (Files.exists(target)) {
                if (Files.isSameFile(source, target)) return name;
                continue;
            }
            try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    InputStream input = Files.newInputStream(source)) {
                byte[] buffer = new byte[65536]; long copied = 0; int n;
                // The limit is checked again while copying, because the file may have grown after
                // the size check at the start.
                while ((n = input.read(buffer)) != -1) { copied += n; if (copied > limit) throw new IOException("File exceeds 128 MiB"); output.write(buffer, 0, n); }
                return name;
            } catch (FileAlreadyExistsException race) { continue; } catch (IOException error) { Files.deleteIfExists(target); throw error; }
        }
        throw new IOException("Too many files with the same name");
    }
}
