// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: not the real code; only what this project uses, with plain bodies.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    public static final int KEY_LCONTROL = 341;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int m_84873_() { return value; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() { return type.hashCode() * 31 + value; }
    }

    /** Keys the host reports as held; there is no window in the stand-in. */
    public static final Set<Integer> HELD_KEYS = new HashSet<>();

    public static boolean m_84830_(long window, int key) { return HELD_KEYS.contains(key); }
}
