// Stand-in for Minecraft's net.minecraft.client.OptionInstance: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

// One option's value, starting at its default.
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T defaultValue) {
        this.value = defaultValue;
    }

    public T m_231551_() {
        return this.value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }
}
