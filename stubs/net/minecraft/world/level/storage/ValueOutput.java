// Stand-in for Minecraft's ValueOutput: what a block entity saves to.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putLong(String key, long value);
    void putInt(String key, int value);
    void putFloat(String key, float value);
    void putBoolean(String key, boolean value);
    void putString(String key, String value);
    void putIntArray(String key, int[] value);
}
