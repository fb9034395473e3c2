// Stand-in for Minecraft's EditBox: a text field with a length limit that can be locked.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public String getValue() { return value; }
    public void setEditable(boolean value) { editable = value; }
    public boolean isEditable() { return editable; }

    /** Typing: appends what fits, and nothing while the box is locked. */
    public void insertText(String text) {
        // Always appends here; Minecraft's inserts at the cursor, replacing the selection.
        if (editable) setValue(value + text);
    }
}
