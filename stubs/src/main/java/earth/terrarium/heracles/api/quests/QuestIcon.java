// Stand-in for Heracles's earth.terrarium.heracles.api.quests.QuestIcon: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests;

public class QuestIcon<T> {
}
