// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.Setting: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings;

/** A kind of field in a task's edit form, holding values of type V. */
public interface Setting<V> {
}
