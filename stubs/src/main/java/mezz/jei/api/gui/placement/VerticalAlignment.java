// Stand-in for JEI's mezz.jei.api.gui.placement.VerticalAlignment: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.placement;

public enum VerticalAlignment {
    TOP, CENTER, BOTTOM
}
