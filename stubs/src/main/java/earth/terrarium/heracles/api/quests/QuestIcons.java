// Stand-in for Heracles's earth.terrarium.heracles.api.quests.QuestIcons: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests;

public class QuestIcons {
}
