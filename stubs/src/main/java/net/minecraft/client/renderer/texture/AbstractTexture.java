// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int id = -1;

    public int m_117963_() {
        if (id == -1) id = nextId++;
        return id;
    }

    public void m_117966_() { m_117963_(); }

    @Override
    public void close() { }
}
