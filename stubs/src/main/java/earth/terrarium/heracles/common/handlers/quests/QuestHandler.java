// Stand-in for Heracles's earth.terrarium.heracles.common.handlers.quests.QuestHandler: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.common.handlers.quests;

public class QuestHandler {
}
