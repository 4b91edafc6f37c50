// Stand-in for Heracles's earth.terrarium.heracles.Heracles: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles;

import java.nio.file.Path;

public class Heracles {
    // No Heracles config directory in this host: null, so nothing is loaded from files.
    private static Path configPath;

    public static Path getConfigPath() {
        return configPath;
    }
}
