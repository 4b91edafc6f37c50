// Stand-in for Heracles's earth.terrarium.heracles.api.quests.QuestIcons: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests;

import com.mojang.serialization.Codec;

public class QuestIcons {
    public static final Codec<QuestIcon<?>> CODEC = new Codec<>();
}
