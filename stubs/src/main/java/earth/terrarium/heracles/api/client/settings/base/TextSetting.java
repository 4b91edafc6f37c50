// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.base.TextSetting: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings.base;

import earth.terrarium.heracles.api.client.settings.Setting;

/** A text field. */
public class TextSetting implements Setting<String> {
    public static final TextSetting INSTANCE = new TextSetting();
}
