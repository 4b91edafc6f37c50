// Stand-in for Heracles's earth.terrarium.heracles.api.CustomizableQuestElement: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api;

import earth.terrarium.heracles.api.quests.QuestIcon;

import net.minecraft.network.chat.Component;

/** A quest element with its own title and icon. */
public interface CustomizableQuestElement {
    String title();

    QuestIcon<?> icon();

    /** The title as text, or the fallback when the title is empty. */
    default Component titleOr(Component fallback) {
        String title = title();
        return title == null || title.isEmpty() ? fallback : Component.m_237113_(title);
    }
}
