// Stand-in for JEI's mezz.jei.api.IModPlugin: not the real code; only what this project uses, with plain bodies.
package mezz.jei.api;

public interface IModPlugin {
}
