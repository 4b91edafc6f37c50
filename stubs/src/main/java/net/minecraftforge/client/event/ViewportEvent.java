// Stand-in for Forge's net.minecraftforge.client.event.ViewportEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * The fog setters store values that no getter returns, while Forge's events expose them through
 * getters, along with the renderer and partial tick.
 */
public abstract class ViewportEvent extends Event {
    private final Camera camera;

    protected ViewportEvent(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() { return camera; }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float red, float green, float blue) {
            super(camera);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private float nearPlaneDistance;
        private float farPlaneDistance;

        public RenderFog(Camera camera, float nearPlaneDistance, float farPlaneDistance) {
            super(camera);
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public void setNearPlaneDistance(float distance) { this.nearPlaneDistance = distance; }
        public void setFarPlaneDistance(float distance) { this.farPlaneDistance = distance; }
    }
}
