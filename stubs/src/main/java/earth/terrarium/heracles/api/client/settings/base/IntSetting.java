// Stand-in for Heracles's earth.terrarium.heracles.api.client.settings.base.IntSetting: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles.api.client.settings.base;

import earth.terrarium.heracles.api.client.settings.Setting;

/** A whole-number field; ONE starts at 1. */
public class IntSetting implements Setting<Integer> {
    public static final IntSetting ONE = new IntSetting();
}
