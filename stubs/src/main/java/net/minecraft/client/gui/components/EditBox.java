// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text field: holds its text, filter, responder, and flags. Typed characters are appended. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(this.value);
    }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value.substring(0, maxLength));
    }

    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public void m_94202_(int color) { this.textColor = color; }
    public void m_94194_(boolean visible) { this.f_93624_ = visible; }
    public boolean m_94213_() { return f_93624_; }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_93696_() || Character.isISOControl(codePoint)) return false;
        String next = value + codePoint;
        // A full box rejects the character and returns false; Minecraft's EditBox inserts at the
        // cursor, drops what does not fit and still returns true.
        if (next.length() > maxLength || !filter.test(next)) return false;
        m_94144_(next);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        // Backspace (GLFW 259) always removes the last character here, with no cursor or word
        // deletion as in Minecraft.
        if (keyCode == 259 && !value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) m_94144_(next);
            return true;
        }
        return false;
    }
}
