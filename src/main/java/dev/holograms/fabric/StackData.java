package dev.holograms.fabric;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes the custom data tag stored on an item stack. */
public final class StackData {
    /** A copy of the stack's custom data, or an empty tag when it has none. */
    public static CompoundTag read(ItemStack stack) {
        // With no custom data the empty tag is new, so an edit still reaches the stack only
        // through write.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** Stores the tag back as the stack's custom data. */
    public static void write(ItemStack stack, CompoundTag tag) {
        // Replaces the whole custom data, so callers read, edit and write back the full tag.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
