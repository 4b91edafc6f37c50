// Stand-in for Heracles's earth.terrarium.heracles.api.quests.Quest: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.quests;

import java.util.Map;

import earth.terrarium.heracles.api.tasks.QuestTask;

/** A quest: its tasks by id. */
public record Quest(Map<String, QuestTask<?, ?, ?>> tasks) {
}
