// Stand-in for Heracles's earth.terrarium.heracles.api.tasks.storage.defaults.IntegerTaskStorage: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.tasks.storage.defaults;

public class IntegerTaskStorage {
}
