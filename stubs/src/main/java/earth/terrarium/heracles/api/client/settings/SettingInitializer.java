// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.SettingInitializer: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings;

public interface SettingInitializer<T> {
}
