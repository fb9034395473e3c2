// Stand-in for Minecraft's Language: the mod's own en_us.json, read with Gson.
package net.minecraft.locale;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class Language {
    private static Map<String, String> table;

    /**
     * Reads only the mod's English file; the game merges the chosen language across resource
     * packs.
     */
    public static synchronized String get(String key) {
        if (table == null) {
            table = new HashMap<>();
            var stream = Language.class.getResourceAsStream("/assets/holograms/lang/en_us.json");
            if (stream != null) try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                table.putAll(new Gson().<Map<String, String>>fromJson(reader, new TypeToken<Map<String, String>>() {}.getType()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return table.get(key);
    }
}
