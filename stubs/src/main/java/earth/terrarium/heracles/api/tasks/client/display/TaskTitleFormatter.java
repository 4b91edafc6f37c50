// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.client.display.TaskTitleFormatter: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.client.display;

public class TaskTitleFormatter {
}
