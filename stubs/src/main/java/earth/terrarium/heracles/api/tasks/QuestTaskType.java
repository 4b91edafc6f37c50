// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.QuestTaskType: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks;

public interface QuestTaskType<T> {
}
