// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.storage.TaskStorage: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.storage;

/** How a task's progress of type S starts. */
public interface TaskStorage<S> {
    S createDefault();
}
