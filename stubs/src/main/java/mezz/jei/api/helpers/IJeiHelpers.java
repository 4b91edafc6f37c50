// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
