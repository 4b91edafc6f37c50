// Stand-in for JEI's mezz.jei.api.gui.placement.HorizontalAlignment: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.placement;

public enum HorizontalAlignment {
    LEFT, CENTER, RIGHT
}
