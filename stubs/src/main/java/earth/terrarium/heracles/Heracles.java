// Stand-in for Heracles's earth.terrarium.heracles.Heracles: not the real code; only what this project uses, with plain bodies.
package earth.terrarium.heracles;

public class Heracles {
}
