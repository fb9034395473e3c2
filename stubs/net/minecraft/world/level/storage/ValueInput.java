// Stand-in for Minecraft's ValueInput: what a block entity loads from.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    long getLongOr(String key, long fallback);
    int getIntOr(String key, int fallback);
    float getFloatOr(String key, float fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);
    Optional<int[]> getIntArray(String key);
}
