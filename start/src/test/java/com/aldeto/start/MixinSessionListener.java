package com.aldeto.start;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts Mixin (MixinGlue) when JUnit opens its session, before it loads any test class: verifying a test class loads
 * the game classes it uses (Entity, Player, FoodData...), and Mixin must see each class before it is loaded.
 */
public class MixinSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            MixinGlue.install();
        } catch (Exception e) {
            throw new IllegalStateException("Mixin did not start", e);
        }
    }
}
