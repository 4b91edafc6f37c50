// Stand-in for Minecraft's net.minecraft.network.chat.Component: not the real code; only what this project uses, with plain bodies.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents, a style and appended siblings. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    /** A translatable text; as plain text it reads as its key. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("", null);
    }

    /** The text of this component's own contents, without siblings. */
    String contentsText();

    Style getStyle();

    List<Component> getSiblings();

    /** All the text: the contents followed by every sibling's text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contentsText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default FormattedCharSequence m_7532_() {
        String text = getString();
        return () -> text;
    }
}
