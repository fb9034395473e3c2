// Stand-in for Minecraft's Component: literal or translated text, formatted from the lang file
// with the game's %s and %n$s placeholders.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public final class Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String literal, key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null, new Object[0]); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }

    public String getKey() { return key; }
    public Object[] getArgs() { return args.clone(); }

    public String getString() {
        if (literal != null) return literal;
        String pattern = Language.get(key);
        if (pattern == null) return key;
        Matcher matcher = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0, end = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            if (matcher.group(2).equals("%")) { out.append('%'); continue; }
            // Bad placeholders and missing arguments throw here; the game's translatable text
            // falls back to showing the raw lang pattern.
            if (!matcher.group(2).equals("s")) throw new IllegalArgumentException("Unsupported format '" + matcher.group() + "' in " + key);
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            if (index >= args.length) throw new IllegalArgumentException("Missing argument " + (index + 1) + " for " + key);
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(pattern.substring(end)).toString();
    }

    public FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString()); }

    @Override public String toString() { return getString(); }
}
