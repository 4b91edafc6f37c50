// Stand-in for JEI's mezz.jei.api.gui.placement.IPlaceable: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.gui.placement;

public interface IPlaceable<THIS extends IPlaceable<THIS>> {
    THIS setPosition(int xPos, int yPos);

    THIS setPosition(int areaX, int areaY, int areaWidth, int areaHeight, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment);
}
