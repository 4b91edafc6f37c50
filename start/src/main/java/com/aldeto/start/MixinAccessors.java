package com.aldeto.start;

/** The mods' mixin configs, under the name the tests know; {@link MixinGlue} applies them with the Mixin library. */
final class MixinAccessors {
    static final String[] CONFIGS = MixinGlue.CONFIGS;

    private MixinAccessors() {
    }
}
