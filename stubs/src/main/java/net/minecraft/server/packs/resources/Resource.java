// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a pack. */
public class Resource {
    private final IoSupplier streamSupplier;

    public Resource(IoSupplier streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    /** Opens the file. */
    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    /** Opens a stream. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
