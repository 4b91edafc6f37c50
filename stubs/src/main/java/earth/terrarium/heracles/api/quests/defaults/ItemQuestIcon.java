// Stand-in for Heracles's earth.terrarium.heracles.api.quests.defaults.ItemQuestIcon: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests.defaults;

public class ItemQuestIcon {
}
