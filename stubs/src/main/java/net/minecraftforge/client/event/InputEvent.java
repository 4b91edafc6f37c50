// Stand-in for Forge's net.minecraftforge.client.event.InputEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Key drops scan code and modifiers, and scrolling drops mouse position, all of which Forge's
 * events keep.
 */
public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getAction() { return action; }
    }

    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta, double mouseX, double mouseY) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() { return scrollDelta; }
    }
}
